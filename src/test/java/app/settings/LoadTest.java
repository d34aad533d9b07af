/*
 * Checks how the home screen is built from the test server's account. A progress dialog shows
 * while loading and is gone afterwards. The account's settings names decide which sections appear
 * and in what order. With the server stopped, the screen falls back to the sections that need no
 * account.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.preference.PreferenceScreen;

import com.w38s.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class LoadTest extends ScreenTest {

    /**
     * Collects the top-level titles in order, which on this screen are the section titles.
     */
    static List<String> categories(PreferenceScreen screen){
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++){
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void loadsTheScreenFromTheServerBehindTheProgressDialog(){
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Taken right after setup, while the load is still under way, so the later check proves
        // that this same dialog was dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        await(() -> fragment.getPreferenceScreen().getPreferenceCount() > 0);
        assertFalse(progress.isShowing());
        assertEquals(List.of("Store", "Beta", "Display", "PIN and fingerprint", "Print receipt", "Security"),
                categories(fragment.getPreferenceScreen()));
        assertEquals("email", fragment.account.getSecurity().getOtp());
    }

    @Test
    public void anUnderscoredNameLeavesItsBuiltInOut() throws Exception {
        // The underscore-prefixed print name drops the built-in Print receipt section, and its
        // Paper size row goes with it.
        server.account().getJSONArray("settings").put("_print").put("security");
        startHome();
        assertEquals(List.of("Store", "Beta", "Display", "PIN and fingerprint", "Security"),
                categories(fragment.getPreferenceScreen()));
        assertNull(find("Paper size"));
    }

    @Test
    public void withoutTheAccountTheScreenIsBuiltWithoutSecurity(){
        server.stop();
        startHome();
        assertEquals(List.of("Display", "PIN and fingerprint", "Print receipt"),
                categories(fragment.getPreferenceScreen()));
    }
}
