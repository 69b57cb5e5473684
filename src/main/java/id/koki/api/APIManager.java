/*
 * Declares the v1 REST endpoints as a Retrofit interface and hands out a service built from it.
 * Every method returns void and takes a Callback, so each request runs asynchronously and its
 * result reaches the Callback. getAPIService builds a new RestAdapter from the server_url resource
 * through APIManagerV3 and creates the proxy, and handleFailure passes errors to APIManagerV3's
 * popup. Callers pass the access token and user id to each signed-in method themselves; nothing
 * here stores them.
 */
package id.koki.api;

import android.content.Context;

import id.koki.R;
import id.koki.models.AddReportResponse;
import id.koki.models.AppetitRulesResponse;
import id.koki.models.CookRequestTakeoverResponse;
import id.koki.models.CookRequestsActiveResponse;
import id.koki.models.CookReviewsResponse;
import id.koki.models.CookingTipsResponse;
import id.koki.models.DietListResponse;
import id.koki.models.FacebookShareTextResponse;
import id.koki.models.FbConnectResponse;
import id.koki.models.FollowedCookResponse;
import id.koki.models.HelpResponse;
import id.koki.models.KeyMessageResponse;
import id.koki.models.NotificationListResponse;
import id.koki.models.PaymentDataResponse;
import id.koki.models.PortionRemovedResponse;
import id.koki.models.PrivacyPolicyResponse;
import id.koki.models.PromoCodeResponse;
import id.koki.models.RequestSentResponse;
import id.koki.models.SettingsResponse;
import id.koki.models.SingleBookingResponse;
import id.koki.models.SingleMealResponse;
import id.koki.models.TermsOfUseResponse;
import id.koki.models.UserLoggedResponse;
import id.koki.models.UserRegisteredResponse;
import id.koki.models.UserResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Builds the Retrofit service for the v1 endpoints (server_url). Adapter setup and the failure
 * popup are the ones of APIManagerV3.
 */
public class APIManager
{
	/**
	 * Replaced on every getAPIService call, so it always holds the most recently built service.
	 */
	private static MyService myService;

	/**
	 * Signed-in calls send the stored token and user id as the Access-Token and User-ID headers.
	 * OkHttp refuses a POST without a body, so every POST has at least one field or part; where
	 * the only value is an id, it goes as a field rather than in the path.
	 */
	public interface MyService
	{
		// user account

		@FormUrlEncoded
		@POST("/user/login")
		void userLogin(@Field("email") String email, @Field("password") String password,
					   Callback<UserLoggedResponse> callback);

		/**
		 * Trades a social-login access token for the app's own session data. No auth headers are
		 * sent.
		 */
		@FormUrlEncoded
		@POST("/user/facebook-connect")
		void facebookConnect(@Field("fb_access_token") String fbAccessToken,
							 Callback<FbConnectResponse> callback);

		/**
		 * The names go as text parts next to the picture, so nothing of the form lands in the URL.
		 */
		@Multipart
		@POST("/user/register")
		void userRegister(@Part("first_name") String firstName, @Part("last_name") String lastName,
						  @Part("email") String email, @Part("password") String password,
						  @Part("profile_picture") TypedFile profilePicture,
						  Callback<UserRegisteredResponse> callback);

		/**
		 * Called signed out, with "false" in both headers.
		 */
		@FormUrlEncoded
		@POST("/user/forgot-password")
		void userForgotPassword(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								@Field("email") String email,
								Callback<KeyMessageResponse> callback);

		/**
		 * The server receives the new password twice and does the matching check itself.
		 */
		@FormUrlEncoded
		@POST("/user/password")
		void changePassword(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							@Field("current_password") String currentPassword,
							@Field("new_password") String newPassword,
							@Field("new_password_again") String newPasswordAgain,
							Callback<KeyMessageResponse> callback);

		/**
		 * Stores this device's push token for the signed-in user.
		 */
		@FormUrlEncoded
		@POST("/user/push-token")
		void savePushToken(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						   @Field("push_token") String pushToken,
						   Callback<KeyMessageResponse> callback);

		/**
		 * Sends headers only; it carries no token value.
		 */
		@DELETE("/user/push-token")
		void deletePushToken(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							 Callback<KeyMessageResponse> callback);

