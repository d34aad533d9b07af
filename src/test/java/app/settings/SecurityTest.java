/*
 * Checks the Security section against the test server. The Password row opens PasswordActivity,
 * which changes the password only when given the current one and closes only on success. Each OTP
 * or switch change posts all three security values together and disables the control until the
 * reply. A failed request re-enables the control and shows the error toast.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import com.mitratopserver.w38s.R;
import com.w38s.settings.PasswordActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SecurityTest extends ScreenTest {

    /**
     * Fills both fields, presses Save and returns the text of the toast that follows.
     */
    private static String save(PasswordActivity screen, String password, String newPassword){
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password)).setText(newPassword);
        screen.findViewById(R.id.save).performClick();
        return awaitToast();
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() throws Exception {
        startHome();
        find("Password").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built from it here.
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, started).setup().get();

        assertEquals("Wrong current password", save(screen, "guess", "next"));
        // A refused change keeps the screen open for another try.
        assertFalse(screen.isFinishing());
        assertEquals("The new password is empty", save(screen, "secret", ""));
        assertEquals("secret", server.account().getString("password"));

        assertEquals("Your password has been changed", save(screen, "secret", "next"));
        assertTrue(screen.isFinishing());
        assertEquals("next", server.account().getString("password"));
    }

    @Test
    public void eachChangeSendsAllThreeSecurityValues() throws Exception {
        startHome();
        ListPreference otp = fragment.findPreference("pref_otp");
        assertEquals("email", otp.getValue());
        // Calls the change listener directly, as a user pick would; the control is disabled at
        // once while the request is out.
        otp.callChangeListener("sms");
        assertFalse(otp.isEnabled());
        await(otp::isEnabled);
        assertEquals("OTP to SMS", otp.getSummary());
        JSONObject security = server.account().getJSONObject("security");
        assertEquals("sms", security.getString("otp"));
        // The switches keep their loaded values, true and false, though only the OTP changed,
        // since all three values are sent each time.
        assertTrue(security.getBoolean("login_notify"));
        assertFalse(security.getBoolean("order_verify"));

        SwitchPreference orderVerify = fragment.findPreference("pref_order_verify");
        orderVerify.performClick();
        await(orderVerify::isEnabled);
        // The OTP stays sms after the switch change, so the switch request carried the current
        // OTP, not the one first loaded.
        assertEquals("sms", security.getString("otp"));
        assertTrue(security.getBoolean("login_notify"));
        assertTrue(security.getBoolean("order_verify"));

        // A new start shows what the server stored.
        startHome();
        assertEquals("sms", ((ListPreference) fragment.findPreference("pref_otp")).getValue());
        assertTrue(((SwitchPreference) fragment.findPreference("pref_order_verify")).isChecked());
    }

    @Test
    public void aFailedUpdateShowsTheErrorAndEnablesTheControl() throws Exception {
        startHome();
        SwitchPreference loginNotify = fragment.findPreference("pref_login_notify");
        // With the server stopped, the next request fails with a refused connection, and its
        // message reaches the toast through onError.
        server.stop();
        loginNotify.performClick();
        assertFalse(loginNotify.isEnabled());
        assertTrue(awaitToast().contains("Connection refused"));
        assertTrue(loginNotify.isEnabled());
    }
}
