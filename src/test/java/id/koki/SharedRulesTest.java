/*
 * Checks shared helpers against fixed inputs and a clock pinned through Joda's DateTimeUtils,
 * which the After method always puts back on the system clock. The helpers are the failure popups
 * of APIManager and APIManagerV3, the error text readers in Helper, price formatting, relative
 * date labels, the drawer's cook row and the upright turning of camera photos. The httpError
 * method builds Retrofit HTTP failures with a chosen status and body, so the popup text can be
 * checked without the stub backend. The login failures, the drawer's user fetch and the bitmap
 * callback finish asynchronously, and each test waits for them with waitUntil.
 */
package id.koki;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.google.gson.Gson;
import com.nanotasks.Completion;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import id.koki.activities.Cook;
import id.koki.activities.CookActive;
import id.koki.activities.GetVerified;
import id.koki.activities.Help;
import id.koki.activities.InVerificationProcess;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV3;
import id.koki.helper.DateTimeHelper;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.image_picker.ImageRotator;
import id.koki.models.UserLoggedResponse;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the shared code holds: failure popups, prices, dates, the drawer's cook row, photo rotation. */
public class SharedRulesTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void realClock() {
        // Without this reset, the fixed time from clock would carry over into the tests that run
        // after this one.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void clock(int year, int month, int day, int hour, int minute, int second) {
        // Joda counts months from 1 and builds the time in the default zone, so clock(2024, 3, 5,
        // ...) is 5 March in local time.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(year, month, day, hour, minute, second).getMillis());
    }

    private static RetrofitError httpError(int status, String body) {
        // The body is typed as JSON and the Gson converter is attached, so the error readers can
        // parse the body as they would for a real server reply.
        Response response = new Response("http://127.0.0.1:18080/api/v1/x", status, "error", new ArrayList<Header>(),
                new TypedByteArray("application/json", body.getBytes()));
        return RetrofitError.httpError(response.getUrl(), response, new GsonConverter(new Gson()), Object.class);
    }

    @Test
    public void networkErrorPopupShowsAtMostOnceInTwoSecondsAndAgainAfterMidnight() {
        Context context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RetrofitError offline = RetrofitError.networkError("http://127.0.0.1:18080/api/v1/x", new IOException("offline"));

        // At 12:00:00 the stored stamp is the second of the day: 12 * 3600 = 43200.
        clock(2024, 3, 5, 12, 0, 0);
        APIManagerV3.handleFailure(context, offline);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("No internet connection.", popupText());
        assertEquals("43200", Prefs.read(context, "errorShownTime"));

        // One second after the stamp, 43201 - 43200 = 1, so the popup is held back and the dialog
        // count stays at 1.
        clock(2024, 3, 5, 12, 0, 1);
        APIManagerV3.handleFailure(context, offline);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Two seconds after the stamp the popup shows again, and the stamp moves on to 43202.
        clock(2024, 3, 5, 12, 0, 2);
        APIManagerV3.handleFailure(context, offline);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("43202", Prefs.read(context, "errorShownTime"));

        // A stamp from late yesterday is ahead of the second of the day: it is reset and the popup shows.
        Prefs.save(context, "errorShownTime", "86399");
        // At 00:00:05 the second of the day is 5, which is below the stored 86399, so the popup
        // shows and the stamp becomes 5.
        clock(2024, 3, 6, 0, 0, 5);
        APIManagerV3.handleFailure(context, offline);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertEquals("No internet connection.", popupText());
        assertEquals("5", Prefs.read(context, "errorShownTime"));
    }

    @Test
    public void serverErrorPopupPrefersValidationErrorsThenTheMessage() {
        Context context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BackendServer.createUser("Ana", "Kusuma", "ana@example.com", "secret1");
        final RetrofitError[] failed = new RetrofitError[2];
        // Both logins go to the stub backend. The wrong password yields a message-only error, and
        // the null email yields a validation error on the email field.
        APIManager.getAPIService(context).userLogin("ana@example.com", "wrong", new Failure(failed, 0));
        APIManager.getAPIService(context).userLogin(null, "secret1", new Failure(failed, 1));
        waitUntil(() -> failed[0] != null && failed[1] != null);

        APIManager.handleFailure(context, failed[0]);
        assertEquals("Wrong email or password.", popupText());
        APIManager.handleFailure(context, failed[1]);
        assertEquals("The email field is required.", popupText());

        // Every validation error is a line, with the JSON marks taken out (the popup's HTML joins
        // the lines with a space); payment errors give their first entry.
        RetrofitError twoFields = httpError(422, "{\"localizedMessage\":\"Check the form.\","
                + "\"validationErrors\":{\"email\":[\"The email is taken.\"],\"password\":[\"Too short.\"]}}");
        // The V2 reader puts each validation error on its own line and leaves out localizedMessage
        // when validation errors exist.
        assertEquals("The email is taken.\nToo short.", Helper.getErrorLocalizedMessageV2(twoFields, context));
        APIManagerV3.handleFailure(context, twoFields);
        assertEquals("The email is taken. Too short.", popupText());
        // For this payment key, the first entry of "errors" is chosen over localizedMessage.
        APIManagerV3.handleFailure(context, httpError(402, "{\"key\":\"payment_method_creation_failed\",\"localizedMessage\":\"Payment failed.\","
                + "\"errors\":[{\"code\":\"card\",\"message\":\"The card was declined.\"}]}"));
        assertEquals("The card was declined.", popupText());
        // A body that is HTML rather than JSON falls back to the generic text.
        APIManagerV3.handleFailure(context, httpError(500, "<html><span class=\"exception_title\">Oops</span></html>"));
        assertEquals("Something went wrong.", popupText());
        assertEquals("Something went wrong.", Helper.getErrorLocalizedMessageV2(httpError(502, "<h1>502 Bad Gateway</h1>"), context));

        // The older reader looks under "error".
        assertEquals("Wrong email or password.", Helper.getErrorLocalizedMessage(failed[0], context));
        assertEquals("The email field is required.", Helper.getErrorLocalizedMessage(failed[1], context));
    }

    /**
     * Stores the error from a login that is expected to fail in its slot of the shared array. A
     * success ends the test with an assertion error.
     */
    private static class Failure implements Callback<UserLoggedResponse> {
        private final RetrofitError[] into;
        private final int index;

        Failure(RetrofitError[] into, int index) {
            this.into = into;
            this.index = index;
        }

        @Override
        public void success(UserLoggedResponse userLoggedResponse, Response response) {
            throw new AssertionError("expected a failure");
        }

        @Override
        public void failure(RetrofitError error) {
            into[index] = error;
        }
    }

    @Test
    public void pricesAreWholeAmountsWithCommaThousandsWhateverTheLocale() {
        Locale before = Locale.getDefault();
        // The German locale groups digits with "." and uses "," for decimals, so the comma output
        // shows that the format does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("25,000", Helper.getPriceFormatted("25000"));
            // Either separator in a price text is a thousands mark.
            assertEquals("12,500", Helper.getPriceFormatted("12.500"));
            assertEquals("1,234,567", Helper.getPriceFormatted("1,234,567"));
            assertEquals("27,500", Helper.getPriceFormatted(27500.0));
            // Prices are rounded to whole amounts: 1234.5 gives 1,235, and 0.4 gives 0.
            assertEquals("1,235", Helper.getPriceFormatted(1234.5));
            assertEquals("0", Helper.getPriceFormatted(0.4));
        } finally {
            // Restores the locale even when an assertion fails, so later tests keep their own
            // locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void datesReadAsTodayTomorrowYesterdayOrTheDayAcrossTheYearEnd() {
        Context context = app;
        // The evening of 31 December makes 1 January read "Tomorrow" across the year boundary. 2
        // January gets the short day name with dd/MM/yy.
        clock(2024, 12, 31, 20, 0, 0);
        assertEquals("08:05", DateTimeHelper.getTimeFormatted("2024-12-31 08:05:00"));
        assertEquals("Today", DateTimeHelper.getRelativeDateWithDaynameFormatted(context, "2024-12-31 23:00:00"));
        assertEquals("Tomorrow", DateTimeHelper.getRelativeDateWithDaynameFormatted(context, "2025-01-01 00:30:00"));
        assertEquals("Thu 02/01/25", DateTimeHelper.getRelativeDateWithDaynameFormatted(context, "2025-01-02 12:00:00"));
        assertEquals("18:30h - Today", DateTimeHelper.getRelativeDateWithTimeAndDaynameFormatted(context, "2024-12-31 18:30:00"));
        // As asserted, "yesterday" comes back in lowercase while "Today" is capitalized.
        assertEquals("09:00h - yesterday", DateTimeHelper.getRelativeDateWithTimeAndDaynameFormatted(context, "2024-12-30 09:00:00"));
        assertEquals("09:00h - Sun 29/12/24", DateTimeHelper.getRelativeDateWithTimeAndDaynameFormatted(context, "2024-12-29 09:00:00"));

        clock(2025, 1, 1, 10, 0, 0);
        // From 1 January, 31 December reads as yesterday across the year end.
        assertEquals("yesterday", DateTimeHelper.getRelativeDateAndDaynameFormatted(context, "2024-12-31 22:00:00"));
        assertEquals("Today", DateTimeHelper.getRelativeDateAndDaynameFormatted(context, "2025-01-01 07:00:00"));
        assertEquals("Mon 30/12/24", DateTimeHelper.getRelativeDateAndDaynameFormatted(context, "2024-12-30 07:00:00"));
    }

    @Test
    public void aDateOfAnEarlierYearIsNeverTodayTomorrowOrYesterday() {
        // 10 March is day 69 in both years.
        clock(2026, 3, 10, 12, 0, 0);
        // A date a year back on the same or the next day of the year still gets the full date, so
        // the year is part of the comparison and the day of the year alone is not enough.
        assertEquals("Mon 10/03/25", DateTimeHelper.getRelativeDateWithDaynameFormatted(app, "2025-03-10 09:00:00"));
        assertEquals("Tue 11/03/25", DateTimeHelper.getRelativeDateWithDaynameFormatted(app, "2025-03-11 09:00:00"));
        assertEquals("09:00h - Mon 10/03/25", DateTimeHelper.getRelativeDateWithTimeAndDaynameFormatted(app, "2025-03-10 09:00:00"));
        assertEquals("09:00h - Sun 09/03/25", DateTimeHelper.getRelativeDateWithTimeAndDaynameFormatted(app, "2025-03-09 09:00:00"));
        assertEquals("Mon 10/03/25", DateTimeHelper.getRelativeDateAndDaynameFormatted(app, "2025-03-10 09:00:00"));
        assertEquals("Sun 09/03/25", DateTimeHelper.getRelativeDateAndDaynameFormatted(app, "2025-03-09 09:00:00"));
    }

    @Test
    public void drawerCookRowFollowsTheUsersWayToBecomingACook() {
        Store.User ana = BackendServer.createUser("Ana", "Kusuma", "ana@example.com", "secret1");
        // Without photos: the drawer's user fetch gets an empty photo list.
        ana.profilePhotos.clear();
        logIn(ana);
        Help help = Robolectric.buildActivity(Help.class, Help.newInstance(app)).setup().get();
        // The drawer's user fetch writes the cook prefs from the server first.
        waitUntil(() -> Prefs.read(app, "isCookRequestSent").equals("0"));
        ListView rows = (ListView) help.findViewById(R.id.drawer_list);

        // The rows give the order in which the flags are checked. A cook with an active meal goes
        // to CookActive and one without goes to Cook. A non-cook with a request sent or under
        // verification goes to InVerificationProcess, and any other user goes to GetVerified.
        String[][] cases = {
                // isCook, activeMeal, isCookRequestSent, inVerificationProcess -> screen
                {"1", "1", "0", "0", CookActive.class.getName()},
                {"1", "0", "0", "0", Cook.class.getName()},
                {"0", "0", "1", "0", InVerificationProcess.class.getName()},
                {"0", "0", "0", "1", InVerificationProcess.class.getName()},
                {"0", "0", "0", "0", GetVerified.class.getName()},
        };
        for (String[] c : cases) {
            Prefs.save(app, "isCook", c[0]);
            Prefs.save(app, "activeMeal", c[1]);
            Prefs.save(app, "isCookRequestSent", c[2]);
            Prefs.save(app, "inVerificationProcess", c[3]);
            // Position 1 is the cook row. getView builds that row's view, and performItemClick
            // fires the list's click listener with it.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            Intent next = shadowOf(help).getNextStartedActivity();
            // Joining the flags into the failure message shows which row of the table failed.
            assertEquals(String.join(",", c), c[4], next.getComponent().getClassName());
        }
    }

    /** A 40x20 JPEG, red on the left half and blue on the right, with the given EXIF orientation. */
    private File photo(int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // After the clip, the red fill covers only the left 20 of the 40 columns, and the blue
        // from the first fill stays on the right.
        canvas.clipRect(0, 0, 20, 20);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("photo", ".jpg", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the colors close to pure red and blue after JPEG compression,
            // which the thresholds in red() need.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation is written into the saved file's EXIF data, which is where
        // ImageRotator.getRotation reads it from the uri.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static boolean red(Bitmap b, int x, int y) {
        // Loose thresholds still accept a pixel whose color JPEG compression has shifted a little
        // from pure red.
        return Color.red(b.getPixel(x, y)) > 200 && Color.blue(b.getPixel(x, y)) < 60;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsTurnedUprightFromItsExifOrientation() throws IOException {
        // Turning 40x20 by 90 or 270 degrees gives 20x40. The red left half ends up on top at 90
        // and at the bottom at 270. At 180 it moves to the right.
        int[][] cases = {
                // EXIF orientation, degrees, width, height, red at the top, red on the left
                {ExifInterface.ORIENTATION_NORMAL, 0, 40, 20, 1, 1},
                {ExifInterface.ORIENTATION_ROTATE_90, 90, 20, 40, 1, 1},
                {ExifInterface.ORIENTATION_ROTATE_180, 180, 40, 20, 1, 0},
                {ExifInterface.ORIENTATION_ROTATE_270, 270, 20, 40, 0, 1},
        };
        for (int[] c : cases) {
            Uri uri = Uri.fromFile(photo(c[0]));
            assertEquals(c[1], ImageRotator.getRotation(app, uri, true));
            final Bitmap[] result = new Bitmap[1];
            // The small file comes back at once, while the turned bitmap is delivered later to the
            // Completion.
            File small = Helper.getSmallBitmap(true, app, uri, new Completion<Bitmap>() {
                @Override
                public void onSuccess(Context context, Bitmap bitmap) {
                    result[0] = bitmap;
                }

                @Override
                public void onError(Context context, Exception e) {
                    throw new AssertionError(e);
                }
            });
            waitUntil(() -> result[0] != null);
            Bitmap b = result[0];
            assertEquals("orientation " + c[0], c[2], b.getWidth());
            assertEquals(c[3], b.getHeight());
            int w = b.getWidth(), h = b.getHeight();
            // After a 90 or 270 turn, the halves lie on the top and bottom, so the middle column
            // is sampled near both ends. Otherwise the middle row is sampled near the left and
            // right edges.
            if (c[1] == 90 || c[1] == 270) {
                // Samples are taken three pixels in from the edge, away from the blur where the
                // colors meet or the image ends.
                assertEquals("orientation " + c[0], c[4] == 1, red(b, w / 2, 3));
                assertEquals(c[4] == 0, red(b, w / 2, h - 4));
            } else {
                assertEquals("orientation " + c[0], c[5] == 1, red(b, 3, h / 2));
                assertEquals(c[5] == 0, red(b, w - 4, h / 2));
            }
            // The small file has data in it as well as the bitmap passed to the callback.
            assertTrue(small.length() > 0);
        }
    }
}
