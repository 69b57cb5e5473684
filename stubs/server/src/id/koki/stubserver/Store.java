// Replacement for the app's backend (stand-in, not the real server): the in-memory state that
// every route reads and changes. Nothing here is canned; all of it is made by earlier requests.
package id.koki.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

    public static final String ORDER_PENDING = "pending_cook_approval";
    public static final String ORDER_APPROVED = "cook_approved";
    public static final String ORDER_PAID = "paid";
    public static final String ORDER_DECLINED = "cook_declined";
    public static final String ORDER_TIME_OUT = "time_out";
    public static final String ORDER_MEAL_CANCELED = "meal_canceled";

    public static class User {
        public String id, token, email, password, firstName, lastName;
        /** Token the Facebook stand-in made; null for users who registered by email. */
        public String fbToken, fbUid;
        public boolean staff, cook, cookRequestSent;
        public String address, addressNote, city, phone, cookDescription;
        public double latitude, longitude;
        public String deliveryAddress, deliveryCity, deliveryPhone, deliveryAddressNote;
        public final List<Photo> profilePhotos = new ArrayList<>();
        public final List<Photo> gallery = new ArrayList<>();
        public final Set<String> followedCookIds = new HashSet<>();
        public String pushToken;
        public Map<String, String> payoutDetails;
        public String activePromoCode;
        public final Set<String> usedPromoCodes = new HashSet<>();
    }

    public static class Photo {
        public String id, contentType;
        public byte[] bytes;
    }

    public static class Meal {
        public String id, cookId, title, type, description;
        public int servings;
        public double price;
        public final List<String> dietIds = new ArrayList<>();
        public final List<Photo> photos = new ArrayList<>();
        public long createdAt, startAt, endAt;
        /** Set when the cook ends or cancels it; time also ends it (see isActive). */
        public boolean closed;
        /** The test meal of a cook application: never listed. */
        public boolean verification;
        public boolean guestsRated;
    }

    public static class Order {
        public String id, mealId, userId, status, promoCode;
        public int portions;
        public long requestedAt, respondUntil, respondedAt;
        public double totalAmount;
        public boolean cookRated;
    }

    public static class Review {
        public String id, type, reviewerId, userId, mealId, orderId, feedback;
        public int rate;
        public long createdAt;
    }

    public static class Report {
        public String id, reporterId, cookId, mealId, orderId, message;
        public long createdAt;
    }

    public static class CookApplication {
        public String id, userId, mealId, status, reviewerId, feedback;
        /** A visit time if the app sends one (verification_time), else when it was sent. */
        public String verificationTime;
        public int rate;
        public long createdAt;
    }

    public static class Note {
        public String id, userId, key, itemId, title, message, fromUserId;
        public long createdAt;
        public boolean read;
    }

    public static class Share {
        public String userId, mealId, description;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Photo> photos = new LinkedHashMap<>();
    public final Map<String, Meal> meals = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Review> reviews = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, CookApplication> applications = new LinkedHashMap<>();
    public final List<Note> notes = new ArrayList<>();
    public final List<Share> shares = new ArrayList<>();

    private long nextId = 1;
    /** Added to the wall clock, so tests can let a respond window pass without waiting. */
    private long clockOffset;

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public void passMillis(long millis) {
        clockOffset += millis;
    }

    /** Back to the wall clock, so one test's passed time does not reach the next. */
    void resetClock() {
        clockOffset = 0;
    }

    /** The app's date format (Constants.DATE_FORMAT), in the device's time zone. */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    public User addUser(String firstName, String lastName, String email, String password) {
        User u = new User();
        u.id = newId();
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        u.password = password;
        users.put(u.id, u);
        return u;
    }

    public User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) {
            if (email.trim().equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    public User userByFbToken(String fbToken) {
        for (User u : users.values()) {
            if (fbToken.equals(u.fbToken)) return u;
        }
        return null;
    }

    public Photo addPhoto(byte[] bytes, String contentType) {
        Photo p = new Photo();
        p.id = newId();
        p.bytes = bytes;
        p.contentType = contentType == null ? "application/octet-stream" : contentType;
        photos.put(p.id, p);
        return p;
    }

    /** Ended by the cook, or past its end time. */
    public boolean isActive(Meal m) {
        return !m.closed && now() < m.endAt;
    }

    /** The cook's one placed meal that is still on, if any. */
    public Meal activeMealOf(String cookId) {
        Meal found = null;
        for (Meal m : meals.values()) {
            if (m.cookId.equals(cookId) && !m.verification && isActive(m)) found = m;
        }
        return found;
    }

    public static boolean isAccepted(Order o) {
        return ORDER_APPROVED.equals(o.status) || ORDER_PAID.equals(o.status);
    }

    public List<Order> ordersOfMeal(String mealId) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.mealId.equals(mealId)) list.add(o);
        }
        return list;
    }

    public int soldPortions(Meal m) {
        int sold = 0;
        for (Order o : ordersOfMeal(m.id)) {
            if (isAccepted(o)) sold += o.portions;
        }
        return sold;
    }

    public int availablePortions(Meal m) {
        return Math.max(0, m.servings - soldPortions(m));
    }

    /** Records a notification for a user: the list the Notifications screen shows, and the
     *  push payload (key = GCM open_location, itemId = open_location_id). */
    public Note notify(String userId, String key, String itemId, String title, String message, String fromUserId) {
        Note n = new Note();
        n.id = newId();
        n.userId = userId;
        n.key = key;
        n.itemId = itemId;
        n.title = title;
        n.message = message;
        n.fromUserId = fromUserId;
        n.createdAt = now();
        notes.add(n);
        return n;
    }

    /** Pending requests whose respond window has passed become time_out, and the guest hears. */
    public void expireRequests() {
        for (Order o : orders.values()) {
            if (ORDER_PENDING.equals(o.status) && now() >= o.respondUntil) {
                o.status = ORDER_TIME_OUT;
                o.respondedAt = o.respondUntil;
                Meal m = meals.get(o.mealId);
                notify(o.userId, "time_out", o.id, null,
                        "The cook did not answer your request for " + m.title + " in time.", m.cookId);
            }
        }
    }

    public double averageRate(String userId, String type, String mealId) {
        int sum = 0, n = 0;
        for (Review r : reviews) {
            if (r.type.equals(type) && (userId == null || userId.equals(r.userId))
                    && (mealId == null || mealId.equals(r.mealId)) && r.rate > 0) {
                sum += r.rate;
                n++;
            }
        }
        return n == 0 ? 0 : (double) sum / n;
    }

    public List<Review> reviewsOf(String userId, String type) {
        List<Review> list = new ArrayList<>();
        for (Review r : reviews) {
            if (r.type.equals(type) && r.userId.equals(userId)) list.add(0, r);
        }
        return list;
    }

    /** Guest ratings are thumbs: GuestRating sends 1 for up and 0 for down. */
    public int[] thumbs(String userId) {
        int up = 0, down = 0;
        for (Review r : reviews) {
            if (r.type.equals("guest") && r.userId.equals(userId)) {
                if (r.rate > 0) up++;
                else down++;
            }
        }
        return new int[]{up, down};
    }

    public CookApplication openApplicationOf(String userId) {
        for (CookApplication a : applications.values()) {
            if (a.userId.equals(userId) && ("pending".equals(a.status) || "in_progress".equals(a.status))) return a;
        }
        return null;
    }
}