		/**
		 * Fetches the signed-in user's profile, identified only by the headers.
		 */
		@GET("/user")
		void userFetchData(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						   Callback<UserResponse> callback);

		/**
		 * The only caller sends an empty deliveryAddressNote.
		 */
		@FormUrlEncoded
		@POST("/user")
		void userEditData(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  @Field("first_name") String firstName, @Field("last_name") String lastName,
						  @Field("delivery_address") String deliveryAddress,
						  @Field("delivery_city") String deliveryCity,
						  @Field("delivery_phone") String deliveryPhone,
						  @Field("delivery_address_note") String deliveryAddressNote,
						  Callback<KeyMessageResponse> callback);

		/**
		 * One picture per call, in a part named "profile_pictures[0]" or "profile_pictures[]".
		 */
		@Multipart
		@POST("/user/profile-pictures")
		void userAddProfilePictures(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
									@PartMap Map<String, TypedFile> photos,
									Callback<KeyMessageResponse> callback);

		/**
		 * One picture per call, in a part named "gallery_pictures[0]".
		 */
		@Multipart
		@POST("/user/gallery-pictures")
		void userAddGalleryPictures(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
									@PartMap Map<String, TypedFile> photos,
									Callback<KeyMessageResponse> callback);

		/**
		 * The photo id is in the URL, since a DELETE here carries no form body.
		 */
		@DELETE("/user/profile-pictures/{photo_id}")
		void deleteProfilePicture(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								  @Path("photo_id") String photoId,
								  Callback<KeyMessageResponse> callback);

		/**
		 * Same pattern as deleteProfilePicture, for gallery photos.
		 */
		@DELETE("/user/gallery-pictures/{photo_id}")
		void deleteGalleryPicture(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								  @Path("photo_id") String photoId,
								  Callback<KeyMessageResponse> callback);

		/**
		 * One field per photo: the photo id as the name, its new position ("0", "1", ...) as the value.
		 */
		@FormUrlEncoded
		@POST("/user/profile-pictures/order")
		void orderProfilePicture(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								 @FieldMap Map<String, String> order,
								 Callback<KeyMessageResponse> callback);

		/**
		 * Same field layout as orderProfilePicture: photo id as the name and its new position as
		 * the value.
		 */
		@FormUrlEncoded
		@POST("/user/gallery-pictures/order")
		void orderGalleryPicture(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								 @FieldMap Map<String, String> order,
								 Callback<KeyMessageResponse> callback);

		// texts and settings

		@GET("/cooking-tips")
		void cookingTips(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						 Callback<CookingTipsResponse> callback);

		/**
		 * Public text, fetched with no auth headers.
		 */
		@GET("/terms")
		void termsOfUse(Callback<TermsOfUseResponse> callback);

		/**
		 * Public text, fetched with no auth headers.
		 */
		@GET("/privacy-policy")
		void privacyPolicy(Callback<PrivacyPolicyResponse> callback);

		/**
		 * The response feeds the FAQ list of categories with their questions.
		 */
		@GET("/help")
		void getHelp(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
					 Callback<HelpResponse> callback);

		@GET("/rules")
		void appetitRules(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  Callback<AppetitRulesResponse> callback);

		/**
		 * Fetches the app settings for the signed-in user.
		 */
		@GET("/settings")
		void getSettings(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						 Callback<SettingsResponse> callback);

		@GET("/diets")
		void getDiets(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
					  Callback<DietListResponse> callback);

		/**
		 * Fetches the signed-in user's notification list.
		 */
		@GET("/notifications")
		void getNotifications(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							  Callback<NotificationListResponse> callback);

		// promo codes and orders

		@GET("/promo-code/active")
		void activePromoCode(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							 Callback<PromoCodeResponse> callback);

		/**
		 * The same PromoCodeResponse type as activePromoCode, here for a code the user typed in.
		 */
		@FormUrlEncoded
		@POST("/promo-code")
		void checkPromoCode(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							@Field("code") String code,
							Callback<PromoCodeResponse> callback);

		/**
		 * The portion count is sent as an int form field.
		 */
		@FormUrlEncoded
		@POST("/order")
		void orderRequest(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  @Field("meal_id") String mealId, @Field("number_of_portions") int numberOfPortions,
						  Callback<RequestSentResponse> callback);

