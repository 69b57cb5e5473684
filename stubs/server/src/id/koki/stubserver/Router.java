// Replacement for the app's backend (stand-in, not the real server): the route table. A route is
// a method and a path pattern with {name} segments; authenticated routes check the Access-Token
// and User-ID headers against the signed-in user's token and answer 401 otherwise.
package id.koki.stubserver;

import java.util.ArrayList;
import java.util.List;

public class Router {

    public interface Handler {
        Object handle(Call call);
    }

    /** A non-JSON answer (photos). */
    public static class Raw {
        public final byte[] bytes;
        public final String contentType;

        public Raw(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private static class Route {
        final String method;
        final String[] segments;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.segments = pattern.substring(1).split("/", -1);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Store store;

    Router(Store store) {
        this.store = store;
    }

    /** A route that needs Access-Token and User-ID. */
    public void auth(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    /** A route open to anyone. */
    public void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    Object dispatch(Call call) {
        String[] parts = call.path.substring(1).split("/", -1);
        boolean pathKnown = false;
        for (Route r : routes) {
            if (!matches(r, parts, call)) continue;
            pathKnown = true;
            if (!r.method.equals(call.method)) continue;
            if (r.auth) call.user = authenticate(call);
            return r.handler.handle(call);
        }
        if (pathKnown) throw new ApiError(405, "method_not_allowed", "Method " + call.method + " is not allowed here.");
        throw new ApiError(404, "not_found", "No route for " + call.method + " " + call.path + ".");
    }

    private static boolean matches(Route r, String[] parts, Call call) {
        if (r.segments.length != parts.length) return false;
        for (int i = 0; i < parts.length; i++) {
            String seg = r.segments[i];
            if (!(seg.startsWith("{") && seg.endsWith("}")) && !seg.equals(parts[i])) return false;
        }
        call.pathVars.clear();
        for (int i = 0; i < parts.length; i++) {
            String seg = r.segments[i];
            if (seg.startsWith("{") && seg.endsWith("}")) call.pathVars.put(seg.substring(1, seg.length() - 1), Call.decode(parts[i]));
        }
        return true;
    }

    private Store.User authenticate(Call call) {
        String token = call.header("Access-Token");
        String userId = call.header("User-ID");
        Store.User u = userId == null ? null : store.users.get(userId);
        if (u == null || token == null || !token.equals(u.token)) throw ApiError.unauthorized();
        return u;
    }
}
