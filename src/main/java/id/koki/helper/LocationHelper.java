package id.koki.helper;

import com.google.android.gms.maps.model.LatLng;

import id.koki.models.maps.LocationAddressModel;
import id.koki.models.maps.MapsApiGeocodingResponse;
import id.koki.models.maps.MapsResult;

import java.util.List;

public class LocationHelper
{
  /**
   * Builds an address model for the given coordinates from the Maps API response
   *
   * @param latLng
   * @param mapsApiResponse
   * @return
   */
  public static LocationAddressModel getFilledModel( LatLng latLng,
                                                     MapsApiGeocodingResponse mapsApiResponse )
  {
    // Each field below is searched separately, so the city may come from a different result than
    // the street.
    LocationAddressModel model = new LocationAddressModel( latLng.latitude,
                                                           latLng.longitude );
    // Any component that is not found stays null in the model.
    String city = getCityFromMapsResponse( mapsApiResponse );
    String streetName = getStreetNameFromMapsResponse( mapsApiResponse );
    String streetNumber = getStreetNumberFromMapsResponse( mapsApiResponse );
    String postalCode = getPostalCodeFromMapsResponse( mapsApiResponse );
    String state = getStateFromMapsResponse( mapsApiResponse );

    String country = getCountryFromMapsResponse( mapsApiResponse );

    String formattedAddress = getFormattedAddressMapsResponse( mapsApiResponse );

    model.setCity( city );
    model.setStreetName( streetName );
    model.setStreetNumber( streetNumber );
    model.setPostalCode( postalCode );
    model.setState( state );
    model.setCountry( country );
    model.setFormattedAddress( formattedAddress );

    return model;
  }

  /**
   * Returns the name of the user's city from the Maps API response
   *
   * @param mapsResponse
   * @return
   */
  public static String getCityFromMapsResponse(MapsApiGeocodingResponse mapsResponse)
  {
    return getItemFromMapsResponse("locality", mapsResponse);
  }

  /**
   * Returns the name of the user's country from the Maps API response
   *
   * @param mapsResponse
   * @return
   */
  public static String getCountryFromMapsResponse(MapsApiGeocodingResponse mapsResponse)
  {
    return getItemFromMapsResponse("country", mapsResponse);
  }

  /**
   * Returns the name of the user's street from the Maps API response
   *
   * @param mapsResponse
   * @return
   */
  public static String getStreetNameFromMapsResponse(MapsApiGeocodingResponse mapsResponse)
  {
    // "route" is the geocoding type for the street name.
    return getItemFromMapsResponse("route", mapsResponse);
  }

  /**
   * Returns the number of the user's street from the Maps API response
   *
   * @param mapsResponse
   * @return
   */
  public static String getStreetNumberFromMapsResponse(MapsApiGeocodingResponse mapsResponse)
  {
    return getItemFromMapsResponse("street_number", mapsResponse);
  }

  /**
   * Returns the user's postal code from the Maps API response
   *
   * @param mapsResponse
   * @return
   */
  public static String getPostalCodeFromMapsResponse(MapsApiGeocodingResponse mapsResponse)
  {
    return getItemFromMapsResponse("postal_code", mapsResponse);
  }


  /**
   * Returns the name of the user's state from the Maps API response
   *
   * @param mapsResponse
   * @return
   */
  public static String getStateFromMapsResponse(MapsApiGeocodingResponse mapsResponse)
  {
    // "administrative_area_level_1" is the geocoding type for the top-level division, such as a
    // state or province.
    return getItemFromMapsResponse("administrative_area_level_1", mapsResponse);
  }

  /**
   * Returns an item (city, country, street etc.) from the Maps API response
   *
   * @param item
   * @param mapsResponse
   * @return
   */
  private static String getItemFromMapsResponse(String item, MapsApiGeocodingResponse mapsResponse)
  {
    // A null response, null results or an empty result list returns null.
    if (mapsResponse != null && mapsResponse.getResults() != null && mapsResponse.getResults().size() != 0) {
      List<MapsResult> results = mapsResponse.getResults();

      // Results are scanned in response order, and the first component whose types contain the
      // item wins.
      for (int result = 0; result < results.size(); result++) {
        if (results.get(result).getAddressComponents() != null && results.get(result).getAddressComponents().size() > 0) {
          for (int component = 0; component < results.get(result).getAddressComponents().size(); component++) {
            // Matching is by exact type string, e.g. "locality" for the city.
            if (results.get(result).getAddressComponents().get(component).getTypes().contains(item)) {
              // The long name is returned, e.g. a full country name rather than its short code.
              return results.get(result).getAddressComponents().get(component).getLongName();
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Returns the formatted address from the first result that has one
   *
   * @param mapsResponse
   * @return
   */
  private static String getFormattedAddressMapsResponse(MapsApiGeocodingResponse mapsResponse)
  {
    if (mapsResponse != null && mapsResponse.getResults() != null && mapsResponse.getResults().size() != 0) {
      List<MapsResult> results = mapsResponse.getResults();

      for (int result = 0; result < results.size(); result++) {
        // The first non-null formatted address wins, even if a later result is more specific.
        if (results.get(result) != null && results.get(result).getFormattedAddress() != null) {
          return results.get(result).getFormattedAddress();
        }
      }
    }

    return null;
  }
}
