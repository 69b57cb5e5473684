package id.koki.other;

import android.view.View;

public class ViewUtils {

    /**
     * True when the point, given in v's own coordinates, lies within v.
     */
    public static boolean hitTest(View v, int x, int y) {
        return x >= 0 && x <= v.getWidth() && y >= 0 && y <= v.getHeight();
    }
}
