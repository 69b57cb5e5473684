// Replacement for the app's backend (stand-in, not the real server): the routes of APIManagerV2
// (base /api/v2): bare meal and booking objects, the cook's history and active-meal requests,
// reviews, the Facebook circle, and the Google geocoding route of getMapService() (under /maps),
// answered from data/places.json, nearest first.
package id.koki.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static id.koki.stubserver.Views.obj;

public class V2Routes {

    private static final String BASE = "/api/v2";
    private final Store s;
    private final Router r;
    private final Views v;

    V2Routes(Store store, Router router) {
        this.s = store;
        this.r = router;
        this.v = new Views(store);
    }

    void register() {
        r.auth("GET", BASE + "/cook/active-meal/requests", this::requests);
        r.auth("GET", BASE + "/cook/active-meal/requests/{guest_user_id}", this::getSingleRequest);
        r.auth("GET", BASE + "/cook/{user_id}/meals", this::cookHistory);
        r.auth("GET", BASE + "/cook/{cook_id}/reviews", this::getCookReviews);
        r.auth("GET", BASE + "/cook/{cook_id}/mutual-friends", this::getMutualFriends);
        r.auth("GET", BASE + "/cook/{cook_id}/mutual-interests", this::getMutualInterests);
        r.auth("GET", BASE + "/meal/{meal_id}", this::singleMeal);
        r.auth("GET", BASE + "/bookings", this::getMyBookings);
        r.auth("GET", BASE + "/booking/{booking_id}", this::getSingleBooking);
        r.auth("GET", BASE + "/user/facebook-cooks", this::userFacebookCooks);
        r.open("GET", "/maps/api/geocode/json", this::getFullAddress);
    }

    private Store.User cook(Call c) {
        Store.User u = s.users.get(c.get("cook_id"));
        if (u == null || !u.cook) throw ApiError.notFound("cook");
        return u;
    }

    /** The cook's placed meals, newest first (not the test meal of the application). */
    private Object cookHistory(Call c) {
        Store.User cook = s.users.get(c.get("user_id"));
        if (cook == null) throw ApiError.notFound("user");
        List<Object> list = new ArrayList<>();
        for (Store.Meal m : s.meals.values()) {
            if (m.cookId.equals(cook.id) && !m.verification) list.add(0, v.meal(m, c.user));
        }
        return list;
    }

    private Object singleMeal(Call c) {
        Store.Meal m = s.meals.get(c.get("meal_id"));
        if (m == null || m.verification) throw ApiError.notFound("meal");
        return v.mealDetails(m, c.user);
    }

    private Object getMyBookings(Call c) {
        List<Object> list = new ArrayList<>();
        for (Store.Order o : s.orders.values()) {
            if (o.userId.equals(c.user.id)) list.add(0, v.booking(o, c.user));
        }
        return list;
    }

    private Object getSingleBooking(Call c) {
        return v.booking(V1Routes.ownOrder(s, c, c.get("booking_id")), c.user);
    }

    private Store.Meal activeMeal(Call c) {
        Store.Meal m = s.activeMealOf(c.user.id);
        if (m == null) throw new ApiError(404, "no_active_meal", "You have no active meal.");
        return m;
    }

    /** The cook's active meal with its open requests and its accepted guests. */
    private Object requests(Call c) {
        Store.Meal m = activeMeal(c);
        List<Object> requests = new ArrayList<>(), guests = new ArrayList<>();
        for (Store.Order o : s.ordersOfMeal(m.id)) {
            if (Store.ORDER_PENDING.equals(o.status)) requests.add(v.guestV2(o, c.user, false));
            if (Store.isAccepted(o)) guests.add(v.guestV2(o, c.user, false));
        }
        Map<String, Object> meal = v.meal(m, c.user);
        return obj("id", m.id, "type", m.type, "is_guests_rated", m.guestsRated ? 1 : 0,
                "meal_start_in_seconds", meal.get("meal_start_in_seconds"),
                "number_of_servings", m.servings, "available_number_of_servings", s.availablePortions(m),
                "requests", requests, "guests", guests, "meal", meal);
    }

    /** One guest's request (or booking) on the active meal, with their details. */
    private Object getSingleRequest(Call c) {
        Store.Meal m = activeMeal(c);
        Store.Order found = null;
        for (Store.Order o : s.ordersOfMeal(m.id)) {
            if (o.userId.equals(c.get("guest_user_id")) && (Store.ORDER_PENDING.equals(o.status) || Store.isAccepted(o))) found = o;
        }
        if (found == null) throw ApiError.notFound("request");
        return v.guestV2(found, c.user, true);
    }

    private Object getCookReviews(Call c) {
        List<Object> list = new ArrayList<>();
        for (Store.Review rv : s.reviewsOf(cook(c).id, "cook")) list.add(v.review(rv));
        return list;
    }

    private Object getMutualFriends(Call c) {
        List<Object> list = new ArrayList<>();
        for (Store.User f : v.mutualFriends(c.user, cook(c))) list.add(v.user(f, c.user, false));
        return list;
    }

    private Object getMutualInterests(Call c) {
        return v.interestItems(c.user, cook(c));
    }

    /** The cooks among the user's Facebook circle. */
    private Object userFacebookCooks(Call c) {
        List<Object> list = new ArrayList<>();
        if (c.user.fbToken == null) return list;
        for (Store.User u : s.users.values()) {
            if (u.cook && u.fbToken != null && u != c.user) list.add(v.user(u, c.user, false));
        }
        return list;
    }

    /** Google's reverse geocoding: latlng=lat,lng and a key; results nearest first. */
    private Object getFullAddress(Call c) {
        List<Object> results = new ArrayList<>();
        String key = c.get("key"), latlng = c.get("latlng");
        // Any key that is not blank is accepted here, whereas Google's geocoding service checks
        // the key itself and answers REQUEST_DENIED, with no results, for a key it does not
        // recognise.
        if (key == null || key.trim().isEmpty()) {
            return obj("results", results, "status", "REQUEST_DENIED", "error_message", "You must use an API key.");
        }
        double lat, lng;
        try {
            String[] parts = latlng.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return obj("results", results, "status", "INVALID_REQUEST", "error_message", "Invalid request. Invalid 'latlng' parameter.");
        }
        for (JsonObject place : Places.nearest(lat, lng)) results.add(place);
        return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }
}
