// Replacement for the app's backend (stand-in, not the real server): the routes of APIManagerV3
// (base /api/v3): place and update a meal (multipart: text fields in the query string,
// meal_diets[i] and meal_pictures[i] as parts) and list the meals on offer by type.
package id.koki.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class V3Routes {

    private static final String BASE = "/api/v3";
    private final Store s;
    private final Router r;
    private final Views v;

    V3Routes(Store store, Router router) {
        this.s = store;
        this.r = router;
        this.v = new Views(store);
    }

    void register() {
        r.auth("POST", BASE + "/meal", c -> saveMeal(c, null));
        r.auth("GET", BASE + "/meal/event", c -> list(c, "event"));
        r.auth("GET", BASE + "/meal/market", c -> list(c, "market"));
        r.auth("POST", BASE + "/meal/{meal_id}", c -> saveMeal(c, c.get("meal_id")));
    }

    static JsonObject settings() {
        return Data.json("settings.json").getAsJsonObject().getAsJsonObject("settings");
    }

    private Object saveMeal(Call c, String mealId) {
        Store.Meal old = null;
        if (mealId != null) {
            old = s.meals.get(mealId);
            if (old == null || old.verification) throw ApiError.notFound("meal");
            if (!old.cookId.equals(c.user.id)) throw ApiError.forbidden("Only the cook of this meal can change it.");
        }
        if (!c.user.cook) throw ApiError.forbidden("Only verified cooks can place meals.");
        String title = c.required("title");
        String type = c.required("type");
        if (!type.equals("event") && !type.equals("market")) throw ApiError.validation("type", "The type must be event or market.");
        String description = c.required("meal_description");
        int servings = c.requiredInt("number_of_servings");
        int maxServings = settings().get("max_servings_eatout").getAsInt();
        if (servings < 1 || servings > maxServings) {
            throw ApiError.validation("number_of_servings", "The number of servings must be between 1 and " + maxServings + ".");
        }
        double price = c.requiredDouble("meal_price");
        int min = settings().get("min_meal_price").getAsInt(), max = settings().get("max_meal_price").getAsInt();
        if (price < min || price > max) {
            throw ApiError.validation("meal_price", "The meal price must be between " + min + " and " + max + ".");
        }
        List<String> dietIds = c.indexed("meal_diets");
        for (String id : dietIds) {
            if (Views.dietName(id) == null) throw ApiError.validation("meal_diets", "Unknown diet " + id + ".");
        }
        List<Call.FilePart> pictures = c.indexedFiles("meal_pictures");
        boolean stillOn = old != null && s.isActive(old);
        if (pictures.isEmpty() && !stillOn) throw ApiError.validation("meal_pictures", "Please add at least one photo of the meal.");
        Store.Meal active = s.activeMealOf(c.user.id);
        if (active != null && active != old) {
            throw ApiError.conflict("active_meal_exists", "You already have an active meal: " + active.title + ". End it before placing another.");
        }
        // A meal that is still on is changed in place; an old one from the history is placed
        // again as a new meal, so the bookings of its earlier run keep their meal.
        Store.Meal meal = place(s, c.user, stillOn ? old : null, title, type, description, servings, price, dietIds, pictures, false);
        Object body = Views.obj("key", stillOn ? "meal_updated" : "meal_created",
                "message", stillOn ? "Your meal was updated." : "Your meal was placed.",
                "meal", v.meal(meal, c.user));
        return body;
    }

    /** Places (or, with existing, changes) a meal. It starts at 23:55 of the day it is placed, as
     *  CreateNewMeal assumes, and stays on for the settings' end_meal hours after that. */
    static Store.Meal place(Store s, Store.User cook, Store.Meal existing, String title, String type, String description,
                            int servings, double price, List<String> dietIds, List<Call.FilePart> pictures, boolean verification) {
        Store.Meal m = existing;
        if (m == null) {
            m = new Store.Meal();
            m.id = s.newId();
            m.cookId = cook.id;
            m.createdAt = s.now();
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(m.createdAt);
            start.set(Calendar.HOUR_OF_DAY, 23);
            start.set(Calendar.MINUTE, 55);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            m.startAt = start.getTimeInMillis();
            m.endAt = m.startAt + settings().get("end_meal").getAsInt() * 3600_000L;
            m.verification = verification;
            s.meals.put(m.id, m);
        }
        m.title = title;
        m.type = type;
        m.description = description;
        m.servings = servings;
        m.price = price;
        m.dietIds.clear();
        m.dietIds.addAll(dietIds);
        if (!pictures.isEmpty()) {
            m.photos.clear();
            for (Call.FilePart f : pictures) m.photos.add(s.addPhoto(f.bytes, f.contentType));
        }
        return m;
    }

    private Object list(Call c, String type) {
        List<Object> out = new ArrayList<>();
        for (Store.Meal m : s.meals.values()) {
            if (m.type.equals(type) && !m.verification && s.isActive(m)) out.add(v.meal(m, c.user));
        }
        return out;
    }
}
