/*
 * Robolectric tests drive the help and rules screens against the stub backend. Each test logs a
 * user in, opens a screen from the home drawer or hosts the FAQ tab alone, and waits until the
 * loaded content appears. It then checks the views, the intents the buttons start and what was
 * left in the Prefs cache. The FAQ tab is built twice in one test so that the second build finds
 * the first one's cache.
 */
package id.koki;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import id.koki.activities.AppetitRules;
import id.koki.activities.Help;
import id.koki.activities.MainActivity;
import id.koki.fragments.HelpFaqTab;
import id.koki.helper.Prefs;
import id.koki.models.AppetitRulesResponse;
import id.koki.models.HelpResponse;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help (contact and FAQ) and the rules, opened from the drawer. */
public class HelpAndRulesTest extends AppTest {

    /**
     * Taken from Robolectric's runtime, so the features set on its package manager and the cache
     * read through Prefs belong to the same application the screens run in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the home screen and taps the drawer row at index; returns the screen it starts. */
    private <T extends Activity> T fromDrawer(int index, Class<T> screen) {
        // setup() runs create, start and resume, so the drawer list exists before a row is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newInstance(app)).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.drawer_list);
        // performItemClick needs a row view, which getView builds from the adapter when given a
        // null convertView; the index is passed as both position and id, and in the tests below 5
        // opens Help and 4 opens the rules.
        rows.performItemClick(rows.getAdapter().getView(index, null, rows), index, index);
        // The drawer starts its screen through an intent, which the shadow records; open then
        // gives the tests that screen as the requested class.
        Intent next = shadowOf(main).getNextStartedActivity();
        return open(screen, next);
    }

    @Test
    public void helpContactTabSendsEmailAndCallsWhereThereIsTelephony() {
        logIn(BackendServer.createUser("Ana", "Kusuma", "ana@example.com", "secret1"));
        // The call button depends on this feature, so it is set before Help is built; the end of
        // the test turns it off to check the other branch.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        Help help = fromDrawer(5, Help.class);
        // Help's content appears after setup, so the test polls until the email button exists
        // before using it.
        waitUntil(() -> help.findViewById(R.id.btn_help_send_email) != null);
        // The pager has one page, which is why the FAQ tab is tested through hostFaqTab instead.
        assertEquals(1, ((ViewPager) help.findViewById(R.id.pager)).getAdapter().getCount());

        help.findViewById(R.id.btn_help_send_email).performClick();
        // The email button wraps its SENDTO intent in a chooser, so the mail intent is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("help@koki.id", email.getData().getSchemeSpecificPart());

        View call = help.findViewById(R.id.btn_help_call);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+622150001234", dial.getData().toString());

        // Without telephony the call button takes no space.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", false);
        // A fresh Help is built after the feature is switched off, because the button's visibility
        // is only checked on a screen set up afterwards.
        Help noPhone = Robolectric.buildActivity(Help.class, Help.newInstance(app)).setup().get();
        waitUntil(() -> noPhone.findViewById(R.id.btn_help_call) != null);
        assertEquals(View.GONE, noPhone.findViewById(R.id.btn_help_call).getVisibility());
    }

    /** Help shows one tab, so the FAQ tab is hosted on its own. */
    private HelpFaqTab hostFaqTab() {
        // A bare AppCompatActivity supplies the support FragmentManager, and android.R.id.content
        // is its root container.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HelpFaqTab tab = new HelpFaqTab();
        // commitNow runs the transaction at once, so the tab's view exists on return; callers rely
        // on this by calling getView right away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab;
    }

