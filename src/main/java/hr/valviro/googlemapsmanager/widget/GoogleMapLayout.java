package hr.valviro.googlemapsmanager.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

import hr.valviro.googlemapsmanager.R;

/**
 * FrameLayout that inflates its own child layout: a map container plus a transparent overlay on
 * top of it. The map fragment itself is attached into the container by init.
 */
public class GoogleMapLayout extends FrameLayout {

    private View mapContainer;
    private View transparentView;

    public GoogleMapLayout(Context context) {
        super(context);
        initView();
    }

    public GoogleMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GoogleMapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GoogleMapLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    /**
     * Every constructor calls this, so both view references are set as soon as the layout is
     * inflated into this view.
     */
    private void initView() {
        inflate(getContext(), R.layout.layout_google_map, this);

        mapContainer = findViewById(R.id.map_container);
        transparentView = findViewById(R.id.transparent_view);
    }

    /**
     * Adds the given fragment only when the container holds none yet, so calling this again does
     * not stack a second map. The passed fragment is returned even when it was not attached;
     * getMapFragment returns the one actually in place.
     */
    public SupportMapFragment init(FragmentManager fragmentManager, SupportMapFragment mapFragment) {
        if (!isLoaded(fragmentManager)) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.map_container, mapFragment);
            // commit is asynchronous, so isLoaded and getMapFragment may still find no fragment
            // right after this returns.
            fragmentTransaction.commit();
        }
        return mapFragment;
    }

    /**
     * This view represents the area where actual google map is placed.
     *
     * @return mapContainer view instance
     */
    public View getMapContainer() {
        return mapContainer;
    }

    /**
     * This view overlays map view.
     *
     * @return transparent overlay view instance
     */
    public View getTransparentView() {
        return transparentView;
    }

    /**
     * Retrieves {@link SupportMapFragment} for it's further processing
     *
     * @return map fragment instance
     */
    public SupportMapFragment getMapFragment(FragmentManager fragmentManager) {
        return (SupportMapFragment) fragmentManager.findFragmentById(R.id.map_container);
    }

    /**
     * Returns true in case if map is already loaded, false in case if not.
     *
     * @return true or false
     */
    public boolean isLoaded(FragmentManager fragmentManager) {
        // A null manager reports false rather than throwing.
        return fragmentManager != null && fragmentManager.findFragmentById(R.id.map_container) != null;
    }
}
