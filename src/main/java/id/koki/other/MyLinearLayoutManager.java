package id.koki.other;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager for lists that sit inside a scrolling page and take the height of their rows
 * (wrap_content). RecyclerView's own auto-measure (support library 23.2 and later) already sizes
 * them to their content, so nothing more is needed here.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
