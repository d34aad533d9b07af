/*
 * Base for the settings tests. Before each test it clears the Session singleton, resets night mode
 * and points the domain preference at a fresh test server; after each test it stops that server.
 * Subclasses start HomeActivity with startHome, which waits for the loaded screen. They then use
 * await to pump the main looper until a condition holds, awaitToast to read toasts, find to locate
 * rows by title and answerPinDialog to drive the PIN dialogs.
 */
package app.settings;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.w38s.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import data.Session;
import server.ApiServer;

/**
 * Runs the app as it is started, against the in-process stub server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    ApiServer server;
    HomeActivity activity;
    SettingsFragment fragment;

    @Before
    public void startServer() throws Exception {
        // The app keeps one Session per process; each test has a new application.
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a Session on this
        // test's application.
        instance.set(null, null);
        // Night mode is process-wide static state, so a theme applied by an earlier test would
        // otherwise carry into this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        server = new ApiServer();
        // apply updates the in-memory preferences at once, so the activity started next already
        // sees the test server's domain.
        Session.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("domain", server.domain()).apply();
    }

    @After
    public void stopServer(){
        server.stop();
    }

    /** Starts HomeActivity as the launcher does and waits until the screen is loaded. */
    SettingsFragment startHome(Intent intent){
        activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The screen is filled only after the server replies, so a non-empty preference screen
        // shows that loading has finished.
        await(() -> fragment.getPreferenceScreen().getPreferenceCount() > 0);
        return fragment;
    }

    SettingsFragment startHome(){
        return startHome(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    static void await(BooleanSupplier condition){
        // Polls for up to ten seconds. Each round runs queued main-thread work, such as
        // ApiClient's posted callbacks, then sleeps 10 ms so the request threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true){
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean()){
                return;
            }
            if(System.currentTimeMillis() > end){
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next toast and returns its text. */
    static String awaitToast(){
        await(() -> ShadowToast.getLatestToast() != null);
        // The cast holds because ToastUtils sets a plain TextView as each toast's view.
        String text = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        // Resetting makes the next awaitToast wait for a new toast instead of returning this one
        // again.
        ShadowToast.reset();
        return text;
    }

    /** The first preference, at any depth, whose title is the given one. */
    static Preference find(PreferenceGroup group, String title){
        for (int i = 0; i < group.getPreferenceCount(); i++){
            Preference preference = group.getPreference(i);
            // A group's own row is matched before its children are searched, so the search runs
            // depth-first in screen order.
            if(title.contentEquals(preference.getTitle())){
                return preference;
            }
            Preference found = preference instanceof PreferenceGroup ? find((PreferenceGroup) preference, title) : null;
            if(found != null){
                return found;
            }
        }
        return null;
    }

    Preference find(String title){
        return find(fragment.getPreferenceScreen(), title);
    }

    /** Types into the open PIN dialog and presses OK, or Cancel for a null pin. */
    static void answerPinDialog(String pin){
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if(pin != null){
            firstEditText(dialog.getWindow().getDecorView()).setText(pin);
        }
        ((AlertDialog) dialog).getButton(pin != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the click's follow-up work, such as opening the next dialog, before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the dialog's views depth-first for the PIN field, returning null if there is none.
     */
    private static EditText firstEditText(View view){
        if(view instanceof EditText){
            return (EditText) view;
        }
        if(view instanceof ViewGroup){
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if(found != null){
                    return found;
                }
            }
        }
        return null;
    }
}
