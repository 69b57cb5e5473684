package id.koki.api;

import android.content.Context;

import id.koki.R;
import id.koki.models.CookReviewsListItem;
import id.koki.models.MealListItem;
import id.koki.models.MutualInterestsItemV2;
import id.koki.models.MyBookingsListItem;
import id.koki.models.RequestsItemV2;
import id.koki.models.RequestsResponseV2;
import id.koki.models.UserResponse;
import id.koki.models.maps.MapsApiGeocodingResponse;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * Builds the Retrofit service for the v2 endpoints (server_url_v2), which answer with bare items
 * and lists instead of wrapper objects, and the reverse geocoding service (maps_url). Adapter
 * setup and the failure popup are the ones of APIManagerV3.
 */
public class APIManagerV2
{
	/**
	 * Replaced on every getAPIService call, so it always holds the most recently built service.
	 */
	private static MyService myService;

	/**
	 * Signed-in calls send the stored token and user id as the Access-Token and User-ID headers.
	 */
	public interface MyService
	{
		@GET("/cook/{user_id}/meals")
		void cookHistory(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						 @Path("user_id") int cookUserId,
						 Callback<List<MealListItem>> callback);

		/**
		 * Unlike APIManager.singleMeal, the meal comes bare.
		 */
		@GET("/meal/{meal_id}")
		void singleMeal(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						@Path("meal_id") String mealId,
						Callback<MealListItem> callback);

		@GET("/bookings")
		void getMyBookings(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						   Callback<List<MyBookingsListItem>> callback);

		@GET("/booking/{booking_id}")
		void getSingleBooking(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							  @Path("booking_id") String bookingId,
							  Callback<MyBookingsListItem> callback);

		/**
		 * Requests and guests of the signed-in cook's active meal.
		 */
		@GET("/cook/active-meal/requests")
		void requests(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
					  Callback<RequestsResponseV2> callback);

		@GET("/cook/active-meal/requests/{guest_user_id}")
		void getSingleRequest(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							  @Path("guest_user_id") String guestUserId,
							  Callback<RequestsItemV2> callback);

		@GET("/cook/{cook_id}/reviews")
		void getCookReviews(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							@Path("cook_id") String cookId,
							Callback<List<CookReviewsListItem>> callback);

		@GET("/cook/{cook_id}/mutual-friends")
		void getMutualFriends(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							  @Path("cook_id") String cookId,
							  Callback<List<UserResponse>> callback);

		@GET("/cook/{cook_id}/mutual-interests")
		void getMutualInterests(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								@Path("cook_id") String cookId,
								Callback<List<MutualInterestsItemV2>> callback);

		@GET("/user/facebook-cooks")
		void userFacebookCooks(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							   Callback<List<UserResponse>> callback);
	}

	/**
	 * Reverse geocoding in the shape of Google's Geocoding API.
	 */
	public interface MapService
	{
		/**
		 * The callers pass "latlng" ("latitude,longitude") and "key".
		 */
		@GET("/api/geocode/json")
		void getFullAddress(@QueryMap Map<String, Object> query,
							Callback<MapsApiGeocodingResponse> callback);
	}

	/**
	 * Same popup and throttling as for the v3 endpoints.
	 */
	public static void handleFailure(Context mContext, RetrofitError error) {
		APIManagerV3.handleFailure(mContext, error);
	}

	/**
	 * Builds a new adapter on every call, set up as in APIManagerV3. The context must be non-null.
	 */
	public static MyService getAPIService(final Context context) {
		myService = APIManagerV3.buildRestAdapter(context, R.string.server_url_v2).create(MyService.class);

		return myService;
	}

	/**
	 * Its callers pass no context, so this uses the application context kept by the last
	 * getAPIService call of any manager. Both callers (EditProfile and GetVerified) get there
	 * from a place picker result, long after their onCreate ran Helper.setDrawer, which calls
	 * APIManager.getAPIService.
	 */
	public static MapService getMapService() {
		return APIManagerV3.buildRestAdapter(APIManagerV3.applicationContext, R.string.maps_url).create(MapService.class);
	}
}
