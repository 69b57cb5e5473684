// Replacement for the app's backend (stand-in, not the real server): the routes of APIManager
// (base /api/v1): accounts and tokens, profile and photos, texts and settings from the data
// files, promo codes, orders and their answers, meals' end, reviews, reports, follows, payout
// data, cook applications and their staff review, notifications.
package id.koki.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static id.koki.stubserver.Views.obj;

public class V1Routes {

    private static final String BASE = "/api/v1";
    private final Store s;
    private final Router r;
    private final Views v;

    V1Routes(Store store, Router router) {
        this.s = store;
        this.r = router;
        this.v = new Views(store);
    }

    void register() {
        r.open("POST", BASE + "/user/facebook-connect", this::facebookConnect);
        r.open("POST", BASE + "/user/register", this::userRegister);
        r.open("POST", BASE + "/user/login", this::userLogin);
        r.open("POST", BASE + "/user/forgot-password", this::userForgotPassword);
        r.auth("POST", BASE + "/user/push-token", this::savePushToken);
        r.auth("DELETE", BASE + "/user/push-token", this::deletePushToken);
        r.auth("POST", BASE + "/user/password", this::changePassword);
        r.auth("GET", BASE + "/user", this::userFetchData);
        r.auth("POST", BASE + "/user", this::userEditData);
        r.auth("POST", BASE + "/user/profile-pictures/order", c -> orderPictures(c, c.user.profilePhotos));
        r.auth("POST", BASE + "/user/gallery-pictures/order", c -> orderPictures(c, c.user.gallery));
        r.auth("POST", BASE + "/user/profile-pictures", c -> addPictures(c, c.user.profilePhotos, 3));
        r.auth("POST", BASE + "/user/gallery-pictures", c -> addPictures(c, c.user.gallery, 5));
        r.auth("DELETE", BASE + "/user/profile-pictures/{photo_id}", c -> deletePicture(c, c.user.profilePhotos, true));
        r.auth("DELETE", BASE + "/user/gallery-pictures/{photo_id}", c -> deletePicture(c, c.user.gallery, false));
        r.auth("GET", BASE + "/cooking-tips", c -> obj("cookingTips", Data.json("cooking-tips.json")));
        r.open("GET", BASE + "/terms", c -> obj("terms", Data.text("terms.html")));
        r.open("GET", BASE + "/privacy-policy", c -> obj("privacyPolicy", Data.text("privacy.html")));
        r.auth("GET", BASE + "/help", c -> obj("help", Data.json("help.json")));
        r.auth("GET", BASE + "/rules", c -> obj("appetitRules", Data.json("rules.json")));
        r.auth("GET", BASE + "/settings", c -> Data.json("settings.json"));
        r.auth("GET", BASE + "/diets", c -> obj("dietList", Data.json("diets.json")));
        r.auth("GET", BASE + "/notifications", this::getNotifications);
        r.auth("GET", BASE + "/promo-code/active", this::activePromoCode);
        r.auth("POST", BASE + "/promo-code", this::checkPromoCode);
        r.auth("POST", BASE + "/order", this::orderRequest);
        r.auth("POST", BASE + "/order/{order_id}/status", this::orderStatus);
        r.auth("POST", BASE + "/order/{order_id}/cook-review", this::createCookReview);
        r.auth("GET", BASE + "/booking/{order_id}", this::userSingleBooking);
        r.auth("GET", BASE + "/meal/{meal_id}", this::singleMeal);
        r.auth("POST", BASE + "/meal/{meal_id}/guest-reviews", this::createGuestReview);
        r.auth("GET", BASE + "/meal/{meal_id}/share-text", this::getFacebookShareText);
        r.auth("POST", BASE + "/meal/{meal_id}/share", this::shareMeal);
        r.auth("POST", BASE + "/meal/end", this::mealEnd);
        r.auth("POST", BASE + "/meal/remove-portion", this::removePortion);
        r.auth("POST", BASE + "/report", this::createReport);
        r.auth("POST", BASE + "/cook/check-address", this::checkAddress);
        r.auth("POST", BASE + "/cook/details", this::updateCookData);
        r.auth("POST", BASE + "/cook/verification", this::sendVerification);
        r.auth("DELETE", BASE + "/cook/verification", this::cancelVerification);
        r.auth("POST", BASE + "/cook/follow", this::followCook);
        r.auth("DELETE", BASE + "/cook/{cook_id}/follow", this::unfollowCook);
        r.auth("GET", BASE + "/cook/{cook_id}/reviews", this::userCookReviews);
        r.auth("GET", BASE + "/payout-details", this::getPaymentData);
        r.auth("POST", BASE + "/payout-details", c -> savePaymentData(c, false));
        r.auth("POST", BASE + "/payout-details/update", c -> savePaymentData(c, true));
        r.auth("GET", BASE + "/cook-requests", this::cookRequests);
        r.auth("POST", BASE + "/cook-requests/{user_id}/takeover", this::takeoverCookRequest);
        r.auth("POST", BASE + "/cook-requests/{user_id}/complete", this::completeCookRequest);
    }

