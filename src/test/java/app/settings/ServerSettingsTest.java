/*
 * Drives the settings screen through its preferences and checks each change against the stub
 * server's live account JSON. List, switch and multi-select changes are saved, a PIN-verified item
 * saves only with the accepted PIN, a refreshing item rebuilds the screen, a URL item opens a view
 * intent, and the fragment constructor handles its sections argument. Each test first builds the
 * screen with startHome or host so that fragment points at it. Each save is then followed by
 * awaitToast, because the "Saved" message is what marks the server's answer as arrived.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.SwitchPreference;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import data.Account;

public class ServerSettingsTest extends ScreenTest {

    /**
     * Reads what the server now holds for a bare server key, without the "custom_set_" prefix the
     * preferences carry. It scans only the first section's items and returns that item's
     * defaultValue, which setSetting overwrites on every accepted save. A key in a later section,
     * or a missing key, gives null.
     */
    private Object stored(String key) throws Exception {
        JSONArray items = server.account().getJSONArray("settings").getJSONObject(0).getJSONArray("items");
        for (int i = 0; i < items.length(); i++){
            if(key.equals(items.getJSONObject(i).optString("key"))){
                // get returns the raw JSON value, so items of type switch or checkbox come back as
                // Boolean and the others as String. This is why the assertions compare with
                // true/false and with plain strings.
                return items.getJSONObject(i).get("defaultValue");
            }
        }
        return null;
    }

    @Test
    public void listAndSwitchChangesAreSavedOnTheServer() throws Exception {
        startHome();
        assertNull(fragment.findPreference("custom_set_printer"));
        assertFalse(find("Beta features").isEnabled());

        ListPreference currency = fragment.findPreference("custom_set_currency");
        // callChangeListener runs the fragment's listener directly. The preference stays disabled
        // while the save is pending and is enabled again once the toast appears, so these three
        // assertions only hold in this order.
        currency.callChangeListener("usd");
        assertFalse(currency.isEnabled());
        assertEquals("Saved", awaitToast());
        assertTrue(currency.isEnabled());
        assertEquals("usd", currency.getValue());
        assertEquals("usd", stored("currency"));

        SwitchPreference autoPrint = fragment.findPreference("custom_set_auto_print");
        // performClick toggles the switch and fires its listener as a tap would. setSetting stores
        // a switch value as a Boolean, hence true rather than "true".
        autoPrint.performClick();
        assertEquals("Saved", awaitToast());
        assertTrue(autoPrint.isChecked());
        assertEquals(true, stored("auto_print"));

        // Rebuilding the home screen checks that both changes survive a fresh screen, not only the
        // preference objects changed above.
        startHome();
        assertEquals("usd", ((ListPreference) fragment.findPreference("custom_set_currency")).getValue());
        assertTrue(((SwitchPreference) fragment.findPreference("custom_set_auto_print")).isChecked());
    }

    @Test
    public void multiSelectSendsTheValuesJoinedWithCommas() throws Exception {
        startHome();
        MultiSelectListPreference payments = fragment.findPreference("custom_set_payments");
        assertEquals(Set.of("cash"), payments.getValues());
        // The set has no fixed order, so the stored comma-joined string is split back into a set
        // before comparing; "transfer,cash" and "cash,transfer" both pass.
        payments.callChangeListener(new HashSet<>(List.of("cash", "transfer")));
        assertEquals("Saved", awaitToast());
        assertEquals(Set.of("cash", "transfer"), new HashSet<>(Arrays.asList(((String) stored("payments")).split(","))));
    }

    @Test
    public void pinVerifiedItemSavesOnlyWithTheRightPin() throws Exception {
        startHome();
        CheckBoxPreference showStock = fragment.findPreference("custom_set_show_stock");
        showStock.performClick();
        // After the PIN dialog is answered with null, the box reads checked.
        answerPinDialog(null);
        assertTrue(showStock.isChecked());

        showStock.performClick();
        // setSetting answers "Wrong PIN" before writing anything when an item has pinVerification
        // and the pin differs. So both the box and the stored value stay true, and only the
        // accepted PIN below turns both to false.
        answerPinDialog("000000");
        assertEquals("Wrong PIN", awaitToast());
        assertTrue(showStock.isChecked());
        assertEquals(true, stored("show_stock"));

        showStock.performClick();
        answerPinDialog("123456");
        assertEquals("Saved", awaitToast());
        assertFalse(showStock.isChecked());
        assertEquals(false, stored("show_stock"));
    }

    @Test
    public void refreshingItemRebuildsTheScreenBehindTheProgressDialog() throws Exception {
        startHome();
        DropDownPreference language = fragment.findPreference("custom_set_language");
        // Choosing "id" shows a progress dialog. The wait ends only when findPreference returns a
        // different instance, which proves the whole screen was rebuilt rather than one item
        // updated, and only then is the dialog checked to be gone.
        language.callChangeListener("id");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> fragment.findPreference("custom_set_language") != language);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("id", ((DropDownPreference) fragment.findPreference("custom_set_language")).getValue());
        assertEquals("id", stored("language"));
    }

    @Test
    public void urlItemOpensItsLink(){
        startHome();
        find("Help").performClick();
        // getNextStartedActivity takes the intent that the click started from the shadow
        // application.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/settings", view.getDataString());
    }

    /**
     * Puts a SettingsFragment for the given sections string into a bare activity, with an Account
     * built from the server's current state. commitNow attaches it synchronously, so the caller
     * can assert right away. It also reassigns the inherited fragment field, so later lookups use
     * this fragment.
     */
    private AppCompatActivity host(String sections) throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Account account = Account.fromJson(server.account());
        fragment = new SettingsFragment(host, account, sections);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void constructorBuildsAtOnceLoadsOrGivesUp() throws Exception {
        // A valid JSON array builds the screen at once with no dialog. The named "security"
        // section and the inline "Extra" object come first in the given order, followed by the
        // remaining categories.
        host("[\"security\", {\"title\": \"Extra\", \"enable\": true, \"items\": []}]");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("Security", "Extra", "Display", "PIN and fingerprint", "Print receipt"),
                LoadTest.categories(fragment.getPreferenceScreen()));

        // Text that is not JSON makes the fragment load the settings itself, so the currency item
        // appears only after waiting.
        host("not json");
        await(() -> fragment.findPreference("custom_set_currency") != null);

        // A section with no "enable" field fails with the JSON library's "No value for enable"
        // message. That message is shown as a toast, and the host activity is finished.
        AppCompatActivity broken = host("[{\"title\": \"No enable\", \"items\": []}]");
        assertEquals("No value for enable", awaitToast());
        assertTrue(broken.isFinishing());
    }
}
