package id.koki;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import id.koki.helper.Prefs;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the real activities run under Robolectric against the backend
 * replacement (stubs/server), started in-process on the port the app's settings name. Each test
 * starts from an empty server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        BackendServer.ensureStarted();
    }

    @Before
    public void resetServer() {
        BackendServer.reset();
    }

    /**
     * Retrofit 1 answers on the main looper, so the looper is run while waiting. Fails after
     * about 10 s.
     */
    protected static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes the prefs a successful login leaves (SplashConnect, BaseActivity.loginWithFacebook). */
    protected void logIn(Store.User user) {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.saveToPreferences(context, "userAccessToken", user.token);
        Prefs.saveToPreferences(context, "userId", user.id);
        Prefs.saveToPreferences(context, "isStaff", user.staff ? "1" : "0");
        Prefs.saveToPreferences(context, "userFb", user.fbToken != null ? "true" : "false");
        if (user.email != null) {
            Prefs.saveToPreferences(context, "userEmail", user.email);
        }
    }
}