    private static Map<String, Object> keyMessage(String key, String message) {
        return obj("key", key, "message", message);
    }

    // ---- accounts ----

    /** The Facebook stand-in's token is the account key: a new token makes a new user. */
    private Object facebookConnect(Call c) {
        String fbToken = c.required("fb_access_token");
        Store.User u = s.userByFbToken(fbToken);
        boolean created = u == null;
        if (created) {
            u = s.addUser("Facebook", "User", null, null);
            u.lastName = "User " + u.id;
            u.fbToken = fbToken;
            u.fbUid = "fb" + u.id;
        }
        return obj("key", created ? "user_registered" : "user_logged_in",
                "message", created ? "Welcome!" : "Welcome back!",
                "id", u.id, "connectMethod", "facebook",
                "isStaff", u.staff ? "1" : "0", "accessToken", u.token);
    }

    private Object userRegister(Call c) {
        String first = c.required("first_name"), last = c.required("last_name");
        String email = c.required("email"), password = c.required("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.validation("email", "The email must be a valid email address.");
        if (password.length() < 6) throw ApiError.validation("password", "The password must be at least 6 characters.");
        if (s.userByEmail(email) != null) {
            ApiError taken = ApiError.validation("email", "The email has already been taken.");
            throw new ApiError(422, "email_taken", taken.getMessage(), taken.validationErrors);
        }
        List<Call.FilePart> photos = c.files;
        if (photos.isEmpty()) throw ApiError.validation("photo", "Please add a profile picture.");
        Store.User u = s.addUser(first, last, email, password);
        u.profilePhotos.add(s.addPhoto(photos.get(0).bytes, photos.get(0).contentType));
        return obj("key", "user_registered", "message", "Welcome, " + first + "!",
                "userID", u.id, "accessToken", u.token, "isStaff", u.staff ? "1" : "0", "user", v.self(u));
    }

    private Object userLogin(Call c) {
        String email = c.required("email"), password = c.required("password");
        Store.User u = s.userByEmail(email);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new ApiError(422, "wrong_credentials", "Wrong email or password.");
        }
        return obj("key", "user_logged_in", "message", "Welcome back, " + u.firstName + "!",
                "accessToken", u.token, "isStaff", u.staff ? "1" : "0", "id", u.id);
    }

    private Object userForgotPassword(Call c) {
        String email = c.required("email");
        Store.User u = s.userByEmail(email);
        if (u == null) throw new ApiError(404, "email_not_found", "There is no account with the email " + email + ".");
        return keyMessage("password_reset_sent", "We sent instructions to reset your password to " + u.email + ".");
    }

    private Object savePushToken(Call c) {
        c.user.pushToken = c.required("push_token");
        return keyMessage("push_token_saved", "Notifications are on for this device.");
    }

    private Object deletePushToken(Call c) {
        c.user.pushToken = null;
        return keyMessage("push_token_deleted", "Notifications are off for this device.");
    }

    private Object changePassword(Call c) {
        String current = c.required("current_password");
        String next = c.required("new_password"), again = c.required("new_password_again");
        if (c.user.password == null || !c.user.password.equals(current)) {
            throw ApiError.validation("current_password", "The current password is wrong.");
        }
        if (next.length() < 6) throw ApiError.validation("new_password", "The new password must be at least 6 characters.");
        if (!next.equals(again)) throw ApiError.validation("new_password_again", "The new passwords do not match.");
        c.user.password = next;
        return keyMessage("password_changed", "Your password was changed.");
    }