		/**
		 * Same URL as orderAccept. Decline sends only the status field.
		 */
		@FormUrlEncoded
		@POST("/order/{order_id}/status")
		void orderDecline(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  @Path("order_id") String orderId, @Field("status") String status,
						  Callback<KeyMessageResponse> callback);

		/**
		 * Same URL as orderDecline, plus number_of_portions for the accepted amount.
		 */
		@FormUrlEncoded
		@POST("/order/{order_id}/status")
		void orderAccept(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						 @Path("order_id") String orderId, @Field("status") String status,
						 @Field("number_of_portions") int numberOfPortions,
						 Callback<KeyMessageResponse> callback);

		/**
		 * A GET, so the order id goes in the path.
		 */
		@GET("/booking/{order_id}")
		void userSingleBooking(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							   @Path("order_id") String orderId,
							   Callback<SingleBookingResponse> callback);

		/**
		 * The order is in the path, while the cook and meal ids go as fields next to the rating.
		 */
		@FormUrlEncoded
		@POST("/order/{order_id}/cook-review")
		void createCookReview(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							  @Field("cook_id") String cookId, @Field("meal_id") String mealId,
							  @Path("order_id") String orderId,
							  @Field("rate") int rate, @Field("feedback_message") String feedbackMessage,
							  Callback<KeyMessageResponse> callback);

		/**
		 * Any of the ids may be null when the screen was opened without them; null fields are left out.
		 */
		@FormUrlEncoded
		@POST("/report")
		void createReport(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  @Field("cook_id") String cookId, @Field("message") String message,
						  @Field("meal_id") String mealId, @Field("order_id") String orderId,
						  Callback<AddReportResponse> callback);

		// meals

		/**
		 * Unlike APIManagerV2.singleMeal, the meal comes wrapped in "singleMeal".
		 */
		@GET("/meal/{meal_id}")
		void singleMeal(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						@Path("meal_id") String mealId,
						Callback<SingleMealResponse> callback);

		/**
		 * Entries user_id[i], rate[i] and feedback_message[i] belong to the same guest i.
		 */
		@FormUrlEncoded
		@POST("/meal/{meal_id}/guest-reviews")
		void createGuestReview(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							   @FieldMap Map<String, String> userIds, @Path("meal_id") String mealId,
							   @FieldMap Map<String, Integer> rates,
							   @FieldMap Map<String, String> feedbackMessages,
							   Callback<KeyMessageResponse> callback);

		/**
		 * Ends the meal given by meal_id for the signed-in cook.
		 */
		@FormUrlEncoded
		@POST("/meal/end")
		void mealEnd(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
					 @Field("meal_id") String mealId,
					 Callback<KeyMessageResponse> callback);

		/**
		 * The response type reports the result of taking away one portion of the meal.
		 */
		@FormUrlEncoded
		@POST("/meal/remove-portion")
		void removePortion(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						   @Field("meal_id") String mealId,
						   Callback<PortionRemovedResponse> callback);

		/**
		 * Fetches the text suggested for sharing this meal.
		 */
		@GET("/meal/{meal_id}/share-text")
		void getFacebookShareText(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								  @Path("meal_id") String mealId,
								  Callback<FacebookShareTextResponse> callback);

		/**
		 * The description field is the text the user chose to post.
		 */
		@FormUrlEncoded
		@POST("/meal/{meal_id}/share")
		void shareMeal(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
					   @Path("meal_id") String mealId, @Field("description") String description,
					   Callback<KeyMessageResponse> callback);

		// cooks

		@FormUrlEncoded
		@POST("/cook/follow")
		void followCook(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						@Field("cook_id") String cookId,
						Callback<FollowedCookResponse> callback);

		/**
		 * Unlike followCook, a DELETE with the cook id in the path, since it has no body.
		 */
		@DELETE("/cook/{cook_id}/follow")
		void unfollowCook(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  @Path("cook_id") String cookId,
						  Callback<KeyMessageResponse> callback);

		/**
		 * Reviews of the cook given in the path.
		 */
		@GET("/cook/{cook_id}/reviews")
		void userCookReviews(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							 @Path("cook_id") String cookId,
							 Callback<CookReviewsResponse> callback);

		/**
		 * Address and city are sent for the server to check. The result comes back as a key and
		 * message.
		 */
		@FormUrlEncoded
		@POST("/cook/check-address")
		void checkAddress(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  @Field("address") String address, @Field("city") String city,
						  Callback<KeyMessageResponse> callback);

