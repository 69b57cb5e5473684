/*
 * Sets up Retrofit access to the version-three meal endpoints and turns request failures into
 * popups. getAPIService builds a rest adapter through buildRestAdapter, which the other API
 * managers share, and creates a MyService proxy. Each proxy method sends the access token and user
 * id as headers and reports its result to a Callback. handleFailure turns a RetrofitError from
 * such a callback into an AppetitPopupDialog, and limits repeated network popups with a
 * second-of-day stamp kept in preferences.
 */
package id.koki.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import id.koki.R;
import id.koki.helper.Constants;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.models.MealCreatedResponse;
import id.koki.models.MealListItem;
import id.koki.other.AppetitPopupDialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class APIManagerV3 implements Constants
{
	/**
	 * Holds the service built by the latest getAPIService call; each call replaces it.
	 */
	private static MyService myService;

	/**
	 * The application context of the most recent buildRestAdapter call, by any of the managers.
	 */
	static Context applicationContext;

	/**
	 * Retrofit 1 declarations: each method returns void and reports through its Callback, so calls
	 * run asynchronously. The multipart methods send the text fields as query parameters and send
	 * the category and photo maps as multipart parts keyed by the map keys.
	 */
	public interface MyService
	{
		@Multipart
		@POST("/meal")
		void mealCreateNewV3(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							 @Query("title") String title, @Query("type") String type,
							 @Query("meal_description") String mealDescription,
							 @Query("number_of_servings") int numberOfServings,
							 @Query("meal_price") double mealPrice,
							 @PartMap Map<String, Integer> categories,
							 @PartMap Map<String, TypedFile> photos,
							 Callback<MealCreatedResponse> callback);

		@GET("/meal/event")
		void mealGetMealsEventV3(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								 Callback<List<MealListItem>> callback);

		@GET("/meal/market")
		void mealGetMealsMarketV3(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								  Callback<List<MealListItem>> callback);

		/**
		 * Same form as mealCreateNewV3, with the meal to change given in the path.
		 */
		@Multipart
		@POST("/meal/{meal_id}")
		void mealUpdateV3(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  @Path("meal_id") String mealId,
						  @Query("title") String title, @Query("type") String type,
						  @Query("meal_description") String mealDescription,
						  @Query("number_of_servings") int numberOfServings,
						  @Query("meal_price") double mealPrice,
						  @PartMap Map<String, Integer> categories,
						  @PartMap Map<String, TypedFile> photos,
						  Callback<MealCreatedResponse> callback);
	}

	/**
	 * Network errors are limited by comparing second-of-day values with the stamp saved under
	 * errorShownTime; any other kind of error always shows the message Helper builds from the
	 * error.
	 */
	public static void handleFailure(Context mContext, RetrofitError error) {
		AppetitPopupDialog dialog = new AppetitPopupDialog(mContext);
		if (error.getKind() == RetrofitError.Kind.NETWORK) {
			int timeToNext = DateTime.now().getSecondOfDay();

			// Earliest second at which another network popup may show. Example: a stamp of 100 and
			// a current second of 101 give 102, so 101 falls into the else branch.
			int counterTimeToNext = Integer.valueOf(Prefs.readFromPreferences(mContext, "errorShownTime", "0")) + 2;
			if (timeToNext >= counterTimeToNext) { // at least two seconds since the last network error popup
				dialog.setDescription(mContext.getString(R.string.internet_not_available));
				Prefs.save(mContext, "errorShownTime", String.valueOf(DateTime.now().getSecondOfDay()));
			} else {
				// Returns without a popup when the stamp is less than two seconds ahead of now, as
				// in the example (100 < 103). It goes on only when the stamp lies well ahead,
				// which happens after midnight resets the second of day: a stamp of 86399 and a
				// current second of 5 show the popup and save 5.
				if (Integer.valueOf(Prefs.readFromPreferences(mContext, "errorShownTime", "0")) < DateTime.now().getSecondOfDay() + 2) {
					return;
				}
				dialog.setDescription(mContext.getString(R.string.internet_not_available));
				Prefs.save(mContext, "errorShownTime", String.valueOf(DateTime.now().getSecondOfDay()));
			}
		} else {
			// Any kind other than NETWORK, such as an HTTP or conversion error, uses this message
			// and is neither limited nor stamped.
			dialog.setDescription(Helper.getErrorLocalizedMessageV2(error, mContext));
		}
		dialog.show();
		Log.e("ERROR_TAG", "Popup shown");
	}

	public static MyService getAPIService(final Context context) {
		// Builds a new adapter and proxy on every call, so the headers and endpoint follow the
		// context and locale at call time.
		myService = buildRestAdapter(context, R.string.server_url_v3).create(MyService.class);

		return myService;
	}

	/**
	 * The adapter setup that APIManager and APIManagerV2 share with this class: the same headers,
	 * client and timeouts, on the endpoint named by the given string resource. It also keeps the
	 * application context, for APIManagerV2.getMapService, which its callers call without one.
	 */
	static RestAdapter buildRestAdapter(final Context context, int endpointResId) {
		applicationContext = context.getApplicationContext();
		// Only a default language of in sends in; every other language sends en. The value is
		// fixed when the adapter is built, not per request.
		String languageCode = "en";
		if (Locale.getDefault().getLanguage().equals("in")) {
			languageCode = "in";
		}
		final String acceptLanguage = languageCode;
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				request.addHeader("Accept-Language", acceptLanguage);
				request.addHeader("Device-Brand", android.os.Build.BRAND);
				request.addHeader("Device-Model", android.os.Build.MODEL);
				request.addHeader("Device-OS-Name", "Android");
				request.addHeader("Device-OS-Version", android.os.Build.VERSION.RELEASE);
				if (context != null && context.getContentResolver() != null) {
					request.addHeader("Device-Identifier", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
				}
			}
		};

		OkHttpClient okHttpClient = new OkHttpClient();
		// Read and write timeouts are 100 seconds each; the connect timeout keeps the client
		// default.
		okHttpClient.setReadTimeout(100000, TimeUnit.MILLISECONDS);
		okHttpClient.setWriteTimeout(100000, TimeUnit.MILLISECONDS);

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setRequestInterceptor(requestInterceptor)
				.setClient(new OkClient(okHttpClient))
				.setEndpoint(context.getString(endpointResId))
				.build();

		return restAdapter;
	}
}
