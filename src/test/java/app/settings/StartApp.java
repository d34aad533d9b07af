/*
 * Prints the loaded settings screen as an outline of categories and their items, then renders the
 * window to a PNG. The NATIVE graphics mode is what makes decor.draw produce real pixels, and the
 * 1900dp height gives a long list room to fit in one picture.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app against the stub server, prints the loaded screen and saves a picture
 * of it as target/screen.png. Left out of the normal test run; README names the command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1900dp")
public class StartApp extends ScreenTest {

    @Test
    public void start() throws Exception {
        startHome();
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++){
            // The cast assumes every top-level entry is a PreferenceCategory; any other type there
            // throws ClassCastException.
            PreferenceCategory category = (PreferenceCategory) screen.getPreference(i);
            System.out.println("== " + category.getTitle());
            for (int m = 0; m < category.getPreferenceCount(); m++){
                Preference preference = category.getPreference(m);
                // Prints the title, then " — summary" only when a summary is set, then "
                // (disabled)" for disabled items. For example, an enabled item titled Help with no
                // summary prints "   Help".
                System.out.println("   " + preference.getTitle() + (preference.getSummary() == null ? "" : " — " + preference.getSummary())
                        + (preference.isEnabled() ? "" : " (disabled)"));
            }
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so this relies on the view having been
        // laid out already; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws. PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