    // ---- profile ----

    private Object userFetchData(Call c) {
        return v.self(c.user);
    }

    private Object userEditData(Call c) {
        Store.User u = c.user;
        u.firstName = c.required("first_name");
        u.lastName = c.required("last_name");
        u.deliveryAddress = c.get("delivery_address");
        u.deliveryCity = c.get("delivery_city");
        u.deliveryPhone = c.get("delivery_phone");
        u.deliveryAddressNote = c.get("delivery_address_note");
        return keyMessage("user_updated", "Your profile was saved.");
    }

    private Object addPictures(Call c, List<Store.Photo> list, int max) {
        if (c.files.isEmpty()) throw ApiError.validation("photos", "Please choose a photo.");
        if (list.size() + c.files.size() > max) throw ApiError.validation("photos", "You can have at most " + max + " photos here.");
        for (Call.FilePart f : c.files) list.add(s.addPhoto(f.bytes, f.contentType));
        return keyMessage("photos_added", c.files.size() == 1 ? "Your photo was added." : "Your photos were added.");
    }

    private Object deletePicture(Call c, List<Store.Photo> list, boolean keepOne) {
        Store.Photo p = find(list, c.get("photo_id"));
        if (keepOne && list.size() == 1) throw new ApiError(422, "one_photo_required", "You need at least one profile photo.");
        list.remove(p);
        s.photos.remove(p.id);
        return keyMessage("photo_deleted", "Your photo was deleted.");
    }

