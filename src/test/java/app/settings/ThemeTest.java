/*
 * Checks the theme and fingerprint preferences, which live in local shared preferences reached
 * through fragment.session rather than on the server. Choosing a theme stores its id, applies the
 * night mode and restarts HomeActivity as a new task. The fingerprint switch opens the biometric
 * prompt, and it is disabled and cleared when the device cannot authenticate. AppCompatDelegate's
 * default night mode is static, process-wide state, which is why the first test resets it before
 * rebuilding.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.w38s.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class ThemeTest extends ScreenTest {

    @Test
    public void choosingDarkStoresItAndRestartsHome(){
        startHome();
        ListPreference theme = fragment.findPreference("app_theme_name");
        assertEquals("System default", theme.getValue());
        // "Dark" is stored as id 2 with MODE_NIGHT_YES; below, id 1 maps to MODE_NIGHT_NO and the
        // value "Light".
        theme.callChangeListener("Dark");

        assertEquals(2, fragment.session.getPreferences().getInt("app_theme_id", 0));
        assertFalse(fragment.session.getPreferences().contains("disabled_restart"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // Masking the flags requires both NEW_TASK and CLEAR_TASK to be set while allowing any
        // other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());

        // The next start applies the stored theme, here Light.
        fragment.session.getPreferences().edit().putInt("app_theme_id", 1).apply();
        // Resetting the static mode to follow-system first means MODE_NIGHT_NO can only come from
        // the next startHome applying the stored id.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        startHome();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Light", ((ListPreference) fragment.findPreference("app_theme_name")).getValue());
    }

    @Test
    public void fingerprintNeedsBiometrics(){
        startHome();
        SwitchPreferenceCompat fingerprint = fragment.findPreference("pref_fingerprint");
        assertTrue(fingerprint.isEnabled());
        fingerprint.performClick();
        // Idling the main looper runs the pending transaction that adds the biometric prompt, so
        // it can be found by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        // The click only opens the prompt; the switch stays off until authentication succeeds.
        assertFalse(fingerprint.isChecked());

        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With authentication reported impossible and the stored flag forced to true, the next
        // build must both disable the switch and write false back, clearing the stored value and
        // not only the view.
        biometrics.setCanAuthenticate(false);
        fragment.session.getPreferences().edit().putBoolean("pref_fingerprint", true).apply();
        startHome();
        fingerprint = fragment.findPreference("pref_fingerprint");
        assertFalse(fingerprint.isEnabled());
        assertFalse(fingerprint.isChecked());
        assertFalse(fragment.session.getPreferences().getBoolean("pref_fingerprint", true));
    }
}
