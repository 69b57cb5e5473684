/*
 * Draws the user's position on a Google Map, either as a marker at the exact coordinates or as a
 * circle around a randomised point. setUserLocation must run before setupGoogleMap, because both
 * paths read the stored coordinates, which otherwise stay 0.0. Each path centres the camera, then
 * adds one overlay; the activity only supplies colour and dimension resources.
 */
package id.koki.helper;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import hr.valviro.locationmanager.LocationManager;

import id.koki.BuildConfig;
import id.koki.R;

/**
 * The class responsible for anything Maps related.
 */

public class MapManager
  implements Constants
{
  /** The host activity. */
  private final AppCompatActivity activity;

  /** The coordinates. */
  private double latitude;
  private double longitude;

  /**
   * The constructor.
   *
   * @param activity
   */
  public MapManager( AppCompatActivity activity )
  {
    this.activity = activity;
  }

  /**
   * Configures the map and shows either the exact or an approximate location.
   *
   * @param map
   * @param showPreciseLocation
   */
  public void setupGoogleMap(GoogleMap map,
                             boolean showPreciseLocation)
  {
    // Shows the my-location layer but hides its recentre button; the Maps SDK throws a
    // SecurityException here if location permission is not granted yet.
    map.setMyLocationEnabled(true);
    map.getUiSettings().setMyLocationButtonEnabled(false);

    // The KOKi flavor always takes the precise path; other flavors follow showPreciseLocation.
    if (BuildConfig.FLAVOR.equals(FLAVOR_KOKI))
    {
      setupPreciseLocation(map);
    }
    else if (showPreciseLocation)
    {
      setupPreciseLocation(map);
    }
    else
    {
      setupVagueLocation(map);
    }
  }

  /**
   * Center on the user's exact location
   *
   * @param map
   */
  private void setupPreciseLocation(GoogleMap map)
  {
    LatLng location = new LatLng(latitude, longitude);

    centerOnLocation(map, location);
    drawLocationMarker(map, location);
  }

  private void setupVagueLocation(GoogleMap map)
  {
    // Centres on a point the location library randomises from the stored coordinates, so repeated
    // calls can land in different places.
    LatLng location = LocationManager.getRandomLatLong(
      latitude, longitude, 100);

    centerOnLocation(map, location);
    drawLocationCircle(map, location);
  }

  private void centerOnLocation(GoogleMap map, LatLng location)
  {
    // Zoom level 12, applied instantly without camera animation.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12));
  }

  private void drawLocationCircle(GoogleMap map, LatLng location)
  {
    // CircleOptions radius is in metres, so 1000 draws a 1 km circle; fill, stroke colour and
    // stroke width come from the activity's resources.
    CircleOptions circleOptions = new CircleOptions()
      .center(location)
      .fillColor(activity.getResources().getColor(R.color.map_overlay_fill))
      .strokeColor(activity.getResources().getColor(R.color.map_overlay_stroke))
      .strokeWidth(activity.getResources().getDimensionPixelSize(R.dimen.map_overlay_stroke_width))
      .radius(1000);

    map.addCircle(circleOptions);
  }

  private void drawLocationMarker(GoogleMap map, LatLng location)
  {
    map.addMarker(new MarkerOptions()
      .position(location));
  }

  /**
   * Sets the coordinates of the user's location.
   *
   * @param latitude
   * @param longitude
   */
  public void setUserLocation(double latitude,
                              double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
