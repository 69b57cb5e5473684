/*
 * Drives the browse-and-book screens end to end under Robolectric, against a backend replacement
 * seeded again before each test. seed creates the guest and three cooks at fixed addresses and
 * logs the guest in. deviceAt sets permissions, the last fix and the geocoder's answer, and
 * openMain or openMeal walk from the launcher to the list or to a meal's page. Each started
 * activity is followed by taking its intent from next() and opening it, and screens are read
 * through rows, bookingRows and texts. Where a test must see cached or waiting state, it holds the
 * store's lock so the backend cannot answer until it lets go.
 */
package id.koki;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.nispok.snackbar.SnackbarManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;
import hr.valviro.locationmanager.LocationManager;
import id.koki.activities.BookingRequest;
import id.koki.activities.CookReviews;
import id.koki.activities.FollowFriendsV2;
import id.koki.activities.MainActivity;
import id.koki.activities.Meal;
import id.koki.activities.MyBookings;
import id.koki.activities.NotificationMessageDetails;
import id.koki.activities.PromotionalCode;
import id.koki.activities.RequestAccepted;
import id.koki.activities.RequestSent;
import id.koki.activities.SplashConnect;
import id.koki.fragments.MainBaseMealFragment;
import id.koki.fragments.MainEventsFragmentFragment;
import id.koki.fragments.MainMarketFragmentFragment;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.models.CookAcceptedEvent;
import id.koki.other.AppetitGuestShareDialog;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing the meals and booking one (issue 8): each job from the launcher, logged in, against
 * the backend replacement, with the device's location and geocoder from Robolectric's shadows;
 * then the rules they rest on (sorting, availability window, countdown, answer keys).
 */
public class BrowseAndBookTest extends AppTest {

    /** Where the user stands: Jl. Thamrin, Jakarta (places.json place-1). */
    static final double HOME_LAT = -6.1949, HOME_LNG = 106.823;
    /**
     * Cook addresses at different distances from HOME, so distance sorting has one order. With the
     * device at HOME the tests expect 7.4 km for KEMANG, 1.9 km for CIKINI and 6.7 km for KOTA.
     */
    static final String KEMANG = "Jl. Kemang Raya No.8, Bangka, Jakarta Selatan, DKI Jakarta 12730, Indonesia";
    static final String CIKINI = "Jl. Cikini Raya No.73, Cikini, Jakarta Pusat, DKI Jakarta 10330, Indonesia";
    static final String KOTA = "Jl. Pintu Besar Utara No.27, Pinangsia, Jakarta Barat, DKI Jakarta 11110, Indonesia";

