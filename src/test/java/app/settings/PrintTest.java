/*
 * Checks the Print receipt section. The header text is saved to preferences and shown as the
 * summary across restarts. A logo picked through the system content picker is stored, scaled, as
 * Base64 in preferences, and turning it on is recorded.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Legacy graphics mode gives bitmaps the sizes set through ShadowBitmapFactory hints instead of
 * decoding real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w411dp-h2400dp")
public class PrintTest extends ScreenTest {

    @Test
    public void headerTextIsStoredAndShownAsSummary(){
        startHome();
        EditTextPreference header = fragment.findPreference("print_header");
        // Mirrors what the preference does on user input: the change listener may veto, and only
        // an accepted value is set and persisted.
        if(header.callChangeListener("Shop A")){
            header.setText("Shop A");
        }
        assertEquals("Shop A", header.getSummary());
        assertEquals("Shop A", fragment.session.getPreferences().getString("print_header", null));
        // A second start reads the stored value, proving the summary comes from preferences and
        // not from the first fragment.
        startHome();
        assertEquals("Shop A", fragment.findPreference("print_header").getSummary());
    }

    /**
     * Walks the view tree depth-first for a visible TextView showing exactly the given text.
     */
    private static boolean shows(View view, String text){
        if(view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())){
            return true;
        }
        if(view instanceof ViewGroup){
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
                if(shows(((ViewGroup) view).getChildAt(i), text)){
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pickedLogoIsStoredAt320PixelsWide(){
        startHome();
        // Robolectric's MediaStore reads the picked image's size from this hint.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 1000, 500);

        find("Logo").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits until a row's status line reads Used, the sign that the picked logo has been
        // handled.
        await(() -> shows(fragment.getListView(), "Used"));

        assertTrue(fragment.session.getPreferences().getBoolean("print_use_logo", false));
        byte[] stored = Base64.decode(fragment.session.getPreferences().getString("logo", ""), Base64.DEFAULT);
        Bitmap logo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // A 1000 by 500 image scaled to 320 wide keeps its 2:1 ratio: 320 * 500 / 1000 = 160 high.
        assertEquals(320, logo.getWidth());
        assertEquals(160, logo.getHeight());
    }
}