		/**
		 * The only caller passes null as location, which leaves that field out.
		 */
		@FormUrlEncoded
		@POST("/cook/details")
		void updateCookData(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							@Field("address") String address, @Field("city") String city,
							@Field("address_note") String addressNote,
							@Field("cook_description") String cookDescription,
							@Field("phone") String phone, @Field("location") String location,
							Callback<KeyMessageResponse> callback);

		/**
		 * Withdraws the pending application. A DELETE, because nothing but the headers is sent.
		 */
		@DELETE("/cook/verification")
		void cancelVerification(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								Callback<KeyMessageResponse> callback);

		/**
		 * The cook application: the test meal and the cook's details as text parts, the meal's
		 * diets as "meal_diets[i]", its photos as "meal_pictures[i]" and the cook's photos as
		 * "gallery_pictures[i]".
		 */
		@Multipart
		@POST("/cook/verification")
		void sendCookVerification(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								  @Part("title") String title, @Part("meal_description") String mealDescription,
								  @Part("address") String address, @Part("city") String city,
								  @Part("address_note") String addressNote, @Part("phone") String phone,
								  @Part("cook_description") String cookDescription,
								  @PartMap Map<String, Integer> diets,
								  @PartMap Map<String, TypedFile> mealPictures,
								  @PartMap Map<String, TypedFile> cookPictures,
								  Callback<KeyMessageResponse> callback);

		/**
		 * Fetches the payout details stored for the signed-in user.
		 */
		@GET("/payout-details")
		void getPaymentData(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							Callback<PaymentDataResponse> callback);

		/**
		 * Creates the payout record. updatePaymentData sends the same fields to a different path.
		 */
		@FormUrlEncoded
		@POST("/payout-details")
		void addPaymentData(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							@Field("first_name") String firstName, @Field("last_name") String lastName,
							@Field("address") String address, @Field("city") String city,
							@Field("state") String state, @Field("iban") String iban,
							@Field("swift") String swift,
							Callback<KeyMessageResponse> callback);

		/**
		 * Same fields as addPaymentData, for a record that already exists.
		 */
		@FormUrlEncoded
		@POST("/payout-details/update")
		void updatePaymentData(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
							   @Field("first_name") String firstName, @Field("last_name") String lastName,
							   @Field("address") String address, @Field("city") String city,
							   @Field("state") String state, @Field("iban") String iban,
							   @Field("swift") String swift,
							   Callback<KeyMessageResponse> callback);

		// cook applications, for staff

		@GET("/cook-requests")
		void cookRequests(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
						  Callback<CookRequestsActiveResponse> callback);

		/**
		 * The only caller sends an empty note.
		 */
		@FormUrlEncoded
		@POST("/cook-requests/{user_id}/takeover")
		void takeoverCookRequest(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								 @Path("user_id") String cookUserId, @Field("note") String note,
								 Callback<CookRequestTakeoverResponse> callback);

		/**
		 * status is "approved" (with rate 1-5 and feedback) or "rejected" (with rate -1 and "").
		 */
		@FormUrlEncoded
		@POST("/cook-requests/{user_id}/complete")
		void completeCookRequest(@Header("Access-Token") String accessToken, @Header("User-ID") String userId,
								 @Path("user_id") String cookUserId, @Field("status") String status,
								 @Field("meal_id") String mealId, @Field("rate") int rate,
								 @Field("feedback_message") String feedbackMessage,
								 Callback<CookRequestTakeoverResponse> callback);
	}

	/**
	 * Same popup and throttling as for the v3 endpoints.
	 */
	public static void handleFailure(Context mContext, RetrofitError error) {
		// Forwards unchanged, so v1 and v3 failures look the same to the user.
		APIManagerV3.handleFailure(mContext, error);
	}

	/**
	 * Builds a new adapter on every call, set up as in APIManagerV3. The context must be non-null.
	 */
	public static MyService getAPIService(final Context context) {
		// Nothing is cached: each call builds a new RestAdapter through
		// APIManagerV3.buildRestAdapter with this API's server_url resource, then creates a new
		// MyService proxy from it.
		myService = APIManagerV3.buildRestAdapter(context, R.string.server_url).create(MyService.class);

		// Returns the service just built; any service returned earlier is no longer held in the
		// field.
		return myService;
	}
}
