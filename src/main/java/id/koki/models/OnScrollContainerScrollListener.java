/*
 * Callback pair for scrolling and idle states, each given the container view and a velocity.
 */
package id.koki.models;

import android.view.View;

public interface OnScrollContainerScrollListener {
    void onScroll(View container, int velocity);
    void onIdle(View container, int velocity);
}
