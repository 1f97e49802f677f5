package com.renvato.tip.betting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.parse.ParseObject;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.view.activity.MainActivity;
import com.renvato.tip.betting.view.activity.SplashScreen;
import com.renvato.tip.betting.view.view.AdsView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateBackAdsTest extends AppTestCase {
    private HttpServer server;
    /**
     * Counts full responses from the update server, so a test can wait until the check has
     * actually been answered.
     */
    private final AtomicInteger served = new AtomicInteger();

    /** Serves the update JSON at the update_url setting. */
    private void serveUpdate(String versionCode) throws Exception {
        // The JSON nests the entry under "android" and then the package name, with version_code as
        // a string and the link the OK button should open.
        byte[] body = new JSONObject().put("android", new JSONObject().put("com.renvato.tip.betting", new JSONObject()
                .put("version_code", versionCode).put("message", "A new version is out").put("link", "http://127.0.0.1:8089/app")))
                .toString().getBytes(StandardCharsets.UTF_8);
        // The port is fixed, so only one server can be bound at a time. That is why stopServer
        // must run after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/update.json", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the body is written and the exchange closed, so a count of 1
            // means the app has received the whole reply.
            served.incrementAndGet();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Tests that never call serveUpdate, or that stop it themselves, leave the field null.
        if (server != null) {
            server.stop(0);
        }
    }

    private static boolean updateShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only an update dialog still showing counts. String.valueOf turns a missing title
            // into the text "null", which keeps the comparison from throwing.
            if (dialog.isShowing() && dialog instanceof AlertDialog && "Update".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** Resumes the main screen and gives its update check time to come back. */
    private MainActivity resumeMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of 50 ms give about one second of wall time. Idling the main looper after
        // each sleep runs any callback the background check has posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    @Test
    public void newerVersionShowsUpdateWhoseOkOpensTheLink() throws Exception {
        // The version code "2" is newer than the installed app, while the next test treats "1" as
        // the same version.
        serveUpdate("2");
        MainActivity main = resumeMain();
        AlertDialog update = alert("A new version is out");
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8089/app", view.getDataString());
    }

    @Test
    public void sameVersionOrUnreachableServerShowsNothing() throws Exception {
        serveUpdate("1");
        resumeMain();
        // Waiting for the reply and idling once more ensures that a dialog, had the check produced
        // one, would already be showing.
        waitFor(() -> served.get() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updateShown());

        // With the server gone, the check's connection fails, and the app must stay silent rather
        // than show an error dialog.
        server.stop(0);
        server = null;
        resumeMain();
        assertFalse(updateShown());
    }

    @Test
    public void backClosesDrawerThenExitsOnlyOnSecondBackWithinTwoSeconds() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.activity_main_layout_drawer);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Closing the drawer animates, and Robolectric draws no frames, so the slide is stepped
        // until it ends.
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // The first back only closed the drawer.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The first back with the drawer closed shows a toast instead of exiting.
        assertEquals("Please click BACK again to exit!", ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next back counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // This back comes within two seconds of the previous one, so the activity finishes.
        assertTrue(main.isFinishing());
    }

    @Test
    public void splashFetchesAndroidAdConfigsThatPickTheBannerAndPopup() throws Exception {
        purge("Advertise");
        // A row applies to Android when its os list includes "android": the first two do and the
        // third does not, giving the count of 2 below.
        create("Advertise", new JSONObject().put("os", "android,ios").put("type", "Bottom").put("rate", 10).put("admobId", "banner-unit"));
        create("Advertise", new JSONObject().put("os", "android").put("type", "Full").put("rate", 10).put("admobId", "popup-unit"));
        create("Advertise", new JSONObject().put("os", "ios").put("type", "Bottom").put("rate", 10).put("admobId", "ios-unit"));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(2, AppInstance.getAdsConfigs().size());

        AdsView banner = new AdsView(splash);
        // Hidden first, so the VISIBLE check proves showBannerAds made it visible.
        banner.setVisibility(android.view.View.GONE);
        banner.showBannerAds(splash, AdsView.FujiAdsPosition.Bottom);
        assertEquals(android.view.View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        // Only the Bottom config matches the banner position, so its unit id is used.
        assertEquals("banner-unit", ((AdView) banner.getChildAt(0)).getAdUnitId());

        new AdsView(splash).showPopupAds(splash);
        // The popup path logs the interstitial unit id it picked under this tag, which is the only
        // place the test can read it.
        assertEquals("popup-unit", ShadowLog.getLogsForTag("ADMOBID InterstitialAd").get(0).msg);
    }

    @Test
    public void adConfigOfRateZeroIsNeverPicked() {
        ParseObject config = ParseObject.create("Advertise");
        config.put("type", "Bottom");
        config.put("rate", 0);
        config.put("admobId", "never-unit");
        AppInstance.setAdsConfigs(Arrays.asList(config));
        AdsView banner = new AdsView(Robolectric.buildActivity(SplashScreen.class).get());
        banner.showBannerAds(banner.getContext(), AdsView.FujiAdsPosition.Bottom);
        assertEquals(0, banner.getChildCount());
    }
}
