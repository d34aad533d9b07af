/*
 * Drives the PIN flows through the real dialogs against the test server. It covers changing the
 * PIN from its row and from an edit-pin launch action. It also checks the two PIN switches, which
 * flip and persist only after the server accepts the entered PIN.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.preference.SwitchPreferenceCompat;

import com.w38s.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PinTest extends ScreenTest {

    @Test
    public void changePinChecksTheCurrentPin() throws Exception {
        startHome();
        find("Change PIN").performClick();
        // The account's PIN starts as 123456, and the second dialog takes the new PIN.
        answerPinDialog("123456");
        answerPinDialog("4321");
        assertEquals("Your pin has been changed", awaitToast());
        assertEquals("4321", server.account().getString("pin"));

        // The edit-pin action opens the same setup by itself; a wrong current PIN changes nothing.
        startHome(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("action", "edit-pin"));
        // The current PIN is now 4321, so 123456 is refused as the current one.
        answerPinDialog("123456");
        answerPinDialog("9999");
        assertEquals("Wrong current pin", awaitToast());
        assertEquals("4321", server.account().getString("pin"));
    }

    @Test
    public void transactionSwitchFlipsOnlyWithTheRightPin() throws Exception {
        startHome();
        SwitchPreferenceCompat pinTrx = fragment.findPreference("pref_use_pin_trx");
        pinTrx.performClick();
        answerPinDialog("000000");
        assertEquals("Wrong PIN", awaitToast());
        // After a refusal, both the local switch and the server's copy stay off.
        assertFalse(pinTrx.isChecked());
        assertFalse(server.account().getBoolean("pref_use_pin_trx"));

        pinTrx.performClick();
        // A cancelled dialog sends nothing and leaves the switch off, so the next click starts
        // again from off.
        answerPinDialog(null);
        pinTrx.performClick();
        answerPinDialog("123456");
        assertEquals("Saved", awaitToast());
        assertTrue(pinTrx.isChecked());
        assertTrue(fragment.session.getPreferences().getBoolean("pref_use_pin_trx", false));
        assertTrue(server.account().getBoolean("pref_use_pin_trx"));
    }

    @Test
    public void appLoginSwitchFlipsUnderItsOwnKey() throws Exception {
        startHome();
        SwitchPreferenceCompat pinApp = fragment.findPreference("pref_use_pin_app");
        pinApp.performClick();
        answerPinDialog("123456");
        assertEquals("Saved", awaitToast());
        assertTrue(pinApp.isChecked());
        assertTrue(server.account().getBoolean("pref_use_pin_app"));
        // Proves the app-login switch writes its own key and leaves the transaction key untouched.
        assertFalse(server.account().getBoolean("pref_use_pin_trx"));
    }
}
