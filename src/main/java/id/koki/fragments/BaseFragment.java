/*
 * Base for the app's fragments. It keeps the host activity as an AppCompatActivity and tracks
 * whether the fragment is in the foreground, so that asynchronous callbacks can skip UI work after
 * onStop. It also saves a scroll position into the instance-state bundle and restores it from
 * there.
 */
package id.koki.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import id.koki.helper.Constants;
import id.koki.other.AppetitPopupDialog;

public class BaseFragment extends Fragment implements Constants {
    /**
     * Read again in onCreate and onResume, so subclasses use the current host.
     */
    protected AppCompatActivity activity;

    protected View rootView;
    protected RecyclerView recyclerView;
    public AppetitPopupDialog locationPopup;

    /**
     * True from onCreate or onResume until onStop; it stays true while the fragment is paused but
     * not yet stopped.
     */
    private boolean inForeground;
    // Values
    private int scrollPosition;
    private static final String KEY_SCROLL_POSITION = "keyScrollPosition";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        inForeground = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores only when a bundle is given, that is, when the fragment is being recreated.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = (AppCompatActivity) getActivity();
        inForeground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        inForeground = false;
    }

    /**
     * View initializer
     */
    protected void initView() {
    }

    // Restore/Save instance methods

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        scrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SCROLL_POSITION, scrollPosition);
    }

    // Public methods

    public boolean isInForeground() {
        return inForeground;
    }
}
