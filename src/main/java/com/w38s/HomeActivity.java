/*
 * Starts the app: sets the night mode from the stored theme id, then, on a first creation only,
 * fills the window's content with a SettingsFragment given this activity and two nulls.
 */
package com.w38s;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.settings.SettingsFragment;
import data.Session;

/**
 * The app's start: applies the stored theme and shows the settings screen, which loads the
 * account and its sections from the server.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Id 0, the default, and any id other than 1 or 2 leave the night mode unchanged.
        int themeId = Session.getInstance(this).getPreferences().getInt("app_theme_id", 0);
        if(themeId == 1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }else if(themeId == 2){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment by itself, so replacing it
        // again would add a second copy.
        if(savedInstanceState == null){
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(this, null, null))
                    .commit();
        }
    }
}
