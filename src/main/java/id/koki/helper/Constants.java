/*
 * Groups preference keys, status strings, request codes, view-type numbers and time amounts as
 * interface constants, so implementing classes such as the date, map and preference helpers use
 * them unqualified. DATE_FORMAT drives date parsing, FLAVOR_KOKI selects map behaviour and FAILED
 * is the sentinel Prefs.readCache checks before deserializing.
 */
package id.koki.helper;

public interface Constants
	{

	String MEAL_ID = "mealId";

	/**
	 * Equals 24 × HOUR_IN_SECONDS, which is itself 60 × MINUTE_IN_SECONDS; all three count
	 * seconds, not milliseconds.
	 */
	int DAYS_IN_SECONDS = 86400;

	int HOUR_IN_SECONDS = 3600;

	int MINUTE_IN_SECONDS = 60;

	String IS_STAFF = "isStaff";

	String KEY_OBJECT = "key_object";

	String FRAGMENT_EAT_OUT = "fragmentEatOut";

	String FRAGMENT_TAKE_OUT = "fragmentTakeOut";

	String CACHE_MEALS = "cacheMeals";

	String CACHE_MEALS_LIST = "cacheMealsList";

	String USER_ID = "userId";

	long ANIMATION_DURATION = 300;

	long ANIMATION_HEART_DURATION = 300;

	String USER_FB = "userFb";

	String TAG = "MYTAG";

	String FETCHING_MEALS_TIME = "fetchingMealsTime";

	String MEAL_LIST_PRELOADED_TIME = "mealListPreloadedTime";

	String MEAL_PRELOADED_TIME = "mealPreloadedTime";

	/**
	 * Request codes 10, 11 and 12, together with 1 for image capture and 9000 for Play Services,
	 * all differ, so one result handler can tell them apart by value.
	 */
	int REQUEST_CODE_ASK_LOCATION_PERMISSION = 10;

	int REQUEST_CODE_ASK_STORAGE_PERMISSION = 11;

	String USER_ACCESS_TOKEN = "userAccessToken";

	String USER_PUSH_TOKEN = "userPushToken";

	/**
	 * Joda pattern DateTimeHelper parses with: it expects a 24-hour clock and a seconds field, so
	 * text without seconds fails to parse.
	 */
	String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	String USER_DELIVERY_ADDRESS = "userDeliveryAddress";

	String USER_DELIVERY_CITY = "userDeliveryCity";
	String USER_DELIVERY_PHONE = "userDeliveryPhone";

	String USER_EMAIL = "userEmail";
	String USER_FIRST_NAME = "userFirstName";
	String USER_LAST_NAME = "userLastName";

	String USER_BRAINTREE_TOKEN = "userBraintreeToken";

	String USER_IMG_URL = "userImgUrl";
	String USER_IMG_LOCAL = "userImgLocal";

	String COOK_REQUEST_APPROVED = "approved";
	String COOK_REQUEST_IN_PROGRESS = "in_progress";
	String COOK_REQUEST_PENDING = "pending";
	String COOK_REQUEST_DECLINED = "rejected";

	String USER_THUMBS_UP = "userThumbsUp";
	String USER_THUMBS_DOWN = "userThumbsDown";

	String REPORT_SENT = "reportSent";

	String CARD_MONTH = "cardMonth";
	String CARD_YEAR = "cardYear";
	String CARD_NUMBER = "cardNumber";
	String CARD_POSTAL_CODE = "cardPostalCode";

	String ERROR_SHOWN_TIME = "errorShownTime";

	String CACHE_USER = "cacheUserData";
	String CACHE_CREDIT_CARD = "cacheCreditCard";

	String CHAT_MEAL_ID = "chatMealId";

	String ORDER_ID = "orderId";

	int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/** Tag for starting an image picker intent. */
	int REQUEST_IMAGE_CAPTURE = 1;

	/** FB user's profile picture URL strings */
	String FB_IMAGE_START = "https://graph.facebook.com/";
	String FB_IMAGE_END = "/picture?type=large";

	// Promo code
	int REQUEST_CODE_PROMO_CODE = 12;

	// Media items types
	int TYPE_HEADER = 0;
	/**
	 * Values repeat across the view-type groups (TYPE_HEADER and TYPE_COOK are both 0), so each
	 * group is distinct only within its own list.
	 */
	int TYPE_CONTENT = 1;

	// Recyclerview items types
	int TYPE_COOK = 0;
	int TYPE_ME = 1;
	int TYPE_OTHER = 2;
	int TYPE_PAYMENT_FAILED = 3;

	// Resolution checker
	int TYPE_PROFILE_PICTURES = 1;
	int TYPE_GALLERY_PICTURES = 0;

	// Cooks requests
	String STATUS_APPROVED = "cook_approved";
	/**
	 * The STATUS_* names and their COOK_* or USER_* twins hold identical strings, so comparing
	 * against either matches the same value.
	 */
	String STATUS_DECLINED = "cook_declined";
	String STATUS_PENDING = "pending_cook_approval";
	String COOK_APPROVED = "cook_approved";
	String COOK_DECLINED = "cook_declined";
	String USER_DECLINED = "user_declined";
	String STATUS_USER_DECLINED = "user_declined";

	// Time walker
	int TYPE_ACCEPTED = 1;
	int TYPE_REJECTED = 0;
	int TYPE_TIMEOUT = 2;

	// Flavors
	String FLAVOR_MILANO = "MilanoVersion";
	/**
	 * MapManager compares BuildConfig.FLAVOR with this value; in that build the map always shows
	 * the precise location, whatever flag the caller passes.
	 */
	String FLAVOR_KOKI = "KOKiVersion";
	String FLAVOR_BALI = "BaliVersion";

	// Eat in/out categories
	String TYPE_MARKET = "market";
	String TYPE_EVENT = "event";

	// Push notifications flags
	String USER_REG_ID = "userRegId";
	String USER_REG_ID_SENT = "userRegIdSent";

	// Default value returned when a preference is missing
	String FAILED = "failed";
	}