    @Test
    public void faqTabListsCategoriesAndQuestionsFromTheServerAndShowsTheCacheFirst() {
        logIn(BackendServer.createUser("Ana", "Kusuma", "ana@example.com", "secret1"));
        HelpFaqTab tab = hostFaqTab();
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recycler_view);
        // Six rows means two categories with two questions each, with each category taking a row
        // of its own ahead of its questions.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 6);
        // header, question, question, header, question, question
        assertEquals("Guests", ((TextView) list.getChildAt(0).findViewById(R.id.item_tv_faq_category)).getText().toString());
        assertEquals("How do I book a meal?", ((TextView) list.getChildAt(1).findViewById(R.id.item_tv_faq_question)).getText().toString());
        assertEquals("Cooks", ((TextView) list.getChildAt(3).findViewById(R.id.item_tv_faq_category)).getText().toString());
        // Row 5 is the second question of the second category, and its answer is read from that
        // same row.
        assertEquals("One at a time. End it to place the next one.",
                ((TextView) list.getChildAt(5).findViewById(R.id.item_tv_faq_answer)).getText().toString());
        // The successful load leaves the response under this key, and the second half of the test
        // depends on it.
        assertNotNull(Prefs.readCache(app, "cacheFaqResponse", new TypeToken<HelpResponse>() {}));

        // Next time the cached answers are listed before the server answers; a failed fetch
        // (the session has gone) then hides them and says why.
        BackendServer.reset();
        HelpFaqTab again = hostFaqTab();
        RecyclerView cached = (RecyclerView) again.getView().findViewById(R.id.recycler_view);
        // This is checked without waiting, because the cached six rows are in the adapter as soon
        // as the tab is added.
        assertEquals(6, cached.getAdapter().getItemCount());
        waitUntil(() -> cached.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.no_content_holder).getVisibility());
        // The reason is read from the description view of the latest dialog.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_description);
        assertEquals("Your session has expired. Please log in again.", message.getText().toString());
    }

    @Test
    public void faqTabReplacesTheCachedAnswersWithTheServers() {
        logIn(BackendServer.createUser("Ana", "Kusuma", "ana@example.com", "secret1"));
        // A cache with one category and one question, stored under the key the tab reads, so the
        // first listing differs from the server's.
        Prefs.storeCache(app, new Gson().fromJson("{\"help\":{\"faqs\":[{\"category_name\":\"Old\","
                + "\"items\":[{\"question\":\"Old?\",\"answer\":\"Old.\"}]}]}}", HelpResponse.class), "cacheFaqResponse");
        HelpFaqTab tab = hostFaqTab();
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recycler_view);
        // Two rows, a header and a question, come from the cache before the server answers.
        assertEquals(2, list.getAdapter().getItemCount());
        // The server's rows replace the cached ones instead of adding to them; kept together they
        // would count eight, not six.
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        // getChildAt reflects the last layout pass, not the adapter count, so rows are read only
        // after laidOut.
        laidOut(list);
        assertEquals("Guests", ((TextView) list.getChildAt(0).findViewById(R.id.item_tv_faq_category)).getText().toString());
    }

    @Test
    public void rulesShowTheGuestAndCookRulesEachCachedInItsOwnTab() {
        logIn(BackendServer.createUser("Ana", "Kusuma", "ana@example.com", "secret1"));
        AppetitRules rules = fromDrawer(4, AppetitRules.class);
        // Each tab has its own request and cache, so one text can arrive before the other; both
        // are waited for.
        waitUntil(() -> rules.findViewById(R.id.tv_rules_cook) != null
                && rules.findViewById(R.id.tv_rules_cook).getVisibility() == View.VISIBLE
                && rules.findViewById(R.id.tv_rules_user).getVisibility() == View.VISIBLE);
        String users = ((TextView) rules.findViewById(R.id.tv_rules_user)).getText().toString();
        String cooks = ((TextView) rules.findViewById(R.id.tv_rules_cook)).getText().toString();
        // The displayed text is the failure message, so a mismatch shows what was on screen.
        assertTrue(users, users.startsWith("Rules for guests") && users.contains("Come on time"));
        assertTrue(cooks, cooks.startsWith("Rules for cooks") && cooks.contains("Rate your guests"));

        TypeToken<AppetitRulesResponse> type = new TypeToken<AppetitRulesResponse>() {};
        // Each tab caches the whole response under its own key: the guest tab's entry is checked
        // for guest rules and the cook tab's for cook rules.
        assertTrue(Prefs.readCache(app, "cacheRulesUsersTab", type).getAppetitRules().getGuestRules().contains("Come on time"));
        assertTrue(Prefs.readCache(app, "cacheRulesCookTab", type).getAppetitRules().getCookRules().contains("Rate your guests"));
    }
}
