// Replacement for the app's backend (stand-in, not the real server): turns the state into the
// JSON shapes the app's Gson models read (UserResponse, UserResponseV2, MealListItem,
// MyBookingsListItem, RequestsItem(V2), CookReviewsListItem, Notification), always as seen by
// the signed-in user (follows, mutual friends, promo price, contact details of booked cooks).
package id.koki.stubserver;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Views {

    private final Store s;

    Views(Store store) {
        this.s = store;
    }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static String fileUrl(Store.Photo p) {
        return "http://127.0.0.1:" + BackendServer.restPort() + "/files/" + p.id;
    }

    /** No photos give an empty list. */
    static List<Object> photos(List<Store.Photo> list, boolean withShare) {
        List<Object> out = new ArrayList<>();
        for (Store.Photo p : list) {
            Map<String, Object> m = obj("id", p.id, "small", fileUrl(p), "original", fileUrl(p));
            if (withShare) m.put("social_share", fileUrl(p));
            out.add(m);
        }
        return out;
    }

    // ---- users ----

    /** The signed-in user's own data (userFetchData). */
    Map<String, Object> self(Store.User u) {
        Map<String, Object> m = user(u, u, true);
        m.put("email", u.email);
        m.put("is_cook_request_sent", u.cookRequestSent ? 1 : 0);
        m.put("num_of_followed_cooks", u.followedCookIds.size());
        m.put("delivery_address", u.deliveryAddress);
        m.put("delivery_city", u.deliveryCity);
        m.put("delivery_phone", u.deliveryPhone);
        m.put("delivery_address_note", u.deliveryAddressNote);
        return m;
    }

    /** A user as UserResponse; address and phone only when withContact. */
    Map<String, Object> user(Store.User u, Store.User viewer, boolean withContact) {
        int[] thumbs = s.thumbs(u.id);
        Map<String, Object> m = obj(
                "id", u.id,
                "first_name", u.firstName,
                "last_name", u.lastName,
                "name", fullName(u),
                "fb_uid", u.fbUid,
                "type", u.staff ? "staff" : u.cook ? "cook" : "user",
                "is_cook", u.cook ? 1 : 0,
                "is_followed", viewer != null && viewer.followedCookIds.contains(u.id) ? 1 : 0,
                "number_of_mutual_friends", mutualFriendsCount(viewer, u),
                "number_of_mutual_interests", mutualInterests(viewer, u).size(),
                "number_of_reviews", s.reviewsOf(u.id, "cook").size(),
                "average_cook_rate", s.averageRate(u.id, "cook", null),
                "latitude", u.latitude,
                "longitude", u.longitude,
                "city", u.city,
                "cook_description", u.cookDescription,
                "profile_photos", photos(u.profilePhotos, false),
                "photo", u.profilePhotos.isEmpty() ? null : fileUrl(u.profilePhotos.get(0)),
                "profile_gallery", photos(u.gallery, false),
                "thumbs_rate", obj("thumbs_up", thumbs[0], "thumbs_down", thumbs[1]));
        if (withContact) {
            m.put("address", u.address);
            m.put("address_note", u.addressNote);
            m.put("phone", u.phone);
        }
        if (viewer != null && viewer != u) {
            List<Object> friends = new ArrayList<>();
            for (Store.User f : mutualFriends(viewer, u)) friends.add(user(f, null, false));
            List<Object> likes = new ArrayList<>();
            for (String name : mutualInterests(viewer, u)) likes.add(obj("name", name));
            m.put("mutual_facebook_friends", friends);
            m.put("mutual_interests", obj("mutual_likes", likes, "mutual_groups", new ArrayList<>()));
        }
        return m;
    }

    /** A guest as UserResponseV2 (inside RequestsItemV2): flat thumbs, list of interests. */
    Map<String, Object> guestV2(Store.User u, Store.User viewer, boolean detailed) {
        int[] thumbs = s.thumbs(u.id);
        Map<String, Object> m = obj(
                "id", u.id,
                "first_name", u.firstName,
                "last_name", u.lastName,
                "name", fullName(u),
                "fb_uid", u.fbUid,
                "thumbs_up", thumbs[0],
                "thumbs_down", thumbs[1],
                "profile_photos", photos(u.profilePhotos, false),
                "photo", u.profilePhotos.isEmpty() ? null : fileUrl(u.profilePhotos.get(0)),
                "number_of_mutual_friends", mutualFriendsCount(viewer, u),
                "number_of_mutual_interests", mutualInterests(viewer, u).size());
        if (detailed) {
            m.put("delivery_address", u.deliveryAddress);
            m.put("delivery_city", u.deliveryCity);
            m.put("delivery_phone", u.deliveryPhone);
            List<Object> friends = new ArrayList<>();
            for (Store.User f : mutualFriends(viewer, u)) {
                friends.add(obj("id", f.id, "first_name", f.firstName, "last_name", f.lastName, "name", fullName(f),
                        "photo", f.profilePhotos.isEmpty() ? null : fileUrl(f.profilePhotos.get(0))));
            }
            m.put("mutual_facebook_friends", friends);
            m.put("mutual_interests", interestItems(viewer, u));
        }
        return m;
    }

    static String fullName(Store.User u) {
        return (u.firstName == null ? "" : u.firstName) + " " + (u.lastName == null ? "" : u.lastName);
    }

    // ---- Facebook circle and interests ----

    /** The Facebook stand-in has no friend graph: everyone who connected with Facebook here is
     *  in one circle, so two Facebook users share all the other Facebook users as friends. */
    List<Store.User> mutualFriends(Store.User a, Store.User b) {
        List<Store.User> list = new ArrayList<>();
        if (a == null || b == null || a.fbToken == null || b.fbToken == null) return list;
        for (Store.User u : s.users.values()) {
            if (u.fbToken != null && u != a && u != b) list.add(u);
        }
        return list;
    }

    int mutualFriendsCount(Store.User a, Store.User b) {
        if (a == null || b == null || a.fbToken == null || b.fbToken == null) return -1;
        return mutualFriends(a, b).size();
    }

    /** A user's interests are the diets of the meals they cooked or were accepted to. */
    Set<String> interests(Store.User u) {
        Set<String> ids = new LinkedHashSet<>();
        for (Store.Meal m : s.meals.values()) {
            if (m.cookId.equals(u.id) && !m.verification) ids.addAll(m.dietIds);
        }
        for (Store.Order o : s.orders.values()) {
            if (o.userId.equals(u.id) && Store.isAccepted(o)) ids.addAll(s.meals.get(o.mealId).dietIds);
        }
        return ids;
    }

    List<String> mutualInterests(Store.User a, Store.User b) {
        List<String> names = new ArrayList<>();
        if (a == null || b == null || a == b) return names;
        Set<String> common = interests(a);
        common.retainAll(interests(b));
        for (String id : common) names.add(dietName(id));
        return names;
    }

    List<Object> interestItems(Store.User a, Store.User b) {
        List<Object> list = new ArrayList<>();
        for (String name : mutualInterests(a, b)) list.add(obj("name", name));
        return list;
    }

    // ---- diets and promo codes (data files) ----

    static String dietName(String id) {
        for (JsonElement d : Data.json("diets.json").getAsJsonArray()) {
            if (d.getAsJsonObject().get("id").getAsString().equals(id)) return d.getAsJsonObject().get("name").getAsString();
        }
        return null;
    }

    static com.google.gson.JsonObject promoCode(String code) {
        if (code == null) return null;
        for (JsonElement p : Data.json("promo-codes.json").getAsJsonArray()) {
            if (p.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code.trim())) return p.getAsJsonObject();
        }
        return null;
    }

    /** The meal price this user pays: less the discount of their active promo code. */
    double priceFor(Store.Meal m, Store.User viewer) {
        com.google.gson.JsonObject promo = viewer == null || viewer.id.equals(m.cookId) ? null : promoCode(viewer.activePromoCode);
        if (promo == null) return m.price;
        return Math.round(m.price * (1 - promo.get("discount").getAsDouble()) * 100) / 100.0;
    }

    // ---- meals ----

    private static int secondsUntil(long at, long now) {
        return (int) Math.max(0, (at - now) / 1000);
    }

    /** A meal as MealListItem, with its cook embedded. */
    Map<String, Object> meal(Store.Meal m, Store.User viewer) {
        long now = s.now();
        Store.User cook = s.users.get(m.cookId);
        List<Object> diets = new ArrayList<>();
        for (String id : m.dietIds) diets.add(obj("id", id, "name", dietName(id)));
        boolean contact = viewer != null && (viewer.id.equals(cook.id) || viewer.staff || hasAcceptedOrder(viewer, cook));
        return obj(
                "id", m.id,
                "title", m.title,
                "type", m.type,
                "meal_description", m.description,
                "meal_start_at", Store.format(m.startAt),
                "meal_end_at", Store.format(m.endAt),
                "available_to_request_until", Store.format(m.endAt),
                "meal_start_in_seconds", secondsUntil(m.startAt, now),
                "meal_end_in_seconds", secondsUntil(m.endAt, now),
                "available_to_request_until_in_seconds", secondsUntil(m.endAt, now),
                "number_of_servings", m.servings,
                "available_number_of_servings", s.availablePortions(m),
                "number_of_sold_portions", s.soldPortions(m),
                "meal_price", priceFor(m, viewer),
                "gallery_photos", photos(m.photos, true),
                "diets", diets,
                "is_active", s.isActive(m) ? 1 : 0,
                "is_guests_rated", m.guestsRated ? 1 : 0,
                "average_meal_rate", s.averageRate(null, "cook", m.id),
                "average_cook_rate", s.averageRate(cook.id, "cook", null),
                "cook", user(cook, viewer, contact));
    }

    /** A single meal: the list shape plus the cook's latest reviews and the meal's reviews. */
    Map<String, Object> mealDetails(Store.Meal m, Store.User viewer) {
        Map<String, Object> out = meal(m, viewer);
        List<Object> cookReviews = new ArrayList<>();
        List<Object> mealReviews = new ArrayList<>();
        for (Store.Review r : s.reviewsOf(m.cookId, "cook")) {
            cookReviews.add(review(r));
            if (m.id.equals(r.mealId)) mealReviews.add(review(r));
        }
        out.put("cookReviews", cookReviews);
        out.put("mealReviews", mealReviews);
        return out;
    }

    boolean hasAcceptedOrder(Store.User guest, Store.User cook) {
        for (Store.Order o : s.orders.values()) {
            if (o.userId.equals(guest.id) && Store.isAccepted(o) && s.meals.get(o.mealId).cookId.equals(cook.id)) return true;
        }
        return false;
    }

    // ---- orders ----

    /** An order as RequestsItem / MyBookingsListItem fields. */
    Map<String, Object> order(Store.Order o) {
        long now = s.now();
        return obj(
                "id", o.id,
                "meal_id", o.mealId,
                "user_id", o.userId,
                "status", o.status,
                "order_requested_at", Store.format(o.requestedAt),
                "cook_can_respond_until", Store.format(o.respondUntil),
                "cook_can_respond_in_seconds", Store.ORDER_PENDING.equals(o.status) ? secondsUntil(o.respondUntil, now) : 0,
                "cook_responded_at", o.respondedAt == 0 ? null : Store.format(o.respondedAt),
                "number_of_portions", o.portions,
                "total_amount", o.totalAmount,
                "promo_code_id", o.promoCode,
                "is_cook_rated", o.cookRated ? 1 : 0,
                "is_push_sent", 0);
    }

    /** A booking as the guest sees it (MyBookingsListItem), with the meal and its cook. */
    Map<String, Object> booking(Store.Order o, Store.User viewer) {
        Map<String, Object> m = order(o);
        m.put("meal", meal(s.meals.get(o.mealId), viewer));
        m.put("user", user(s.users.get(o.userId), viewer, false));
        return m;
    }

    /** A request or guest of a meal as the cook sees it (RequestsItem, user as UserResponse). */
    Map<String, Object> guest(Store.Order o, Store.User viewer) {
        Map<String, Object> m = order(o);
        m.put("user", user(s.users.get(o.userId), viewer, false));
        return m;
    }

    /** RequestsItemV2: the user as UserResponseV2. */
    Map<String, Object> guestV2(Store.Order o, Store.User viewer, boolean detailed) {
        Map<String, Object> m = order(o);
        m.put("user", guestV2(s.users.get(o.userId), viewer, detailed));
        return m;
    }

    // ---- reviews, notifications ----

    Map<String, Object> review(Store.Review r) {
        Store.Meal meal = r.mealId == null ? null : s.meals.get(r.mealId);
        return obj(
                "id", r.id,
                "user_id", r.userId,
                "meal_id", r.mealId,
                "reviewer_id", r.reviewerId,
                "rate", r.rate,
                "feedback_message", r.feedback,
                "rate_type", r.type,
                "created_at", Store.format(r.createdAt),
                "reviewer", user(s.users.get(r.reviewerId), null, false),
                "cook", "cook".equals(r.type) ? user(s.users.get(r.userId), null, false) : null,
                "meal", meal == null ? null : obj("id", meal.id, "title", meal.title, "type", meal.type));
    }

    Map<String, Object> note(Store.Note n) {
        Store.User from = n.fromUserId == null ? null : s.users.get(n.fromUserId);
        return obj(
                "id", n.id,
                "key", n.key,
                "item_id", n.itemId,
                "user_id", n.userId,
                "title", n.title,
                "message", n.message,
                "description", n.message,
                "is_read", n.read ? 1 : 0,
                "updated_at", Store.format(n.createdAt),
                "user", from == null ? null : user(from, null, false));
    }
}