    /** The body maps each photo id to its new position (0 first). */
    private Object orderPictures(Call c, List<Store.Photo> list) {
        List<Store.Photo> ordered = new ArrayList<>(list);
        final Map<Store.Photo, Integer> position = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : c.params.entrySet()) {
            Store.Photo p = find(list, e.getKey());
            try {
                position.put(p, Integer.parseInt(e.getValue().trim()));
            } catch (NumberFormatException ex) {
                throw ApiError.validation(e.getKey(), "The position must be a number.");
            }
        }
        ordered.sort((a, b) -> Integer.compare(position.getOrDefault(a, list.indexOf(a)), position.getOrDefault(b, list.indexOf(b))));
        list.clear();
        list.addAll(ordered);
        return keyMessage("photos_ordered", "The new order of your photos was saved.");
    }

    private static Store.Photo find(List<Store.Photo> list, String id) {
        for (Store.Photo p : list) {
            if (p.id.equals(id)) return p;
        }
        throw ApiError.notFound("photo");
    }

    // ---- notifications, promo codes ----

    /** Newest first; what is shown once counts as read from then on. */
    private Object getNotifications(Call c) {
        List<Object> list = new ArrayList<>();
        for (Store.Note n : s.notes) {
            if (n.userId.equals(c.user.id)) list.add(0, v.note(n));
        }
        for (Store.Note n : s.notes) {
            if (n.userId.equals(c.user.id)) n.read = true;
        }
        return obj("notificationList", list);
    }

    private static Map<String, Object> promo(JsonObject p) {
        return obj("code", p.get("code").getAsString(), "name", p.get("name").getAsString(),
                "discount", p.get("discount").getAsDouble(), "description", p.get("description").getAsString());
    }

    private Object activePromoCode(Call c) {
        JsonObject p = Views.promoCode(c.user.activePromoCode);
        return obj("promoCode", p == null ? null : promo(p));
    }

    private Object checkPromoCode(Call c) {
        String code = c.required("code");
        JsonObject p = Views.promoCode(code);
        if (p == null) throw ApiError.validation("code", "The promo code " + code + " does not exist.");
        String known = p.get("code").getAsString();
        if (c.user.usedPromoCodes.contains(known)) throw ApiError.validation("code", "You have already used the promo code " + known + ".");
        c.user.activePromoCode = known;
        return obj("key", "promo_code_applied", "message", "The promo code " + known + " will be used on your next booking.",
                "promoCode", promo(p));
    }

    // ---- orders ----

    private Store.Meal meal(Call c) {
        Store.Meal m = s.meals.get(c.get("meal_id"));
        if (m == null || m.verification) throw ApiError.notFound("meal");
        return m;
    }

    private Store.Meal ownMeal(Call c) {
        Store.Meal m = meal(c);
        if (!m.cookId.equals(c.user.id)) throw ApiError.forbidden("Only the cook of this meal can do that.");
        return m;
    }

    /** Event meals wait for the cook's answer; market portions are bought at once. */
    private Object orderRequest(Call c) {
        Store.Meal m = meal(c);
        int portions = c.requiredInt("number_of_portions");
        if (m.cookId.equals(c.user.id)) throw ApiError.forbidden("You cannot book your own meal.");
        if (!s.isActive(m)) throw new ApiError(409, "meal_not_available", "This meal is no longer available.");
        for (Store.Order o : s.ordersOfMeal(m.id)) {
            if (o.userId.equals(c.user.id) && (Store.isAccepted(o) || Store.ORDER_PENDING.equals(o.status))) {
                throw new ApiError(409, "already_requested", "You have already booked this meal.");
            }
        }
        int available = s.availablePortions(m);
        if (portions < 1) throw ApiError.validation("number_of_portions", "Please book at least one portion.");
        if (portions > available) {
            throw new ApiError(409, "sold_out", available == 0 ? "This meal is sold out." : "Only " + available + " portions are left.");
        }
        Store.Order o = new Store.Order();
        o.id = s.newId();
        o.mealId = m.id;
        o.userId = c.user.id;
        o.portions = portions;
        o.requestedAt = s.now();
        o.totalAmount = v.priceFor(m, c.user) * portions;
        if (c.user.activePromoCode != null) {
            o.promoCode = c.user.activePromoCode;
            c.user.usedPromoCodes.add(o.promoCode);
            c.user.activePromoCode = null;
        }
        s.orders.put(o.id, o);
        String guestName = c.user.firstName;
        if (m.type.equals("market")) {
            o.status = Store.ORDER_PAID;
            o.respondUntil = o.requestedAt;
            o.respondedAt = o.requestedAt;
            s.notify(m.cookId, "guests", m.id, null, guestName + " bought " + portions + " of " + m.title + ".", c.user.id);
            return obj("key", "cook_accepted_payment_successful", "message", "Your order of " + m.title + " is confirmed.",
                    "orderID", o.id);
        }
        int minutes = V3Routes.settings().get("timer_today").getAsInt();
        o.status = Store.ORDER_PENDING;
        o.respondUntil = o.requestedAt + minutes * 60_000L;
        s.notify(m.cookId, "profile", m.id, null, guestName + " wants to join " + m.title + ".", c.user.id);
        return obj("key", "please_wait_for_cook_approval",
                "message", "Your request was sent. " + s.users.get(m.cookId).firstName + " will answer within " + minutes + " minutes.",
                "orderID", o.id, "cookWillRespondUntil", Store.format(o.respondUntil), "counterMinutes", minutes);
    }

    /** The cook answers a pending request: cook_approved or cook_declined. */
    private Object orderStatus(Call c) {
        Store.Order o = s.orders.get(c.get("order_id"));
        if (o == null) throw ApiError.notFound("order");
        Store.Meal m = s.meals.get(o.mealId);
        if (!m.cookId.equals(c.user.id)) throw ApiError.forbidden("Only the cook of this meal can answer this request.");
        String status = c.required("status");
        if (Store.ORDER_TIME_OUT.equals(o.status)) throw new ApiError(409, "time_out", "The time to answer this request has passed.");
        if (!Store.ORDER_PENDING.equals(o.status)) throw new ApiError(409, "already_answered", "This request was already answered.");
        String guest = s.users.get(o.userId).firstName;
        if (status.equals(Store.ORDER_APPROVED)) {
            int portions = c.get("number_of_portions") == null ? o.portions : c.requiredInt("number_of_portions");
            if (portions < 1 || portions > o.portions) throw ApiError.validation("number_of_portions", "The guest asked for " + o.portions + " portions.");
            if (portions > s.availablePortions(m)) throw new ApiError(409, "sold_out", "Not enough portions are left for this request.");
            o.portions = portions;
            o.status = Store.ORDER_APPROVED;
            o.respondedAt = s.now();
            s.notify(o.userId, "cook_accept_order", o.id, null, c.user.firstName + " accepted your request for " + m.title + ".", c.user.id);
            return keyMessage("order_accepted", "You accepted " + guest + "'s request.");
        }
        if (status.equals(Store.ORDER_DECLINED)) {
            o.status = Store.ORDER_DECLINED;
            o.respondedAt = s.now();
            s.notify(o.userId, "cook_reject_order", o.id, null, c.user.firstName + " declined your request for " + m.title + ".", c.user.id);
            return keyMessage("order_declined", "You declined " + guest + "'s request.");
        }
        throw ApiError.validation("status", "The status must be cook_approved or cook_declined.");
    }

    private Object userSingleBooking(Call c) {
        return obj("myBooking", v.booking(ownOrder(s, c, c.get("order_id")), c.user));
    }

    /** An order the signed-in user made. */
    static Store.Order ownOrder(Store s, Call c, String id) {
        Store.Order o = s.orders.get(id);
        if (o == null || !o.userId.equals(c.user.id)) throw ApiError.notFound("booking");
        return o;
    }

    private Object createCookReview(Call c) {
        Store.Order o = ownOrder(s, c, c.get("order_id"));
        Store.Meal m = s.meals.get(o.mealId);
        if (!Store.isAccepted(o)) throw new ApiError(409, "not_a_guest", "You can only rate meals you were accepted to.");
        if (o.cookRated) throw new ApiError(409, "already_rated", "You have already rated this meal.");
        int rate = c.requiredInt("rate");
        if (rate < 1 || rate > 5) throw ApiError.validation("rate", "The rate must be between 1 and 5.");
        Store.Review rv = new Store.Review();
        rv.id = s.newId();
        rv.type = "cook";
        rv.reviewerId = c.user.id;
        rv.userId = m.cookId;
        rv.mealId = m.id;
        rv.orderId = o.id;
        rv.rate = rate;
        rv.feedback = c.get("feedback_message");
        rv.createdAt = s.now();
        s.reviews.add(rv);
        o.cookRated = true;
        s.notify(m.cookId, "new_review", m.id, null, c.user.firstName + " rated " + m.title + " with " + rate + " stars.", c.user.id);
        return keyMessage("review_created", "Thank you for rating " + s.users.get(m.cookId).firstName + ".");
    }

    // ---- meals ----

    /** V1 shape: the meal under "singleMeal"; its cook also gets the guests and requests. */
    private Object singleMeal(Call c) {
        Store.Meal m = meal(c);
        Map<String, Object> out = v.mealDetails(m, c.user);
        if (m.cookId.equals(c.user.id) || c.user.staff) {
            List<Object> guests = new ArrayList<>(), requests = new ArrayList<>();
            for (Store.Order o : s.ordersOfMeal(m.id)) {
                if (Store.isAccepted(o)) guests.add(v.guest(o, c.user));
                if (Store.ORDER_PENDING.equals(o.status)) requests.add(v.guest(o, c.user));
            }
            out.put("guests", guests);
            out.put("requests", requests);
        }
        return obj("singleMeal", out);
    }

    /** user_id[i], rate[i] and feedback_message[i] belong together; rates are thumbs. */
    private Object createGuestReview(Call c) {
        Store.Meal m = ownMeal(c);
        if (m.guestsRated) throw new ApiError(409, "already_rated", "You have already rated the guests of this meal.");
        List<String> ids = c.indexed("user_id");
        if (ids.isEmpty()) throw ApiError.validation("user_id", "Please rate at least one guest.");
        List<Store.Review> made = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            boolean guest = false;
            for (Store.Order o : s.ordersOfMeal(m.id)) {
                if (o.userId.equals(ids.get(i)) && Store.isAccepted(o)) guest = true;
            }
            if (!guest) throw ApiError.validation("user_id", "User " + ids.get(i) + " was not a guest of this meal.");
            Store.Review rv = new Store.Review();
            rv.id = s.newId();
            rv.type = "guest";
            rv.reviewerId = c.user.id;
            rv.userId = ids.get(i);
            rv.mealId = m.id;
            String rate = c.get("rate[" + i + "]");
            try {
                rv.rate = rate == null ? 0 : Integer.parseInt(rate.trim());
            } catch (NumberFormatException e) {
                throw ApiError.validation("rate", "The rate must be a number.");
            }
            rv.feedback = c.get("feedback_message[" + i + "]");
            rv.createdAt = s.now();
            made.add(rv);
        }
        s.reviews.addAll(made);
        m.guestsRated = true;
        for (Store.Review rv : made) {
            s.notify(rv.userId, "guest_review", m.id, null, c.user.firstName + " rated you as a guest of " + m.title + ".", c.user.id);
        }
        return keyMessage("reviews_created", "Thank you for rating your guests.");
    }

    private Object getFacebookShareText(Call c) {
        Store.Meal m = meal(c);
        String text = Data.text("share-text.txt").trim()
                .replace("{meal}", m.title).replace("{cook}", s.users.get(m.cookId).firstName);
        return obj("data", obj("message", text));
    }

    private Object shareMeal(Call c) {
        Store.Meal m = meal(c);
        Store.Share share = new Store.Share();
        share.userId = c.user.id;
        share.mealId = m.id;
        share.description = c.get("description");
        s.shares.add(share);
        return keyMessage("meal_shared", "You shared " + m.title + ".");
    }

    /** Before the start, or with no guests, the meal is canceled; after the start with guests it
     *  ends and the guests are asked to rate the cook. Open requests are declined either way. */
    private Object mealEnd(Call c) {
        Store.Meal m = ownMeal(c);
        if (!s.isActive(m)) throw new ApiError(409, "meal_not_active", "This meal has already ended.");
        boolean started = s.now() >= m.startAt;
        List<Store.Order> guests = new ArrayList<>();
        for (Store.Order o : s.ordersOfMeal(m.id)) {
            if (Store.isAccepted(o)) guests.add(o);
            if (Store.ORDER_PENDING.equals(o.status)) {
                o.status = Store.ORDER_DECLINED;
                o.respondedAt = s.now();
                s.notify(o.userId, "cook_reject_order", o.id, null, m.title + " is no longer available.", m.cookId);
            }
        }
        m.closed = true;
        if (started && !guests.isEmpty()) {
            for (Store.Order o : guests) {
                s.notify(o.userId, "cook_rating", o.id, null, "How was " + m.title + "? Rate " + c.user.firstName + ".", m.cookId);
            }
            s.notify(m.cookId, "guest_rating", m.id, null, "Rate your guests of " + m.title + ".", null);
            return keyMessage("meal_ended", "Your meal " + m.title + " has ended.");
        }
        for (Store.Order o : guests) {
            o.status = Store.ORDER_MEAL_CANCELED;
            s.notify(o.userId, "meal_canceled", o.id, null, c.user.firstName + " canceled " + m.title + ".", m.cookId);
        }
        return keyMessage("meal_canceled", "Your meal " + m.title + " was canceled.");
    }

    private Object removePortion(Call c) {
        Store.Meal m = ownMeal(c);
        if (!s.isActive(m)) throw new ApiError(409, "meal_not_active", "This meal has already ended.");
        if (s.availablePortions(m) < 1) throw new ApiError(409, "no_free_portion", "There is no free portion left to remove.");
        m.servings--;
        return obj("key", "portion_removed", "message", "One portion was removed.", "portions_left", s.availablePortions(m));
    }

    private Object createReport(Call c) {
        Store.Report rp = new Store.Report();
        rp.id = s.newId();
        rp.reporterId = c.user.id;
        rp.message = c.required("message");
        rp.cookId = c.get("cook_id");
        rp.mealId = c.get("meal_id");
        rp.orderId = c.get("order_id");
        rp.createdAt = s.now();
        s.reports.add(rp);
        return keyMessage("report_created", "Thank you, our team will look into it.");
    }

    // ---- cooks: follows, reviews, details, applications ----

    private Store.User cook(Call c) {
        Store.User u = s.users.get(c.get("cook_id"));
        if (u == null || !u.cook) throw ApiError.notFound("cook");
        return u;
    }

    private Object followCook(Call c) {
        Store.User cook = cook(c);
        if (cook == c.user) throw ApiError.forbidden("You cannot follow yourself.");
        if (c.user.followedCookIds.add(cook.id)) {
            s.notify(cook.id, "new_follower", c.user.id, null, c.user.firstName + " follows you now.", c.user.id);
        }
        return obj("followedCook", v.user(cook, c.user, false));
    }

    private Object unfollowCook(Call c) {
        Store.User cook = cook(c);
        c.user.followedCookIds.remove(cook.id);
        return keyMessage("cook_unfollowed", "You no longer follow " + cook.firstName + ".");
    }

    /** V1 shape: the reviews plus the average and the counts of good (3+) and poor ones. */
    private Object userCookReviews(Call c) {
        Store.User cook = cook(c);
        List<Object> list = new ArrayList<>();
        int plus = 0, minus = 0;
        for (Store.Review rv : s.reviewsOf(cook.id, "cook")) {
            list.add(v.review(rv));
            if (rv.rate >= 3) plus++; else minus++;
        }
        return obj("cookReviews", list, "cookAverageRate", String.format(java.util.Locale.US, "%.1f", s.averageRate(cook.id, "cook", null)),
                "plus", plus, "minus", minus);
    }

    /** Puts a cook at a place of places.json (address as the app builds it: street, number). */
    static void setCookAddress(Store.User u, JsonObject place) {
        u.address = Places.streetLine(place);
        u.city = Places.component(place, "locality");
        u.latitude = Places.lat(place);
        u.longitude = Places.lng(place);
    }

    private JsonObject place(Call c) {
        String address = c.required("address"), city = c.required("city");
        JsonObject place = Places.match(address, city);
        if (place == null) throw ApiError.validation("city", "We are not in " + city + " yet.");
        return place;
    }

    private Object checkAddress(Call c) {
        JsonObject place = place(c);
        return keyMessage("address_ok", "We are in " + Places.component(place, "locality") + ".");
    }

    private void saveCookDetails(Call c, JsonObject place) {
        Store.User u = c.user;
        setCookAddress(u, place);
        u.address = c.required("address");
        u.addressNote = c.get("address_note");
        u.cookDescription = c.get("cook_description");
        u.phone = c.get("phone");
    }

    private Object updateCookData(Call c) {
        saveCookDetails(c, place(c));
        return keyMessage("cook_details_updated", "Your cook details were saved.");
    }

    /** A cook application: the cook's details and a test meal, for the staff to review. */
    private Object sendVerification(Call c) {
        if (c.user.cook) throw new ApiError(409, "already_cook", "You are already a cook.");
        if (s.openApplicationOf(c.user.id) != null) throw new ApiError(409, "already_sent", "Your application is already being reviewed.");
        JsonObject place = place(c);
        List<Call.FilePart> pictures = c.indexedFiles("meal_pictures");
        if (pictures.isEmpty()) throw ApiError.validation("meal_pictures", "Please add at least one photo of the meal.");
        String title = c.required("title"), description = c.required("meal_description");
        String visit = c.get("verification_time");
        List<Call.FilePart> cookPictures = c.indexedFiles("gallery_pictures");
        if (c.user.gallery.size() + cookPictures.size() > 5) throw ApiError.validation("gallery_pictures", "You can have at most 5 photos here.");
        saveCookDetails(c, place);
        for (Call.FilePart f : cookPictures) c.user.gallery.add(s.addPhoto(f.bytes, f.contentType));
        Store.Meal meal = V3Routes.place(s, c.user, null, title, "event", description, 1, 0,
                c.indexed("meal_diets"), pictures, true);
        Store.CookApplication a = new Store.CookApplication();
        a.id = s.newId();
        a.userId = c.user.id;
        a.mealId = meal.id;
        a.status = "pending";
        a.createdAt = s.now();
        a.verificationTime = visit != null ? visit : Store.format(a.createdAt);
        s.applications.put(a.id, a);
        c.user.cookRequestSent = true;
        for (Store.User staff : s.users.values()) {
            if (staff.staff) s.notify(staff.id, "cook_request", c.user.id, null, c.user.firstName + " wants to become a cook.", c.user.id);
        }
        return keyMessage("verification_sent", "Thank you! Our team will review your application.");
    }

    private Object cancelVerification(Call c) {
        Store.CookApplication a = s.openApplicationOf(c.user.id);
        if (a == null) throw ApiError.notFound("cook application");
        a.status = "canceled";
        c.user.cookRequestSent = false;
        return keyMessage("verification_canceled", "Your application was canceled.");
    }

    // ---- payout data ----

    private Object getPaymentData(Call c) {
        return obj("payoutDetails", c.user.payoutDetails);
    }

    private Object savePaymentData(Call c, boolean update) {
        if (update && c.user.payoutDetails == null) throw ApiError.notFound("payout details");
        if (!update && c.user.payoutDetails != null) throw new ApiError(409, "payout_details_exist", "Your payout details are already saved.");
        Map<String, String> d = new LinkedHashMap<>();
        d.put("first_name", c.required("first_name"));
        d.put("last_name", c.required("last_name"));
        d.put("address", c.required("address"));
        d.put("city", c.required("city"));
        d.put("state", c.required("state"));
        d.put("IBAN", c.required("iban"));
        d.put("SWIFT", c.required("swift"));
        c.user.payoutDetails = d;
        return keyMessage("payout_details_saved", "Your payout details were saved.");
    }

    // ---- staff: review of cook applications ----

    private void staffOnly(Call c) {
        if (!c.user.staff) throw ApiError.forbidden("Only staff can review cook applications.");
    }

    private Map<String, Object> application(Store.CookApplication a, Store.User viewer) {
        Store.Meal meal = s.meals.get(a.mealId);
        return obj("id", a.id, "user_id", a.userId, "meal_id", a.mealId, "status", a.status,
                "created_at", Store.format(a.createdAt), "verification_time", a.verificationTime,
                "user", v.user(s.users.get(a.userId), viewer, true), "meal", v.meal(meal, viewer));
    }

    private Object cookRequests(Call c) {
        staffOnly(c);
        List<Object> pending = new ArrayList<>(), inReview = new ArrayList<>();
        for (Store.CookApplication a : s.applications.values()) {
            if ("pending".equals(a.status)) pending.add(application(a, c.user));
            if ("in_progress".equals(a.status)) inReview.add(application(a, c.user));
        }
        return obj("allCookRequests", obj("cook_requests", pending, "cook_in_review", inReview));
    }

    private Store.CookApplication applicationOf(Call c) {
        Store.CookApplication a = s.openApplicationOf(c.get("user_id"));
        if (a == null) throw ApiError.notFound("cook application");
        return a;
    }

    private Object takeoverCookRequest(Call c) {
        staffOnly(c);
        Store.CookApplication a = applicationOf(c);
        if (!"pending".equals(a.status)) throw new ApiError(409, "already_in_review", "Someone is already reviewing this application.");
        a.status = "in_progress";
        a.reviewerId = c.user.id;
        return keyMessage("cook_request_taken_over", "You are now reviewing " + s.users.get(a.userId).firstName + "'s application.");
    }

    private Object completeCookRequest(Call c) {
        staffOnly(c);
        Store.CookApplication a = applicationOf(c);
        Store.User applicant = s.users.get(a.userId);
        String status = c.required("status");
        if (status.equals("approved")) {
            int rate = c.requiredInt("rate");
            if (rate < 1 || rate > 5) throw ApiError.validation("rate", "The rate must be between 1 and 5.");
            applicant.cookRequestSent = false;
            a.rate = rate;
            a.feedback = c.get("feedback_message");
            a.status = "approved";
            a.reviewerId = c.user.id;
            applicant.cook = true;
            s.notify(applicant.id, "CookApproved", a.id, "Welcome, cook!", "Your cook application was approved. You can place meals now.", c.user.id);
            return keyMessage("cook_request_approved", applicant.firstName + " is a cook now.");
        }
        if (status.equals("rejected")) {
            applicant.cookRequestSent = false;
            a.status = "rejected";
            a.reviewerId = c.user.id;
            s.notify(applicant.id, "CookRejected", a.id, null, "Your cook application was declined.", c.user.id);
            return keyMessage("cook_request_rejected", applicant.firstName + "'s application was declined.");
        }
        throw ApiError.validation("status", "The status must be approved or rejected.");
    }

}
