/*
 * Base class for the Robolectric tests. Before each test it prepares the shadow application and
 * leaves no Parse user logged in. The tests drive the app through waitFor, which turns the main
 * looper while real background threads reach the local server. Fixtures and checks go straight to
 * the backend's REST API, so they bypass the app's own code.
 */
package com.renvato.tip.betting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Runs the app under Robolectric against the local Parse backend (stubs/parse-server), which the
 * tests fill and read through its REST API with the master key.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The local Parse server's REST root; the app's own parse_server_url setting must point to
     * this same backend.
     */
    static final String SERVER = "http://127.0.0.1:1337/parse/";
    /**
     * One hour in milliseconds, used for match dates relative to now.
     */
    static final long HOUR = 3600 * 1000L;

    @Before
    public void setUpApp() {
        // Facebook's AppEventsLogger would bind the advertising id service of Play services.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Android grants the normal permissions that the manifest asks for at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Parse keeps the current user across tests in the same process, so each test starts
        // logged out.
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
    }

    /** Runs the main looper, its clock going on, until the supplier gives a value other than null or false. */
    public static <T> T waitFor(Supplier<T> condition) {
        // Fifteen seconds of wall-clock time before the wait gives up.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // This advances Robolectric's clock by 20 ms and runs any posted tasks that fall due,
            // so delayed and posted callbacks fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.get();
            // Only null and Boolean.FALSE mean "not yet"; any other value, including Integer 0 or
            // an empty string, ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                // The sleep gives real threads, such as Parse and Volley network calls, time to
                // finish between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The shown alert dialog with that message. */
    public static AlertDialog alert(String message) {
        return waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // String.valueOf turns a null message into "null", so a dialog without a message
                // never matches a real text.
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    return (AlertDialog) dialog;
                }
            }
            return null;
        });
    }

    /** Signs a user up through the Parse SDK (Facebook can't be reached here); it is then current. */
    public static ParseUser signUp(Integer gold, boolean blocked) throws Exception {
        ParseUser user = new ParseUser();
        // nanoTime keeps the username unique, because users remain on the backend between tests.
        user.setUsername("user" + System.nanoTime());
        user.setPassword("secret");
        // Gold is optional so that a test can start with no gold field and check that the app
        // fills one in.
        if (gold != null) {
            user.put("gold", gold);
        }
        user.put("isBlock", blocked);
        // Signing up makes this user the current ParseUser.
        user.signUp();
        return user;
    }

    public static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "tipbetting");
        // The master key passes class permissions and allows the purge endpoint.
        connection.setRequestProperty("X-Parse-Master-Key", "tipbetting-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // At status 400 or above, the body comes from the error stream and becomes the assertion
        // message.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(method + " " + path + ": " + text, status < 400);
            return new JSONObject(text);
        }
    }

    /** The user's Transactions on the backend. */
    public static JSONArray transactionsOf(ParseUser user) {
        try {
            // The where clause matches Transactions whose user pointer targets this user's _User
            // objectId.
            String where = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}";
            return rest("GET", "classes/Transaction?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The user's gold on the backend; -1 where the field is missing. */
    public static int goldOnServer(ParseUser user) {
        try {
            return rest("GET", "users/" + user.getObjectId(), null).optInt("gold", -1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void purge(String... classNames) throws Exception {
        for (String className : classNames) {
            // A purge deletes every object of the class but keeps its schema.
            rest("DELETE", "purge/" + className, null);
        }
    }

    public static String create(String className, JSONObject fields) throws Exception {
        return rest("POST", "classes/" + className, fields).getString("objectId");
    }

    public static JSONObject date(long millisFromNow) throws Exception {
        // This builds a Parse Date value: an ISO-8601 string in UTC. For example, millisFromNow =
        // 2 * HOUR gives the time two hours ahead.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", format.format(new Date(System.currentTimeMillis() + millisFromNow)));
    }

    public static String match(String type, String home, long millisFromNow, int price) throws Exception {
        // The away team is named after the home team; for "Arsenal", the away team is "Arsenal
        // Away" and the tip text is "Tip of Arsenal".
        return create("Match", new JSONObject().put("type", type).put("homeTeam", home).put("awayTeam", home + " Away")
                .put("league", "Premier League").put("date", date(millisFromNow)).put("homeForm", "WDL")
                .put("awayForm", "LLW").put("tipInfo", "Tip of " + home).put("pickTeam", home).put("rate", 4)
                .put("price", price).put("homeLogo", "http://127.0.0.1:1/home.png").put("awayLogo", "http://127.0.0.1:1/away.png"));
    }
}