    /**
     * seed makes these again for each test, so a test may change fields such as fbToken or
     * profilePhotos on them without touching another test.
     */
    Application app;
    Store.User guest, ana, budi, citra;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        // Sticky events stay on the default EventBus for the life of the process. Without this, a
        // cook's answer posted in one test could reach a waiting screen in the next.
        EventBus.getDefault().removeAllStickyEvents();
        guest = BackendServer.createUser("Gita", "Guest", "gita@example.com", "secret12");
        // Each cook is placed at one of the addresses above, which fixes the distances the list
        // rows show.
        ana = cook("Ana", KEMANG);
        budi = cook("Budi", CIKINI);
        citra = cook("Citra", KOTA);
        // Runs last, once all users exist. Tests that change the guest afterwards call logIn again
        // before they open screens.
        logIn(guest);
    }

    // ---- the device ----

    /** Location on and permitted, the last fix at lat/lng (none when lat is NaN), and a geocoder
     *  that finds the restricted area's name (Jakarta) at its centre. */
    void deviceAt(double lat, double lng) {
        // Grants both location permissions and the storage ones, so the app's permission checks
        // pass on every screen under test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        android.location.LocationManager lm = systemLocation();
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // A NaN latitude means no fix: location stays enabled, but there is no last known
        // location. sortingRules uses this to see server order and blank distances.
        if (!Double.isNaN(lat)) {
            shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location(lat, lng));
        }
        // The geocoder's answer is a single address at the area's centre, built with the default
        // locale.
        Address jakarta = new Address(Locale.getDefault());
        jakarta.setLatitude(-6.2088);
        jakarta.setLongitude(106.8456);
        // The location library keeps its own Geocoder in a private field. Reading that instance by
        // reflection makes the shadow's answer reach the geocoder the app actually queries.
        Geocoder geocoder = ReflectionHelpers.getField(LocationManager.with(app), "geocoder");
        // After this, reverse lookups on this geocoder return the list, whatever coordinates are
        // asked.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(jakarta));
    }

    /**
     * Robolectric shadows the service behind this manager. deviceAt and the tests turn its
     * providers on and off and push fixes through it.
     */
    android.location.LocationManager systemLocation() {
        return (android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    }

    static Location location(double lat, double lng) {
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current wall time, so the fix carries the moment it was made rather
        // than zero.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    // ---- navigation ----

    /** The launcher sends a logged-in user to MainActivity. */
    MainActivity openMain() {
        // setup takes the launcher through create, start and resume, and for the logged-in guest
        // it starts MainActivity. That start is what next() picks up.
        Robolectric.buildActivity(SplashConnect.class, SplashConnect.newInstance(app)).setup();
        // MainActivity is opened from the intent the launcher fired, so it gets whatever extras
        // the launcher set.
        return open(MainActivity.class, next());
    }

    /** The next activity any screen started (waiting for answers that start one). */
    Intent next() {
        // A one-slot array serves as a holder, because a lambda may only capture effectively final
        // locals.
        Intent[] got = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call of next() consumes
        // one start. A screen that starts two activities needs two calls.
        waitUntil(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        return got[0];
    }

    /**
     * Returns the first fragment of the type among those the activity's manager holds. If none is
     * found, the test fails with an AssertionError naming the type.
     */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The rows a tab shows: "title | distance | x/y left". */
    static List<String> rows(MainBaseMealFragment tab) {
        // The list is laid out first because its rows exist as children only after layout. Only
        // the children present are read, so a long list yields just the laid-out rows.
        RecyclerView rv = laidOut((RecyclerView) tab.getView().findViewById(R.id.rv_meals));
        List<String> rows = new ArrayList<>();
        // Checking visibility in the loop condition turns a hidden list into no rows. A tab that
        // shows its placeholder, or that the location gate hides, reads as empty even when its
        // adapter holds meals.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Example row: "Gado-gado | 1.9 km | 4/4 left". With no fix the middle field is empty,
            // giving "Rendang |  | 4/4 left" with two spaces.
            rows.add(text(row, R.id.meal_name) + " | " + text(row, R.id.meal_distance) + " | " + text(row, R.id.meal_left));
        }
        return rows;
    }

    /** Taps the row of the meal with this title. */
    static void tap(MainBaseMealFragment tab, String title) {
        // The rows are read once and matched to the recycler's children by index. This holds while
        // nothing lays the list out again between the two reads.
        List<String> rows = rows(tab);
        for (int i = 0; i < rows.size(); i++) {
            // Matching on "title |" rather than the bare title stops a meal whose name begins with
            // another's from matching. Every matching row is clicked, and nothing happens when no
            // row matches.
            if (rows.get(i).startsWith(title + " |")) ((RecyclerView) tab.getView().findViewById(R.id.rv_meals)).getChildAt(i).performClick();
        }
    }

    /** From the list to the meal's page. */
    Meal openMeal(String title) {
        // Goes through the launcher each time, so the list is fetched fresh from the backend.
        MainActivity main = openMain();
        MainEventsFragmentFragment events = tab(main, MainEventsFragmentFragment.class);
        // The whole row list is searched as one string, so any row containing the title counts.
        waitUntil(() -> rows(events).toString().contains(title));
        tap(events, title);
        Meal meal = open(Meal.class, next());
        // The price view appearing is taken as the sign that the meal's details have arrived.
        waitUntil(() -> shown(meal, R.id.tv_meal_price));
        return meal;
    }

    // ---- reading screens ----

    /** Every visible text under root, lists laid out first. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /**
     * Walks depth first in child order, so text comes out in layout order with one line per
     * TextView.
     */
    private static void collect(View v, StringBuilder out) {
        // Any view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with its
        // whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // A list met during the walk is laid out before its children are visited, so its bound
        // rows contribute their text.
        if (v instanceof RecyclerView) laidOut((RecyclerView) v);
        // Buttons and EditTexts are TextViews too, so their labels and typed text are included.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static int imageRes(ImageView iv) {
        // Reads the resource id Robolectric recorded when the drawable was created, so icons can
        // be compared by their R.drawable id.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    // =============================== the jobs ===============================

    /** 1. Events and market tabs, by distance with sold-out last, refresh, placeholder, heart. */
    @Test
    public void mealList() throws IOException {
        // The events tab gets two meals. The rendang and gado references are kept so the test can
        // end those meals later.
        Store.Meal rendang = BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000, "3");
        Store.Meal gado = BackendServer.placeMeal(budi, "Gado-gado", "event", 4, 35000, "1");
        // Soto has one serving and the guest books it, so it shows 0/1 left. It ties with Nasi
        // uduk on 6.7 km, since both come from the same cook, and being sold out puts it second.
        order(guest, BackendServer.placeMeal(citra, "Soto", "market", 1, 25000));
        BackendServer.placeMeal(citra, "Nasi uduk", "market", 3, 20000);
        // Following budi makes the heart button appear. With the filter on, only budi's meals
        // stay.
        call(guest, "POST", "/cook/follow", "cook_id=" + budi.id);
        // Location is set after the meals exist and before MainActivity opens, so the first list
        // already carries distances.
        deviceAt(HOME_LAT, HOME_LNG);

        MainActivity main = openMain();
        // The pager holds exactly two pages: events and market.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(shown(main, R.id.tabs));
        MainEventsFragmentFragment events = tab(main, MainEventsFragmentFragment.class);
        MainMarketFragmentFragment market = tab(main, MainMarketFragmentFragment.class);
        // Each tab loads on its own, so the wait covers both before any row is compared.
        waitUntil(() -> rows(events).size() == 2 && rows(market).size() == 2);
        // Sorted by distance: Gado-gado at 1.9 km comes before Rendang at 7.4 km, although Rendang
        // was placed first.
        assertEquals("[Gado-gado | 1.9 km | 4/4 left, Rendang | 7.4 km | 4/4 left]", rows(events).toString());
        assertEquals("[Nasi uduk | 6.7 km | 3/3 left, Soto | 6.7 km | 0/1 left]", rows(market).toString());

        // The heart shows once the user follows a cook, and filters to that cook's meals.
        waitUntil(() -> shown(main, R.id.btn_heart_holder));
        main.findViewById(R.id.btn_heart_holder).performClick();
        // After the first click, only the followed cook's meal remains in events.
        assertEquals("[Gado-gado | 1.9 km | 4/4 left]", rows(events).toString());
        // The filter applies to the market tab too. budi has no market meal, so that tab shows its
        // placeholder.
        assertTrue(shown(market.getView().findViewById(R.id.no_content_holder)));
        // A second click turns the filter off, and both events return.
        main.findViewById(R.id.btn_heart_holder).performClick();
        assertEquals(2, rows(events).size());

        // The cooks end their meals: pull to refresh fetches again, and the empty tab shows its
        // placeholder.
        call(ana, "POST", "/meal/end", "meal_id=" + rendang.id);
        // The meals are ended on the server only, so the open screen keeps its old list until it
        // fetches again.
        call(budi, "POST", "/meal/end", "meal_id=" + gado.id);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) events.getView().findViewById(R.id.swipe_refresh_layout);
        // Robolectric cannot perform the pull gesture. Instead, the listener kept in
        // SwipeRefreshLayout's private mListener field is called directly, which runs the code a
        // pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // With both events ended, the fetch returns nothing, and the tab swaps its list for the
        // placeholder.
        waitUntil(() -> shown(events.getView().findViewById(R.id.no_content_holder)));
        assertEquals(0, rows(events).size());
        // The spinner stops once the fetch finishes, even when the result is empty.
        assertFalse(swipe.isRefreshing());
    }

    /** A tab whose view is destroyed and made again (detached and attached, as on the back stack) keeps its list. */
    @Test
    public void mealTabViewIsMadeAgain() {
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        deviceAt(HOME_LAT, HOME_LNG);
        MainActivity main = openMain();
        MainEventsFragmentFragment events = tab(main, MainEventsFragmentFragment.class);
        waitUntil(() -> rows(events).size() == 1);
        // detach destroys the fragment's view but keeps the instance. commitNow runs the
        // transaction at once, so the view is gone before the next line.
        main.getSupportFragmentManager().beginTransaction().detach(events).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(events).commitNow();
        // attach builds a new view. The meal must show in it, either kept from before or fetched
        // again.
        waitUntil(() -> rows(events).toString().startsWith("[Rendang |"));
    }

    /** 2. The location gate: far away, location off, staff. */
    @Test
    public void locationGate() {
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        // With location services off, a user who has not passed yet is asked to turn them on.
        deviceAt(Double.NaN, 0);
        shadowOf(systemLocation()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(systemLocation()).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        shadowOf(systemLocation()).setLocationEnabled(false);
        MainActivity off = openMain();
        assertEquals(app.getString(R.string.please_enable_your_location_services), popupText());
        // Confirming the popup starts the system location settings screen for a result.
        popup().getOkButton().performClick();
        ShadowActivity.IntentForResult settings = shadowOf(off).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // In Bandung, about 120 km from Jakarta: the popup, and no meals even once they arrive.
        deviceAt(-6.9175, 107.6191);
        MainActivity far = openMain();
        MainEventsFragmentFragment events = tab(far, MainEventsFragmentFragment.class);
        // The adapter count is checked rather than rows. rows reads only a visible list, and this
        // list stays hidden, so the count is how the test proves the meal arrived.
        waitUntil(() -> ((RecyclerView) events.getView().findViewById(R.id.rv_meals)).getAdapter().getItemCount() == 1);
        assertEquals(app.getString(R.string.location_popup_description), popupText());
        assertTrue(shown(far.getNoContentHolder()));
        // The pass is kept in Prefs under "shouldSeeMeals". Outside the area it is not "1".
        assertFalse(Prefs.read(app, "shouldSeeMeals").equals("1"));
        // Dismissed so that the popup check below concerns only the staff screen.
        popup().dismiss();

        // Staff pass wherever they are.
        BackendServer.makeStaff(guest);
        // Logs in again after the role changes on the server.
        logIn(guest);
        MainActivity staff = openMain();
        MainEventsFragmentFragment staffEvents = tab(staff, MainEventsFragmentFragment.class);
        waitUntil(() -> rows(staffEvents).size() == 1);
        assertNull(popup());
        assertFalse(shown(staff.getNoContentHolder()));
        // Passing stores "1" under the same key that the far-away case left unset.
        assertEquals("1", Prefs.read(app, "shouldSeeMeals"));
    }

    /** A move out of the area once both tabs show meals: neither tab keeps its list on show. */
    @Test
    public void locationGateHidesBothTabs() {
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        // One meal per tab, so each list has a row to hide.
        BackendServer.placeMeal(budi, "Sate", "market", 4, 30000);
        deviceAt(HOME_LAT, HOME_LNG);
        MainActivity main = openMain();
        MainEventsFragmentFragment events = tab(main, MainEventsFragmentFragment.class);
        MainMarketFragmentFragment market = tab(main, MainMarketFragmentFragment.class);
        waitUntil(() -> rows(events).size() == 1 && rows(market).size() == 1);
        // simulateLocation delivers the new fix to registered listeners, as a real move would,
        // without reopening the screen.
        shadowOf(systemLocation()).simulateLocation(location(-6.9175, 107.6191));
        waitUntil(() -> popup() != null);
        assertEquals(app.getString(R.string.location_popup_description), popupText());
        // Both tabs read as empty, because rows treats a hidden list as having no rows.
        assertEquals(0, rows(events).size());
        assertEquals(0, rows(market).size());
    }

    /** 3. The meal's page: photos, map, price, portions, distance, availability, read more. */
    @Test
    public void mealPage() {
        Store.Meal rendang = BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000, "3");
        // Holding the store's lock while adding photos and the description keeps the backend from
        // serving the meal halfway through the change.
        synchronized (BackendServer.store()) {
            // Two meal photos plus one gallery photo give the slider its three pages and the
            // indicator its three dots.
            for (int i = 0; i < 2; i++) rendang.photos.add(BackendServer.store().addPhoto(new byte[]{1}, "image/png"));
            ana.gallery.add(BackendServer.store().addPhoto(new byte[]{2}, "image/png"));
            // Five lines, more than the three that the collapsed about text shows.
            ana.cookDescription = "I cook the food of West Sumatra.\nMy mother taught me.\nEvery dish is slow cooked.\nRendang takes eight hours.\nCome hungry.";
        }
        deviceAt(HOME_LAT, HOME_LNG);
        Meal meal = openMeal("Rendang");

        assertEquals("Rendang", text(meal, R.id.tv_meal_details_name));
        assertEquals(Helper.getPriceFormatted(50000), text(meal, R.id.tv_meal_price));
        assertEquals("4/4 left", text(meal, R.id.tv_meal_left));
        assertEquals("7.4 km", text(meal, R.id.tv_meal_distance));
        assertEquals(app.getString(R.string.available), text(meal, R.id.tv_meal_time));
        assertEquals("Halal", text(meal, R.id.tv_meal_details_diets));
        // Two meal photos, then the cook's gallery; one dot each.
        ViewPager slider = (ViewPager) meal.findViewById(R.id.vp_image_slider);
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) meal.findViewById(R.id.vp_circle_indicator)).getChildCount());

        // The map toggle swaps the photos for the cook's place, and back.
        View toggle = meal.findViewById(R.id.toggle_map_button);
        toggle.performClick();
        assertFalse(shown(meal, R.id.vp_image_slider));
        assertTrue(toggle.isSelected());
        // Holds the map that the callback hands back, since a lambda cannot assign a local.
        GoogleMap[] map = new GoogleMap[1];
        // The map fragment is added only after the toggle, so the test waits for it before asking
        // for the map.
        waitUntil(() -> meal.getSupportFragmentManager().findFragmentById(R.id.map_container) != null);
        ((SupportMapFragment) meal.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        // Also waits for a marker, which can come after the map itself is ready.
        waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        // The first marker sits at the cook's stored latitude, to within 1e-9 degrees.
        assertEquals(ana.latitude, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        toggle.performClick();
        assertTrue(shown(meal, R.id.vp_image_slider));

        // The cook's about is cut to three lines until read more.
        TextView about = (TextView) meal.findViewById(R.id.tv_meal_cook_about);
        assertTrue(about.getText().toString().startsWith("I cook the food of West Sumatra."));
        assertEquals(3, about.getMaxLines());
        meal.findViewById(R.id.btn_meal_cook_about_read_more).performClick();
        // Advances the main looper by 1.1 s, so the delayed expand step runs before maxLines is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(100, about.getMaxLines());
        assertEquals(app.getString(R.string.read_less), text(meal, R.id.btn_meal_cook_about_read_more));
    }

    /** 4. Follow, then unfollow, the cook from the meal's page. */
    @Test
    public void followAndUnfollowCook() {
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        deviceAt(HOME_LAT, HOME_LNG);
        Meal meal = openMeal("Rendang");
        meal.findViewById(R.id.btn_meal_follow).performClick();
        // 300 ms of looper time lets the button swap finish. The server side is checked separately
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shown(meal, R.id.btn_meal_unfollow));
        assertFalse(shown(meal, R.id.btn_meal_follow));
        // The follow reaches the server asynchronously, hence the wait on the stored set of
        // followed cook ids.
        waitUntil(() -> guest.followedCookIds.contains(ana.id));
        meal.findViewById(R.id.btn_meal_unfollow).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shown(meal, R.id.btn_meal_follow));
        // The same holds for the unfollow: the test waits for the id to leave the set.
        waitUntil(() -> !guest.followedCookIds.contains(ana.id));
    }

    /** 5. Mutual friends and interests, in FollowFriendsV2. */
    @Test
    public void mutualFriendsAndInterests() throws IOException {
        // The guest, the cook and the third user get Facebook tokens or ids before logIn, so this
        // session belongs to a Facebook user.
        guest.fbToken = "fb-gita";
        guest.fbUid = "fbgita";
        ana.fbToken = "fb-ana";
        ana.fbUid = "fbana";
        Store.User fajar = BackendServer.createUser("Fajar", "Friend", "fajar@example.com", "secret12");
        fajar.fbToken = "fb-fajar";
        // The friend's photo list is emptied, so the friend's row is drawn with no photo.
        fajar.profilePhotos.clear();
        // Both like halal food: Ana cooks it, Gita ate it at Budi's.
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000, "3");
        // Booking budi's Sate, placed with the same final argument as ana's Rendang, gives the
        // guest a past meal of the same kind.
        order(guest, BackendServer.placeMeal(budi, "Sate", "market", 4, 30000, "3"));
        logIn(guest);
        deviceAt(HOME_LAT, HOME_LNG);
        Meal meal = openMeal("Rendang");
        // The meal's page counts one mutual friend and one mutual interest.
        assertEquals("1", text(meal, R.id.tv_meal_mutual_friends_count));
        assertEquals("1", text(meal, R.id.tv_meal_mutual_interests_count));

        // Each button opens FollowFriendsV2 for its own list, and the text is read from the whole
        // window.
        meal.findViewById(R.id.btn_meal_mutual_friends).performClick();
        FollowFriendsV2 friends = open(FollowFriendsV2.class, next());
        String shownFriends = texts(friends.getWindow().getDecorView());
        // The failure message is the screen's full text, so a failing run shows what was actually
        // there.
        assertTrue(shownFriends, shownFriends.contains("1 mutual friends") && shownFriends.contains("Fajar"));

        // Interests use the same activity class, and this second next() takes the new start.
        meal.findViewById(R.id.btn_meal_mutual_interests).performClick();
        FollowFriendsV2 interests = open(FollowFriendsV2.class, next());
        String shownInterests = texts(interests.getWindow().getDecorView());
        assertTrue(shownInterests, shownInterests.contains("1 mutual interests") && shownInterests.contains("Halal"));
    }

    /** A Facebook user's meal page opened without the serialized meal: no mutual section. */
    @Test
    public void mealPageWithoutTheSerializedMeal() {
        guest.fbToken = "fb-gita";
        logIn(guest);
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        deviceAt(HOME_LAT, HOME_LNG);
        MainEventsFragmentFragment events = tab(openMain(), MainEventsFragmentFragment.class);
        waitUntil(() -> rows(events).toString().contains("Rendang"));
        tap(events, "Rendang");
        // This is the intent Meal would receive from the list.
        Intent intent = next();
        // Dropping this extra before opening creates the case under test. The title must still
        // come from the remaining extras or from the server.
        intent.removeExtra("key_object");
        Meal meal = open(Meal.class, intent);
        assertEquals("Rendang", text(meal, R.id.tv_meal_details_name));
        assertFalse(shown(meal, R.id.meal_facebook_mutual_holder));
    }

    /** FollowFriendsV2 opened without its list shows none of either kind. */
    @Test
    public void mutualFriendsAndInterestsWithoutAListShowNone() {
        // Only the mode flag is passed, with no list, so the title counts zero.
        FollowFriendsV2 friends = open(FollowFriendsV2.class, new Intent(app, FollowFriendsV2.class).putExtra("mutualFriends", true));
        assertEquals("0 " + app.getString(R.string.mutual_friends), text(friends, R.id.follow_friends_title));
        // mutualInterests selects the other title string.
        FollowFriendsV2 interests = open(FollowFriendsV2.class, new Intent(app, FollowFriendsV2.class).putExtra("mutualInterests", true));
        assertEquals("0 " + app.getString(R.string.mutual_interests), text(interests, R.id.follow_friends_title));
    }

    /** 6. The cook's reviews: the latest on the meal's page, all in CookReviews. */
    @Test
    public void cookReviews() {
        Store.Meal rendang = BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        Store.User fajar = BackendServer.createUser("Fajar", "Friend", "fajar@example.com", "secret12");
        Store.User hana = BackendServer.createUser("Hana", "Hungry", "hana@example.com", "secret12");
        // fajar reviews first and hana second, so hana's review is the latest and the one the
        // meal's page shows.
        review(fajar, rendang, 4, "Tender and rich.");
        review(hana, rendang, 5, "Best rendang in town.");
        // The latest reviewer and the cook have no photos (empty lists).
        hana.profilePhotos.clear();
        ana.profilePhotos.clear();
        deviceAt(HOME_LAT, HOME_LNG);
        Meal meal = openMeal("Rendang");
        assertEquals("Hana Hungry", text(meal, R.id.tv_meal_reviewer_name));
        assertEquals("Best rendang in town.", text(meal, R.id.tv_meal_review_content));
        // The button carries the total count in brackets: two reviews here.
        assertEquals(app.getString(R.string.read_all_reviews) + " (2)", text(meal, R.id.btn_meal_read_all_reviews));

        meal.findViewById(R.id.btn_meal_read_all_reviews).performClick();
        CookReviews reviews = open(CookReviews.class, next());
        String shown = texts(reviews.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Tender and rich.") && shown.contains("Best rendang in town."));
    }

    /** Reviews as Meal passes them: a reviewer with no photos, and one gone, show the placeholder. */
    @Test
    public void cookReviewsWithoutReviewerOrPhotos() {
        // Reviews handed in as a JSON string under "key_object". The first has a null reviewer,
        // and the second has a reviewer with an empty profile_photos array.
        String reviews = "[{\"rate\":4,\"created_at\":\"2026-03-01 12:00:00\",\"reviewer\":null},"
                + "{\"rate\":5,\"created_at\":\"2026-03-02 12:00:00\",\"reviewer\":{\"first_name\":\"Fajar\",\"last_name\":\"Friend\",\"profile_photos\":[]}}]";
        CookReviews screen = open(CookReviews.class, new Intent(app, CookReviews.class).putExtra("cookId", ana.id).putExtra("key_object", reviews));
        RecyclerView rv = laidOut((RecyclerView) screen.findViewById(R.id.rv_reviews));
        // Review rows start at index 1, because child 0 is not one of these reviews. The null
        // reviewer gives an empty name.
        assertEquals("", text(rv.getChildAt(1), R.id.item_tv_review_reviewer_name));
        assertEquals("Fajar Friend", text(rv.getChildAt(2), R.id.item_tv_review_reviewer_name));
        // Both rows fall back to avatar_placeholder.
        for (int i = 1; i <= 2; i++) {
            assertEquals(R.drawable.avatar_placeholder, photoRes((ImageView) rv.getChildAt(i).findViewById(R.id.item_iv_review_image)));
        }
    }

    /**
     * Writes a cook review straight into the store under its lock, without going through the API.
     * userId is the meal's cook, reviewerId the writer, and the time comes from the store's now().
     */
    static void review(Store.User by, Store.Meal meal, int rate, String feedback) {
        Store s = BackendServer.store();
        synchronized (s) {
            Store.Review r = new Store.Review();
            r.id = s.newId();
            r.type = "cook";
            r.reviewerId = by.id;
            r.userId = meal.cookId;
            r.mealId = meal.id;
            r.rate = rate;
            r.feedback = feedback;
            r.createdAt = s.now();
            s.reviews.add(r);
        }
    }

    /** 7. Request to book: wait for the price, guest count and total, Send, then RequestSent. */
    @Test
    public void bookingRequest() {
        Store.Meal rendang = BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        deviceAt(HOME_LAT, HOME_LNG);
        MainActivity main = openMain();
        MainEventsFragmentFragment events = tab(main, MainEventsFragmentFragment.class);
        waitUntil(() -> rows(events).size() == 1);
        tap(events, "Rendang");
        Intent mealIntent = next();
        // Declared outside the block so the page can still be used after the lock is released.
        Meal meal;
        // Holding the server back keeps the price from arriving: booking waits for it.
        synchronized (BackendServer.store()) {
            meal = open(Meal.class, mealIntent);
            // Tapped while the lock holds the price back: BookingRequest must not open.
            meal.findViewById(R.id.btn_meal_request_to_book).performClick();
            // Runs queued main-thread work, so the snackbar is posted before its text is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.please_wait_price), SnackbarManager.getCurrentSnackbar().getText().toString());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // Once the lock is released, the server answers and the price shows, so the second tap
        // opens the booking.
        waitUntil(() -> shown(meal, R.id.tv_meal_price));
        meal.findViewById(R.id.btn_meal_request_to_book).performClick();
        BookingRequest booking = open(BookingRequest.class, next());
        assertEquals("Rendang", text(booking, R.id.tv_booking_request_meal_name));
        // The price shows with comma grouping: 50000 appears as "50,000".
        assertEquals("50,000", text(booking, R.id.tv_booking_request_final_price));
        // One tap raises guests from 1 to 2, and the total doubles: 2 × 50,000 = 100,000.
        booking.findViewById(R.id.btn_booking_request_add_guests).performClick();
        assertEquals("2", text(booking, R.id.tv_num_of_guests));
        assertEquals("100,000", text(booking, R.id.tv_booking_request_final_price));
        // The party size and the payment row stay hidden, and one seat is asked for.
        assertFalse(shown(booking, R.id.ll_booking_request_portions));
        assertFalse(shown(booking, R.id.ll_booking_request_payment_holder));

        booking.findViewById(R.id.btn_booking_request_send).performClick();
        Intent sent = next();
        assertEquals(RequestSent.class.getName(), sent.getComponent().getClassName());
        // The backend's only order, created by the send.
        Store.Order o = BackendServer.orders().get(0);
        assertEquals(rendang.id, o.mealId);
        assertEquals(1, o.portions);
        assertEquals(Store.ORDER_PENDING, o.status);
        assertEquals(o.id, sent.getStringExtra("orderId"));
        // The wait screen gets a 15-minute window to count down from.
        assertEquals(15, sent.getIntExtra("counterMinutes", 0));
        // BookingRequest finishes itself once it starts RequestSent.
        assertTrue(booking.isFinishing());
    }

    /** 8. A promo code: checked by the server, handed back, and shown as the active one. */
    @Test
    public void promotionalCode() {
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        deviceAt(HOME_LAT, HOME_LNG);
        Meal meal = openMeal("Rendang");
        meal.findViewById(R.id.btn_meal_request_to_book).performClick();
        BookingRequest booking = open(BookingRequest.class, next());
        // The test waits for the promo prompt before tapping the holder, so the screen's promo
        // state has loaded first.
        waitUntil(() -> text(booking, R.id.tv_booking_request_promo_code).equals(app.getString(R.string.have_a_promo_code)));

        booking.findViewById(R.id.ll_booking_request_promo_code_holder).performClick();
        // The holder starts PromotionalCode for a result with request code 12, and open then runs
        // it from that intent.
        ShadowActivity.IntentForResult asked = shadowOf(booking).getNextStartedActivityForResult();
        assertEquals(12, asked.requestCode);
        PromotionalCode promo = open(PromotionalCode.class, asked.intent);
        // An unknown code is refused with the server's words.
        ((EditText) promo.findViewById(R.id.et_promotional_code)).setText("NOPE");
        promo.findViewById(R.id.btn_promotional_code_apply).performClick();
        waitUntil(() -> popup() != null);
        // The popup quotes the code as it was typed: "NOPE does not exist".
        assertTrue(popupText(), popupText().contains("NOPE does not exist"));
        popup().dismiss();

        ((EditText) promo.findViewById(R.id.et_promotional_code)).setText("welcome15");
        promo.findViewById(R.id.btn_promotional_code_apply).performClick();
        // A valid code finishes the screen with RESULT_OK.
        waitUntil(promo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(promo).getResultCode());
        Intent result = shadowOf(promo).getResultIntent();
        // The discount comes back as a fraction: 0.15 for 15%.
        assertEquals(0.15, result.getDoubleExtra("result_promo_discount", 0), 1e-9);

        // Hands the result to BookingRequest as if PromotionalCode had returned to it.
        shadowOf(booking).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertEquals("WELCOME15 - 15% OFF", text(booking, R.id.tv_booking_request_promo_code));
        assertEquals("15% off your next meal.", text(booking, R.id.tv_booking_request_promo_code_description));
        // The server's price now has the discount.
        waitUntil(() -> text(booking, R.id.tv_booking_request_final_price).equals("42,500"));

        // Coming back, the active code is what the server says.
        BookingRequest again = open(BookingRequest.class, booking.getIntent());
        waitUntil(() -> shown(again, R.id.tv_booking_request_promo_code));
        assertEquals("WELCOME15 - 15% OFF", text(again, R.id.tv_booking_request_promo_code));
    }

    /** 9. Waiting for the cook: the countdown, then the cook's answer arrives by push. */
    @Test
    public void requestSentMovesOnWhenTheCookAccepts() throws IOException {
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        deviceAt(HOME_LAT, HOME_LNG);
        Meal meal = openMeal("Rendang");
        meal.findViewById(R.id.btn_meal_request_to_book).performClick();
        BookingRequest booking = open(BookingRequest.class, next());
        booking.findViewById(R.id.btn_booking_request_send).performClick();
        RequestSent sent = open(RequestSent.class, next());
        String waiting = text(sent, R.id.tv_request_sent_time);
        // The pattern accepts 14:xx or 15:xx after the waiting text, so a tick between start and
        // read does not fail the test.
        assertTrue(waiting, waiting.matches(app.getString(R.string.request_sent_waiting) + " 1[45]:[0-5]\\d"));

        // The cook approves on the server. Then the guest's latest notification is pushed to the
        // device.
        answer(ana, BackendServer.orders().get(0).id, Store.ORDER_APPROVED);
        pushLatest(guest);
        Intent accepted = next();
        assertEquals(RequestAccepted.class.getName(), accepted.getComponent().getClassName());
        // The message names the cook and the meal.
        assertEquals("Ana accepted your request for Rendang.", accepted.getStringExtra("message"));
        // RequestSent finishes as it starts RequestAccepted.
        assertTrue(sent.isFinishing());
        RequestAccepted screen = open(RequestAccepted.class, accepted);
        // Opened from the push, the bottom button reads close.
        assertEquals(app.getString(R.string.close), text(screen, R.id.btn_request_accepted_my_bookings));
    }

    /** 10. My bookings: the cached list at once, then the server's; icons; taps by status. */
    @Test
    public void myBookings() throws IOException {
        Store.Meal sate = BackendServer.placeMeal(budi, "Sate", "market", 4, 30000);
        order(guest, sate);
        // Sate is booked and then ended, so it becomes a past booking.
        call(budi, "POST", "/meal/end", "meal_id=" + sate.id);
        // Rendang, an event, stays pending until the cook answers. Its order id is kept for the
        // tap check below.
        String pending = order(guest, BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000));
        // Soto, a market meal, is paid when it is ordered.
        String paid = order(guest, BackendServer.placeMeal(citra, "Soto", "market", 3, 25000));
        MyBookings first = open(MyBookings.class, MyBookings.newInstance(app));
        waitUntil(() -> bookingRows(first).size() == 3);
        // Newest order first: Soto, Rendang, then Sate.
        assertEquals("[Soto, Rendang, Sate]", bookingRows(first).toString());
        RecyclerView rv = laidOut((RecyclerView) first.findViewById(R.id.rv_my_bookings));
        // The expected status icon for each row, in the same order as the names above.
        int[] icons = {R.drawable.meal_status_approved, R.drawable.meal_status_history, R.drawable.meal_status_eat_out};
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], imageRes((ImageView) rv.getChildAt(i).findViewById(R.id.item_iv_my_bookings_meal_status)));
        }

        // Opened again, the cached list shows before the server answers, then the new one.
        order(guest, BackendServer.placeMeal(budi, "Gado-gado", "event", 4, 35000));
        MyBookings again;
        // Holding the store's lock keeps the server from answering, so what shows is the cache
        // from the previous visit.
        synchronized (BackendServer.store()) {
            again = open(MyBookings.class, MyBookings.newInstance(app));
            assertEquals("[Soto, Rendang, Sate]", bookingRows(again).toString());
        }
        // Once the lock is released, the server's four-row list replaces the cache.
        waitUntil(() -> bookingRows(again).size() == 4);

        // A pending booking opens the wait, a paid one the confirmation, an ended meal nothing.
        rv = laidOut((RecyclerView) again.findViewById(R.id.rv_my_bookings));
        // With Gado-gado now on top, index 2 is Rendang (pending), 1 is Soto (paid) and 3 is Sate
        // (ended).
        rv.getChildAt(2).performClick();
        Intent wait = next();
        assertEquals(RequestSent.class.getName(), wait.getComponent().getClassName());
        assertEquals(pending, wait.getStringExtra("orderId"));
        assertTrue(wait.getBooleanExtra("fromBookings", false));
        // Opened from My bookings, the wait screen gets the seconds left instead of a deadline.
        assertTrue(wait.getIntExtra("cookCanRespondInSeconds", 0) > 0);
        rv.getChildAt(1).performClick();
        Intent confirmed = next();
        assertEquals(RequestAccepted.class.getName(), confirmed.getComponent().getClassName());
        assertEquals(paid, confirmed.getStringExtra("orderId"));
        rv.getChildAt(3).performClick();
        // Tapping an ended meal starts nothing, even after queued work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The cached row reused for the server's newer list shows the icon of what it now holds. */
    @Test
    public void myBookingsReusedRowDropsTheOldIcon() throws IOException {
        String rendang = order(guest, BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000));
        MyBookings first = open(MyBookings.class, MyBookings.newInstance(app));
        waitUntil(() -> bookingRows(first).size() == 1);
        // The cook approves after the first visit has cached the order as pending.
        answer(ana, rendang, Store.ORDER_APPROVED);
        MyBookings again;
        synchronized (BackendServer.store()) {
            again = open(MyBookings.class, MyBookings.newInstance(app));
            // While the lock holds, only the cache shows, still with the history icon.
            assertEquals(R.drawable.meal_status_history, imageRes(statusIcon(again)));
        }
        // Accepted and not paid yet: no icon.
        waitUntil(() -> Prefs.read(app, "cacheMyBookings").contains(Store.ORDER_APPROVED));
        // A row bound again to an approved, unpaid booking clears its image instead of keeping the
        // old one.
        assertNull(statusIcon(again).getDrawable());
    }

    /**
     * The first row's status image, read after the list is laid out.
     */
    static ImageView statusIcon(MyBookings screen) {
        return laidOut((RecyclerView) screen.findViewById(R.id.rv_my_bookings)).getChildAt(0).findViewById(R.id.item_iv_my_bookings_meal_status);
    }

    /**
     * The meal names of the laid-out booking rows. As in rows, a hidden list gives none.
     */
    static List<String> bookingRows(MyBookings screen) {
        RecyclerView rv = laidOut((RecyclerView) screen.findViewById(R.id.rv_my_bookings));
        List<String> rows = new ArrayList<>();
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getChildCount(); i++) {
            rows.add(text(rv.getChildAt(i), R.id.item_tv_my_bookings_meal_name));
        }
        return rows;
    }

    /** 11. A confirmed booking: date, address, phone, call, SMS, meal details, sharing. */
    @Test
    public void requestAccepted() throws IOException {
        guest.fbToken = "fb-gita";
        logIn(guest);
        // Stored without a prefix. The screen shows "+62" in front, giving "+6281234567".
        citra.phone = "81234567";
        citra.addressNote = "Green gate";
        Store.Meal soto = BackendServer.placeMeal(citra, "Soto", "market", 3, 25000);
        Store.User hana = BackendServer.createUser("Hana", "Hungry", "hana@example.com", "secret12");
        review(hana, soto, 5, "Fresh and hot.");
        synchronized (BackendServer.store()) {
            soto.photos.add(BackendServer.store().addPhoto(new byte[]{1}, "image/png"));
            // The cook and her latest reviewer have no photos (empty lists).
            citra.profilePhotos.clear();
            hana.profilePhotos.clear();
        }
        // A market meal, so the order is paid at once and My bookings opens the confirmation for
        // it.
        order(guest, soto);
        MyBookings bookings = open(MyBookings.class, MyBookings.newInstance(app));
        waitUntil(() -> bookingRows(bookings).size() == 1);
        laidOut((RecyclerView) bookings.findViewById(R.id.rv_my_bookings)).getChildAt(0).performClick();
        RequestAccepted screen = open(RequestAccepted.class, next());

        assertEquals("Citra confirmed your order!", text(screen, R.id.tv_request_accepted_title));
        // Soto starts today, so the date reads today.
        assertEquals(app.getString(R.string.today), text(screen, R.id.tv_request_accepted_date));
        // The address note goes on its own line under the address.
        assertEquals(citra.address + "\nGreen gate", text(screen, R.id.tv_request_accepted_address));
        assertEquals("+6281234567", text(screen, R.id.tv_cook_phone));

        screen.findViewById(R.id.btn_call_cook).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent and the SMS intent both use the prefixed number.
        assertEquals("tel:+6281234567", dial.getDataString());
        screen.findViewById(R.id.btn_request_accepted_chat).performClick();
        Intent sms = next();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+6281234567", sms.getDataString());

        screen.findViewById(R.id.btn_request_accepted_see_meal_details).performClick();
        Intent details = next();
        assertEquals(Meal.class.getName(), details.getComponent().getClassName());
        assertEquals(soto.id, details.getStringExtra("mealId"));
        // With the reviewer's photo list empty, this extra is an empty string. With the cook's
        // list empty, mealOwnerImg is left out altogether.
        assertEquals("", details.getStringExtra("reviewerImage"));
        assertNull(details.getStringExtra("mealOwnerImg"));

        // Sharing: the server's text, Facebook's publish permission, then the share dialog.
        assertTrue(shown(screen, R.id.ll_share_fb_holder));
        screen.findViewById(R.id.iv_facebook_share).performClick();
        // Holds the intent filled in by the polling lambda.
        Intent[] facebook = new Intent[1];
        // The share first starts a login screen that asks for publish_actions.
        waitUntil(() -> (facebook[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(facebook[0].getStringArrayListExtra("permissions").contains("publish_actions"));
        // Returning RESULT_OK to the screen brings up the share dialog.
        shadowOf(screen).receiveResult(facebook[0], Activity.RESULT_OK, new Intent());
        AppetitGuestShareDialog share = (AppetitGuestShareDialog) ShadowDialog.getLatestDialog();
        EditText description = (EditText) share.findViewById(R.id.et_share_dialog_description);
        // The dialog comes prefilled with the server's text.
        assertEquals("I'm having Soto cooked by Citra tonight!", description.getText().toString());
        share.findViewById(R.id.btn_share_dialog_share).performClick();
        waitUntil(() -> app.getString(R.string.meal_shared).equals(popupText()));
        // The backend records the share with the text as it was sent.
        assertEquals("I'm having Soto cooked by Citra tonight!", BackendServer.store().shares.get(0).description);
    }

    /** A booking on the same day number a month on is named by its date, not as today or tomorrow. */
    @Test
    public void requestAcceptedDateOfABookingAMonthOn() throws IOException {
        Store.Meal soto = BackendServer.placeMeal(citra, "Soto", "market", 3, 25000);
        order(guest, soto);
        // Two months on, on day 10 at 19:00, so the clock below can sit one month earlier on the
        // same day number.
        DateTime start = new DateTime().plusMonths(2).withDayOfMonth(10).withTime(19, 0, 0, 0);
        synchronized (BackendServer.store()) {
            // Only the times change; the order was already made against this meal.
            soto.startAt = start.getMillis();
            soto.endAt = start.plusHours(3).getMillis();
        }
        // Expected: the month name, the day and the short weekday in the default locale; a start
        // on a Saturday ends in "(Sat)".
        String date = Helper.getMonthName(start.getMonthOfYear()) + " 10 (" + new SimpleDateFormat("EEE").format(start.toDate()) + ")";
        MyBookings bookings = open(MyBookings.class, MyBookings.newInstance(app));
        waitUntil(() -> bookingRows(bookings).size() == 1);
        try {
            for (int daysBefore = 0; daysBefore < 2; daysBefore++) {
                // Joda's clock is fixed at noon one month before the start, first on the 10th and
                // then on the 9th. A check on day of month alone would call these today and
                // tomorrow.
                DateTimeUtils.setCurrentMillisFixed(start.minusMonths(1).minusDays(daysBefore).withTime(12, 0, 0, 0).getMillis());
                laidOut((RecyclerView) bookings.findViewById(R.id.rv_my_bookings)).getChildAt(0).performClick();
                assertEquals(date, text(open(RequestAccepted.class, next()), R.id.tv_request_accepted_date));
            }
        } finally {
            // Restores the system clock even when an assertion fails, so later tests see real
            // time.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    // =============================== the rules ===============================

    /** Sorting: server order until a fix is known, then by distance, sold-out always last. */
    @Test
    public void sortingRules() throws IOException {
        // A one-serving Soto, booked and approved, is sold out at 0/1 left.
        order(guest, BackendServer.placeMeal(citra, "Soto", "event", 1, 25000));
        answer(citra, BackendServer.orders().get(0).id, Store.ORDER_APPROVED);
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        BackendServer.placeMeal(budi, "Gado-gado", "event", 4, 35000);
        // No fix yet: distances are empty and the server's order stands. Rendang comes before
        // Gado-gado as they were placed, and Soto, placed first, is still last.
        deviceAt(Double.NaN, 0);
        MainActivity main = openMain();
        MainEventsFragmentFragment events = tab(main, MainEventsFragmentFragment.class);
        waitUntil(() -> rows(events).size() == 3);
        assertEquals("[Rendang |  | 4/4 left, Gado-gado |  | 4/4 left, Soto |  | 0/1 left]", rows(events).toString());

        // The first fix arrives through the listener, and the list is re-sorted by distance.
        shadowOf(systemLocation()).simulateLocation(location(HOME_LAT, HOME_LNG));
        waitUntil(() -> rows(events).get(0).startsWith("Gado-gado"));
        // Soto at 6.7 km is nearer than Rendang at 7.4 km, yet it stays last.
        assertEquals("[Gado-gado | 1.9 km | 4/4 left, Rendang | 7.4 km | 4/4 left, Soto | 6.7 km | 0/1 left]", rows(events).toString());

        // Next to Citra's: hers is nearest, yet sold out, so still last.
        shadowOf(systemLocation()).simulateLocation(location(-6.1352, 106.8133));
        // Waits until the third row shows less than a kilometre, in either form.
        waitUntil(() -> rows(events).get(2).contains("0.0 km") || rows(events).get(2).contains(" m |"));
        // Under a kilometre the distance shows in metres: here "0 m".
        assertEquals("[Gado-gado | 6.7 km | 4/4 left, Rendang | 13.9 km | 4/4 left, Soto | 0 m | 0/1 left]", rows(events).toString());
    }

    /** Availability: a start today or tomorrow is available, a later one is not. */
    @Test
    public void availabilityWindow() {
        BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        Store.Meal tomorrow = BackendServer.placeMeal(budi, "Gado-gado", "event", 4, 35000);
        Store.Meal later = BackendServer.placeMeal(citra, "Soto", "event", 4, 25000);
        synchronized (BackendServer.store()) {
            // 24 × 3,600,000 ms = 86,400,000 ms, which is one day, so Gado-gado starts tomorrow.
            tomorrow.startAt += 24 * 3600_000L;
            tomorrow.endAt += 24 * 3600_000L;
            // Two days on, Soto falls outside the window.
            later.startAt += 2 * 24 * 3600_000L;
            later.endAt += 2 * 24 * 3600_000L;
        }
        deviceAt(HOME_LAT, HOME_LNG);
        MainActivity main = openMain();
        MainEventsFragmentFragment events = tab(main, MainEventsFragmentFragment.class);
        waitUntil(() -> rows(events).size() == 3);
        String[] expected = {app.getString(R.string.available), app.getString(R.string.available), app.getString(R.string.not_available_short)};
        String[] titles = {"Rendang", "Gado-gado", "Soto"};
        for (int i = 0; i < 3; i++) {
            // Each tap on the same list opens a new Meal page.
            tap(events, titles[i]);
            Meal meal = open(Meal.class, next());
            assertEquals(titles[i], expected[i], text(meal, R.id.tv_meal_time));
            // The details block shows only for the first two, the available meals.
            assertEquals(titles[i], i < 2, shown(meal, R.id.meal_details));
        }
    }

    /** The countdown: from the deadline (BookingRequest) or the seconds left (MyBookings), down to 00:00. */
    @Test
    public void countdown() throws InterruptedException {
        // A deadline 90 s from now, which the screen counts down from.
        RequestSent fromDeadline = open(RequestSent.class, new Intent(app, RequestSent.class).putExtra("orderId", "1")
                .putExtra("cookWillRespondUntil", Store.format(System.currentTimeMillis() + 90_000)).putExtra("counterMinutes", 15));
        int first = secondsShown(fromDeadline);
        // Read a moment after opening, so the value lies between 81 and 90 seconds.
        assertTrue(first + " s", first <= 90 && first > 80);
        // With no deadline, counterMinutes sets the start: 2 × 60 = 120 s.
        RequestSent fromMinutes = open(RequestSent.class, new Intent(app, RequestSent.class).putExtra("orderId", "2")
                .putExtra("counterMinutes", 2));
        assertTrue(secondsShown(fromMinutes) <= 120 && secondsShown(fromMinutes) > 110);
        // Opened as if from My bookings, the 1 s left overrides a deadline 600 s away, so the
        // screen shows 00:01.
        RequestSent fromSeconds = open(RequestSent.class, new Intent(app, RequestSent.class).putExtra("orderId", "3")
                .putExtra("cookCanRespondInSeconds", 1).putExtra("fromBookings", true)
                .putExtra("cookWillRespondUntil", Store.format(System.currentTimeMillis() + 600_000)));
        assertEquals(app.getString(R.string.request_sent_waiting) + " 00:01", text(fromSeconds, R.id.tv_request_sent_time));
        // A deadline one minute past shows 00:00, not a negative time.
        RequestSent past = open(RequestSent.class, new Intent(app, RequestSent.class).putExtra("orderId", "4")
                .putExtra("cookWillRespondUntil", Store.format(System.currentTimeMillis() - 60_000)));
        assertEquals(0, secondsShown(past));

        // A second later on the clock and on the screen's ticker: one down, and the last at 00:00.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(secondsShown(fromDeadline) < first);
        // Starting from one second, the ticker reaches zero and stops there.
        assertEquals(0, secondsShown(fromSeconds));
        // Closing goes back to My bookings when opened from there, else home.
        fromSeconds.findViewById(R.id.btn_request_sent_close).performClick();
        assertTrue(fromSeconds.isFinishing());
        // Otherwise, close starts MainActivity.
        fromMinutes.findViewById(R.id.btn_request_sent_close).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    /** The MM:SS the waiting screen shows, in seconds. */
    static int secondsShown(RequestSent screen) {
        // Drops everything up to the last space and splits on the colon: "… 14:32" gives 14 × 60 +
        // 32 = 872.
        String[] mmss = text(screen, R.id.tv_request_sent_time).replaceAll(".* ", "").split(":");
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    /** The answer keys: of orderRequest in BookingRequest, and of the cook's pushes in RequestSent. */
    @Test
    public void answerKeys() throws IOException {
        Store.Meal rendang = BackendServer.placeMeal(ana, "Rendang", "event", 4, 50000);
        Store.Meal gado = BackendServer.placeMeal(budi, "Gado-gado", "event", 4, 35000);
        Store.Meal sate = BackendServer.placeMeal(citra, "Sate", "event", 4, 30000);
        Store.Meal soto = BackendServer.placeMeal(citra, "Soto", "market", 4, 25000);

        // Market: paid at once, then the dialog leads to My bookings.
        BookingRequest market = open(BookingRequest.class, bookingIntent(soto));
        assertEquals(app.getString(R.string.book_and_pay), text(market, R.id.tv_booking_request_button));
        market.findViewById(R.id.btn_booking_request_send).performClick();
        // Accepted payment shows a popup, and its OK button leads to My bookings.
        waitUntil(() -> app.getString(R.string.order_payment_accepted).equals(popupText()));
        popup().getOkButton().performClick();
        assertEquals(MyBookings.class.getName(), next().getComponent().getClassName());
        // A refused request shows the server's message and stays.
        BookingRequest twice = open(BookingRequest.class, bookingIntent(soto));
        twice.findViewById(R.id.btn_booking_request_send).performClick();
        waitUntil(() -> "You have already booked this meal.".equals(popupText()));
        // The refused screen stays open.
        assertFalse(twice.isFinishing());

        // The cook's answers, each for its own order: rejected, timed out, payment failed.
        String declined = order(guest, rendang), late = order(guest, gado), unpaid = order(guest, sate);
        // Three pending orders, each with its own waiting screen.
        RequestSent r1 = waiting(declined), r2 = waiting(late), r3 = waiting(unpaid);
        // An answer for another order is not this screen's and stays for its own.
        EventBus.getDefault().postSticky(new CookAcceptedEvent("999", "Someone else's"));
        assertFalse(r1.isFinishing());
        // A screen that ignores the event leaves it in place, still sticky for the order it names.
        assertNotNull(EventBus.getDefault().getStickyEvent(CookAcceptedEvent.class));

        answer(ana, declined, Store.ORDER_DECLINED);
        pushLatest(guest);
        // A declined request opens NotificationMessageDetails with notAccepted set.
        Intent notAccepted = next();
        assertEquals(NotificationMessageDetails.class.getName(), notAccepted.getComponent().getClassName());
        assertTrue(notAccepted.getBooleanExtra("notAccepted", false));
        assertTrue(r1.isFinishing());

        // Moving the backend's clock 16 minutes, past the 15-minute window, makes it issue
        // time_out notes.
        BackendServer.passMinutes(16);
        Store.Note timeOut = null;
        // Picks the guest's time_out note for the late order; if several match, the last one wins.
        for (Store.Note n : BackendServer.notifications(guest)) if (n.key.equals("time_out") && n.itemId.equals(late)) timeOut = n;
        // Pushed by hand with the note's key, item and message.
        push(timeOut.key, timeOut.itemId, timeOut.message);
        assertTrue(next().getBooleanExtra("timeOut", false));
        assertTrue(r2.isFinishing());

        // A payment-failure push, whose message is passed on unchanged.
        push("payment_failed", unpaid, "Your card was declined.");
        Intent failed = next();
        assertTrue(failed.getBooleanExtra("paymentFailed", false));
        assertEquals("Your card was declined.", failed.getStringExtra("message"));
        assertTrue(r3.isFinishing());
    }

    /** The extras Meal gives BookingRequest. */
    Intent bookingIntent(Store.Meal m) {
        // The start time is formatted the same way the store formats its times.
        return new Intent(app, BookingRequest.class).putExtra("mealId", m.id).putExtra("mealName", m.title)
                .putExtra("mealType", m.type).putExtra("mealStartDateTime", Store.format(m.startAt))
                .putExtra("mealPortions", m.servings).putExtra("mealPrice", m.price);
    }

    /** RequestSent as MyBookings opens it for a pending order. */
    RequestSent waiting(String orderId) {
        // 900 s is the 15-minute window expressed in seconds.
        return open(RequestSent.class, new Intent(app, RequestSent.class).putExtra("orderId", orderId)
                .putExtra("cookCanRespondInSeconds", 900).putExtra("fromBookings", true));
    }
}
