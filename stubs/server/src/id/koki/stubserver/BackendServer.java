// Replacement for the app's backend (stand-in, not the real server): the HTTP server on
// 127.0.0.1:18080 that serves the routes of APIManager (/api/v1), APIManagerV2 (/api/v2 and the
// geocoding route under /maps) and APIManagerV3 (/api/v3), photos under /files/<id>, and starts
// the chat (ChatServer, when that class is present). Tests start it in-process with
// ensureStarted() and seed or read its state through the static methods below.
package id.koki.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class BackendServer {

    public static final int REST_PORT = 18080;
    public static final int CHAT_PORT = 18081;

    /** Lives in a JDK class, so every class loader sees the same one: Robolectric loads this
     *  class again in each sandbox, and a newer copy must free the ports of an older one. */
    private static final String REGISTRY = "id.koki.stubserver.running";
    /** Held here because the log manager keeps loggers only weakly. */
    private static final Logger registry = Logger.getLogger(REGISTRY);

    private static HttpServer server;
    private static Handler stopper;
    private static ExecutorService executor;
    private static int port = REST_PORT;
    private static Store store = new Store();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static void main(String[] args) throws InterruptedException {
        start(REST_PORT);
        System.out.println("Backend replacement: REST on http://127.0.0.1:" + REST_PORT
                + (chatClass() != null ? ", chat on http://127.0.0.1:" + CHAT_PORT : ""));
        new CountDownLatch(1).await();
    }

    /** Starts the server once per JVM, for tests. A server left by another class loader is
     *  stopped first, so the state seeded here is the state the app talks to. */
    public static synchronized void ensureStarted() {
        if (server != null) return;
        for (Handler h : registry.getHandlers()) {
            registry.removeHandler(h);
            h.close();
        }
        try {
            start(REST_PORT);
        } catch (IllegalStateException e) {
            if (!(e.getCause() instanceof BindException)) throw e;
            // Bound by a server this JVM does not own (e.g. one started by hand): use it.
            System.err.println("Backend replacement: port " + REST_PORT + " already in use, using that server");
        }
    }

    /** Starts REST on restPort, then the chat if ChatServer is on the class path. */
    public static synchronized void start(int restPort) {
        if (server != null) return;
        try {
            port = restPort;
            Router router = new Router(store);
            new V1Routes(store, router).register();
            new V2Routes(store, router).register();
            new V3Routes(store, router).register();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 50);
            s.createContext("/", exchange -> handle(router, exchange));
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-replacement");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend replacement on port " + restPort, e);
        }
        stopper = new Handler() {
            @Override public void publish(LogRecord record) { }
            @Override public void flush() { }
            @Override public void close() { stop(); }
        };
        registry.addHandler(stopper);
        callChat("start", CHAT_PORT);
    }

    public static synchronized void stop() {
        if (server == null) return;
        registry.removeHandler(stopper);
        callChat("stop");
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    static int restPort() {
        return port;
    }

    private static Class<?> chatClass() {
        try {
            return Class.forName("id.koki.stubserver.ChatServer");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The chat lives in its own class (ChatServer, static start(int port) and stop()). */
    private static void callChat(String name, Object... args) {
        Class<?> chat = chatClass();
        if (chat == null) return;
        try {
            Method m = args.length == 0 ? chat.getMethod(name) : chat.getMethod(name, int.class);
            m.invoke(null, args);
        } catch (NoSuchMethodException e) {
            // A chat without this method has nothing to do here.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("chat " + name + " failed", e);
        }
    }

    private static void handle(Router router, HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=UTF-8";
        try {
            Object answer;
            if (exchange.getRequestURI().getPath().startsWith("/files/")) {
                answer = photo(exchange.getRequestURI().getPath().substring("/files/".length()));
            } else {
                Call call = new Call(exchange);
                synchronized (store) {
                    store.expireRequests();
                    answer = router.dispatch(call);
                }
            }
            if (answer instanceof Router.Raw) {
                body = ((Router.Raw) answer).bytes;
                type = ((Router.Raw) answer).contentType;
            } else {
                body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = GSON.toJson(e.body()).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = GSON.toJson(new ApiError(500, "server_error", "Something went wrong on the server.").body())
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Router.Raw photo(String id) {
        synchronized (store) {
            Store.Photo p = store.photos.get(id);
            if (p == null) throw ApiError.notFound("file");
            return new Router.Raw(p.bytes, p.contentType);
        }
    }

    // ---- for tests running in-process: seed and read the state ----

    /** Clears everything and resets the clock; ids keep counting up. */
    public static void reset() {
        synchronized (store) {
            store.users.clear();
            store.photos.clear();
            store.meals.clear();
            store.orders.clear();
            store.reviews.clear();
            store.reports.clear();
            store.applications.clear();
            store.notes.clear();
            store.shares.clear();
            store.resetClock();
        }
    }

    /** A user as userRegister leaves one: a token and a profile photo (a 1x1 PNG). */
    public static Store.User createUser(String firstName, String lastName, String email, String password) {
        synchronized (store) {
            Store.User u = store.addUser(firstName, lastName, email, password);
            u.profilePhotos.add(store.addPhoto(java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="), "image/png"));
            return u;
        }
    }

    /** An approved cook living at a place of places.json (by formatted address; null = the
     *  first place). */
    public static void makeCook(Store.User user, String formattedAddress) {
        synchronized (store) {
            V1Routes.setCookAddress(user, formattedAddress == null ? Places.all().get(0) : Places.byFormattedAddress(formattedAddress));
            user.cook = true;
        }
    }

    /** A pending cook application as sendVerification leaves one: the applicant's details (at
     *  the first place of places.json) and a test meal without photos. */
    public static Store.CookApplication applyAsCook(Store.User user, String mealTitle) {
        synchronized (store) {
            V1Routes.setCookAddress(user, Places.all().get(0));
            user.addressNote = "Blue gate";
            user.phone = "812345678";
            user.cookDescription = "I cook at home.";
            Store.Meal meal = V3Routes.place(store, user, null, mealTitle, "event", "Made at home by " + user.firstName + ".",
                    1, 0, new ArrayList<String>(), new ArrayList<Call.FilePart>(), true);
            Store.CookApplication a = new Store.CookApplication();
            a.id = store.newId();
            a.userId = user.id;
            a.mealId = meal.id;
            a.status = "pending";
            a.createdAt = store.now();
            a.verificationTime = Store.format(a.createdAt);
            store.applications.put(a.id, a);
            user.cookRequestSent = true;
            return a;
        }
    }

    public static void makeStaff(Store.User user) {
        synchronized (store) {
            user.staff = true;
        }
    }

    /** A meal placed by a cook today, as mealCreateNewV3 would place it but without photos
     *  (dietIds from diets.json). */
    public static Store.Meal placeMeal(Store.User cook, String title, String type, int servings, double price, String... dietIds) {
        synchronized (store) {
            return V3Routes.place(store, cook, null, title, type, "Made at home by " + cook.firstName + ".",
                    servings, price, java.util.Arrays.asList(dietIds), new ArrayList<Call.FilePart>(), false);
        }
    }

    public static List<Store.Order> orders() {
        synchronized (store) {
            store.expireRequests();
            return new ArrayList<>(store.orders.values());
        }
    }

    public static List<Store.Note> notifications(Store.User user) {
        synchronized (store) {
            store.expireRequests();
            List<Store.Note> list = new ArrayList<>();
            for (Store.Note n : store.notes) {
                if (n.userId.equals(user.id)) list.add(n);
            }
            return list;
        }
    }

    /** Moves the server's clock on, e.g. past a cook's respond window. */
    public static void passMinutes(int minutes) {
        synchronized (store) {
            store.passMillis(minutes * 60_000L);
        }
    }

    /** The state itself, for the chat (same package) and for reading anything else in tests. */
    public static Store store() {
        return store;
    }
}
