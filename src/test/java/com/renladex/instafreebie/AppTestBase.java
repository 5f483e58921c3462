/*
 * Gives each Robolectric test a fresh MockWebServer and points the app's API base URL at it
 * through the system property, so API clients built afterwards talk to it. The helpers queue JSON
 * answers, take recorded requests and decode their form bodies, and build claims payloads. Other
 * helpers drive screens: they launch from the launcher intent, build whichever activity was
 * started next, and poll until asynchronous work shows. Polling combines real sleeps, which let
 * replies arrive from the network, with runs of the paused main looper so their callbacks execute.
 */
package com.renladex.instafreebie;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renladex.instafreebie.modules.bookslist.BooksListActivity;
import com.renladex.instafreebie.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would, from its launcher activity, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String TOKEN = "token-1";
    protected MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        // server.url("/") ends in a slash, which Retrofit requires of a base URL; it is set before
        // any launch because api reads the property each time it builds a client.
        System.setProperty("api.base.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Answers go out in queue order, one per incoming request.
     */
    protected void enqueueJson(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(body));
    }

    protected RecordedRequest request() throws InterruptedException {
        // Waits at most five seconds; a null result means nothing arrived, and the assert fails
        // rather than blocking.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    /**
     * Splits a form body on "&" and on the first "=", URL-decoding both sides, so "a=1&b=x+y"
     * gives a=1, b="x y"; a field without "=" maps to "", and a repeated name keeps its last
     * value. Reading consumes the body, so call this once per request.
     */
    protected static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return fields;
    }

    /**
     * A claims answer with books first..last, claim i being book "b-i".
     */
    protected static String claims(int first, int last) {
        // claims(7, 7) yields one book with claim_id 7, book_id "b-7", "Title 7" and "Author 7";
        // if first > last the array is empty.
        StringBuilder json = new StringBuilder("{\"status\":\"ok\",\"claims\":[");
        for (int i = first; i <= last; i++) {
            // A comma goes before every entry except the first.
            json.append(i > first ? "," : "").append(String.format(
                    "{\"claim_id\":%d,\"book_id\":\"b-%d\",\"title\":\"Title %d\",\"author\":\"Author %d\",\"image_url\":\"\"}", i, i, i, i));
        }
        return json.append("]}").toString();
    }

    /**
     * Starts the app from its launcher intent, past the splash screen.
     */
    protected static Activity launchPastSplash() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renladex.instafreebie");
        Activity splash = start(intent);
        // Three seconds of looper time let the splash screen's posted work run before the activity
        // it started is read.
        idle(3000);
        return next(splash);
    }

    /**
     * The login screen as it opens once the permissions intro has been passed.
     */
    protected static Activity login() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stored through AppUtils so it lands in the same preferences file the app reads.
        new AppUtils().setPermission("1");
        return launchPastSplash();
    }

    /**
     * Starts the app with a stored token; the server answers the first request with the given one.
     */
    protected Activity launchSignedIn(int code, String answer) {
        new AppUtils().setPermission("1");
        // Stored encrypted, the way the app keeps a real session.
        new AppUtils().setTokenId(TOKEN);
        // Queued before launch so the app's first request receives it.
        enqueueJson(code, answer);
        return launchPastSplash();
    }

    protected BooksListActivity library(String claimsAnswer) throws Exception {
        BooksListActivity library = (BooksListActivity) launchSignedIn(200, claimsAnswer);
        RecyclerView list = library.findViewById(R.id.recycler_book_listing);
        // Consumes the claims request, so later request() calls see only what follows it.
        request();
        // Either outcome ends the wait: rows laid out, or the empty-list text on screen.
        until(() -> list.getChildCount() > 0 || library.findViewById(R.id.no_book_text).isShown());
        return library;
    }

    protected static Activity start(Intent intent) {
        try {
            // The intent must name an explicit component, since its class name is loaded directly.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and becoming visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The screen that the given one opened last, started; null when it opened none.
     */
    protected static Activity next(Activity from) {
        // getNextStartedActivity removes what it returns, so each started intent can be read only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    protected static Intent awaitNextIntent(Activity from) {
        Intent[] intent = new Intent[1];
        // The array slot keeps the intent the lambda consumed, which could not be read a second
        // time.
        until(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    protected static Activity awaitNext(Activity from) {
        return start(awaitNextIntent(from));
    }

    protected static void idle(long millis) {
        // Runs main-looper tasks due within this span of simulated time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the network and the main looper run until the condition holds.
     */
    protected static void until(BooleanSupplier condition) {
        // 250 rounds of 20 ms sleep plus 20 ms looper time allow about five seconds before
        // failing.
        for (int i = 0; i < 250; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(20);
        }
        fail("condition not reached");
    }

    protected static AlertDialog dialog() {
        // The latest alert of the whole test, possibly one already closed, which is why
        // dialogMessage waits for one that is showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogMessage() {
        until(() -> dialog() != null && dialog().isShowing());
        return ((TextView) dialog().findViewById(R.id.message_alert)).getText().toString();
    }

    protected static void clickDialogOk() {
        dialog().findViewById(R.id.alertokb).performClick();
    }

    protected static String string(int id, Object... args) {
        // Formats the resource with the same arguments the app passes, so messages compare
        // exactly.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
