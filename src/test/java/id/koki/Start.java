/*
 * Runs the app headless under Robolectric and captures its first screen. The backend is started,
 * the launcher activity is built and set up, and the main looper is drained. The finished decor
 * view is then used twice: a depth-first walk prints its texts, and the same tree is rendered into
 * a bitmap that is saved as a PNG.
 */
package id.koki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import id.koki.activities.SplashConnect;
import id.koki.stubserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (see README): Robolectric is this app's host here. Starts the backend
 * replacement, opens the launcher activity, prints the texts of its first screen and draws it to
 * target/start.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The backend has to be running before the activity is built, so that requests made during
        // setup have a server to answer them.
        BackendServer.ensureStarted();
        SplashConnect activity = Robolectric.buildActivity(SplashConnect.class,
                SplashConnect.newInstance(RuntimeEnvironment.getApplication())).setup().get();
        // Runs everything queued on the main looper, so that updates posted during setup appear
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // The qualifiers set the display to 360 × 640 dp at xhdpi, a factor of 2, which is 720 ×
        // 1280 pixels. Bitmap.createBitmap throws if the view was never laid out and either size
        // is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If the target directory does not exist,
        // FileOutputStream throws and no image is written.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== drawn to target/start.png");
    }

    /**
     * Walks the tree in pre-order and stops at any view that is INVISIBLE or GONE, which skips its
     * whole subtree. An empty field that has a hint, such as an empty EditText, prints the hint in
     * brackets instead.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
