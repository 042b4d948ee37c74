/*
 * Runs MainActivity against a local HTTP server that answers the notification requests, and checks
 * the drawer's links, the welcome and tips notifications, the subscription gate and the rating
 * prompt. setUp starts the server on a free port and points the NotificationBaseUrl preference at
 * it. Each test fills sets before start builds the activity and waits for the welcome handling to
 * finish or a screen to start. The subscription expiration date is cleared after every test, so
 * each test begins with none.
 */
package com.zenvavo.laurene.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The drawer, the notifications served from this machine, the subscription gate over the billing
 * stand-in's state, and the rating request, through MainActivity as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * One day in milliseconds, used to set expiration and prompt dates relative to now.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Response bodies keyed "welcome" or "tips". A missing key makes the server answer 404.
     */
    private final Map<String, String> sets = new HashMap<>();
    /**
     * The Authorization header of each request in arrival order, or null where the request had
     * none.
     */
    private final List<String> authorizations = new ArrayList<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        // Serves the set of each type put in sets, and 404 for the others.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // A path containing /tips/ gets the tips body, and every other path gets the welcome
            // body.
            String body = sets.get(exchange.getRequestURI().getPath().contains("/tips/") ? "tips" : "welcome");
            // Bodies are written with single quotes and turned into JSON's double quotes here. A
            // missing set still sends an empty object with its 404.
            byte[] bytes = (body == null ? "{}" : body.replace('\'', '"')).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, which sendResponseHeaders uses as the content length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The base URL is stored before any activity starts, so every request in a test reaches
        // this server.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("NotificationBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the date keeps one test's purchase state from reaching the next.
        com.zenvavo.inapppurchasemanager.data.Settings.getInstance().setExpirationDate(context, null);
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about five seconds in all. Each round idles the main
     * looper so results posted from other threads get handled. It fails if the condition still
     * doesn't hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // Starts the calculator and waits until the start's notifications are fetched and handled.
    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // peek leaves the started intent in place for the test to take.
        waitFor(() -> main._isWelcomeScreenComplete || shadowOf(main).peekNextStartedActivity() != null);
    }

    private String nextScreen() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        // Returns the screen the click started, or null if it started none.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String set(String pages) {
        return "{'result':{'notificationSet':{'modifiedDate':'2024-05-01T00:00:00Z','notifications':[" + pages + "]}}}";
    }

    private static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void setExpirationDate(long time) {
        com.zenvavo.inapppurchasemanager.data.Settings.getInstance().setExpirationDate(context, new Date(time));
    }

    private void setOffline() {
        // With a null active network, the app sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void gateFollowsThePurchaseState() throws InterruptedException {
        start();
        // With no expiration date, the gate opens the subscription screen at once, and the drawer
        // hides Notes while showing My subscription.
        assertEquals(SubscriptionActivity.class.getName(), nextScreen());
        assertEquals(View.GONE, main.findViewById(R.id.notes).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mysubscription).getVisibility());

        // An expiry 30 days ahead counts as subscribed: no screen, no dialog, and Notes is shown.
        setExpirationDate(System.currentTimeMillis() + 30 * DAY);
        start();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.notes).getVisibility());
    }

    @Test
    public void expiredSubscriptionWarnsOncePerExpirationDate() throws InterruptedException {
        // An expiry 30 days ago shows a warning first, and no screen starts until the warning is
        // confirmed.
        setExpirationDate(System.currentTimeMillis() - 30 * DAY);
        start();
        assertEquals(context.getString(R.string.alert_message_network_offline, context.getString(R.string.warning_subscription_expired)), latestAlertMessage());
        assertNull(shadowOf(main).peekNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // peek keeps the intent so it can be handed back as the result below, while nextScreen
        // consumes it.
        Intent subscription = shadowOf(main).peekNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), nextScreen());

        // Back from the subscription screen unpaid: straight to it again, with no second warning.
        shadowOf(main).receiveResult(subscription, Activity.RESULT_CANCELED, null);
        // Pausing and resuming runs the gate again. A single dialog shown means the warning isn't
        // repeated for the same expiration date.
        controller.pause().resume();
        assertEquals(SubscriptionActivity.class.getName(), nextScreen());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void gracePeriodWarnsOnceAndOnlyWhenOffline() throws InterruptedException {
        // One day past expiry is within the grace period, so no dialog appears while online.
        long expiration = System.currentTimeMillis() - DAY;
        setExpirationDate(expiration);
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        setOffline();
        // Two resumes while offline give one warning, which names the expiration date in the
        // default date format.
        controller.pause().resume().pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(context.getString(R.string.warning_subscription_in_grace_period_format,
                DateFormat.getDateInstance().format(new Date(expiration))), latestAlertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newerWelcomeSetShowsOnceWithTheUsersPages() throws InterruptedException {
        // There is one page per group. An unsubscribed user gets only the all and non_subscribers
        // pages, in the order of the set.
        sets.put("welcome", set("{'group':'all','url':'http://pages/1'},{'group':'subscribers','url':'http://pages/2'},"
                + "{'group':'non_subscribers','url':'http://pages/3'},{'group':'legacy_users','url':'http://pages/4'}"));
        sets.put("tips", set(""));
        start();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(Arrays.asList("http://pages/1", "http://pages/3"), welcome.getStringArrayListExtra("WELCOME_PAGES"));
        // The server recorded Basic authorization: the Base64 of the user name and password joined
        // by a colon.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("YOUR_API_USERNAME:YOUR_API_PASSWORD".getBytes(StandardCharsets.UTF_8)),
                authorizations.get(0));

        // The pages one after another under the title; closing returns and lets the gate act.
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, welcome).setup().get();
        assertEquals(context.getString(R.string.welcome_screen_header), ((TextView) notification.findViewById(R.id.notification_title)).getText().toString());
        WebView page = notification.findViewById(R.id.notification_page);
        assertEquals("http://pages/1", shadowOf(page).getLastLoadedUrl());
        // Next loads the following page, and on the last page it finishes the screen.
        notification.findViewById(R.id.notification_next).performClick();
        assertEquals("http://pages/3", shadowOf(page).getLastLoadedUrl());
        notification.findViewById(R.id.notification_next).performClick();
        assertTrue(notification.isFinishing());
        // The two activities were built separately, so main gets the finished screen's result code
        // by hand.
        shadowOf(main).receiveResult(welcome, shadowOf(notification).getResultCode(), null);
        // Once the welcome closes, the gate opens the subscription screen.
        assertEquals(SubscriptionActivity.class.getName(), nextScreen());

        // The same set doesn't open again at the next start, but Welcome still shows it.
        start();
        assertEquals(SubscriptionActivity.class.getName(), nextScreen());
        // The Welcome item still opens the same pages on demand.
        assertEquals(Arrays.asList("http://pages/1", "http://pages/3"), click(R.id.welcome).getStringArrayListExtra("WELCOME_PAGES"));
    }

    @Test
    public void withoutServerWelcomeAndTipsShowTheOfflineError() throws InterruptedException {
        // With the server stopped and no network, both drawer items end in the base offline alert.
        // waitFor covers the time each failed request takes.
        server.stop(0);
        setOffline();
        start();
        // Takes the subscription screen the gate started, so the next intent comes from the click.
        shadowOf(main).getNextStartedActivity();
        click(R.id.welcome);
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 1);
        assertEquals(context.getString(R.string.alert_message_network_offline_base), latestAlertMessage());
        click(R.id.tips);
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(context.getString(R.string.alert_message_network_offline_base), latestAlertMessage());
    }

    @Test
    public void emptySetsFallBackToAboutAndDemoVideos() throws InterruptedException {
        sets.put("welcome", set(""));
        sets.put("tips", set(""));
        start();
        shadowOf(main).getNextStartedActivity();
        // An empty welcome set makes Welcome start About within the click.
        assertEquals(AboutActivity.class.getName(), click(R.id.welcome).getComponent().getClassName());
        main.findViewById(R.id.tips).performClick();
        // Tips fetches its set after the click, hence the wait. An empty set opens the playlist
        // link, passed in the URL extra.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(context.getString(R.string.youtube_playlist_link), shadowOf(main).getNextStartedActivity().getStringExtra("URL"));

        // About shows the app's name and version.
        Activity screen = Robolectric.buildActivity(AboutActivity.class, click(R.id.about)).setup().get();
        assertEquals(context.getString(R.string.app_name), ((TextView) screen.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void likeUsAndMySubscriptionsOpenTheStore() throws InterruptedException {
        start();
        shadowOf(main).getNextStartedActivity();
        // Robolectric records the market intent even though no app can handle it.
        assertEquals("market://details?id=com.zenvavo.laurene", click(R.id.like_us).getDataString());
        assertEquals(context.getString(R.string.play_store_subscriptions_url), click(R.id.mysubscription).getDataString());

        // Where no store app answers, a browser opens the page.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // checkActivities(true) makes unhandled intents fail as on a device, so the market link
        // fails and like_us opens the http page instead.
        shadowOf(main.getApplication()).checkActivities(true);
        assertEquals("http://play.google.com/store/apps/details?id=com.zenvavo.laurene", click(R.id.like_us).getDataString());
    }

    @Test
    public void ratingRequestAppearsOnlyAfterTheWaitingTime() throws Exception {
        start();
        shadowOf(main).getNextStartedActivity();
        // A Clear soon after the first start shows no rating prompt.
        click(R.id.key_clear);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A prompt date 8 days back is past the waiting time, so the next Clear shows the prompt,
        // and confirming it opens the store.
        Settings.getInstance().setRatingPromptDate(context, new Date(System.currentTimeMillis() - 8 * DAY));
        click(R.id.key_clear);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=com.zenvavo.laurene", shadowOf(main).getNextStartedActivity().getDataString());

        // On return from Help: not within the waiting time, and again after it.
        Intent help = click(R.id.help);
        // Returning from Help right after a prompt shows none, and the count stays 1. Once the
        // date is moved back 8 days again, the next return shows a second prompt.
        shadowOf(main).receiveResult(help, Activity.RESULT_OK, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Settings.getInstance().setRatingPromptDate(context, new Date(System.currentTimeMillis() - 8 * DAY));
        shadowOf(main).receiveResult(help, Activity.RESULT_OK, null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
