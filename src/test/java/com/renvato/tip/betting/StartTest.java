/*
 * Runs the app from the splash screen through to the main screen against the test backend. It
 * seeds two Free matches, one priced Vip match and the team-logo config flag first. The test
 * checks that the splash hands over to MainActivity with the flag already stored. It then builds
 * that activity from the splash's own Intent and expects only the Free matches, earliest kickoff
 * first.
 */
package com.renvato.tip.betting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseObject;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.view.activity.MainActivity;
import com.renvato.tip.betting.view.activity.SplashScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {
    @Test
    public void startOpensMainScreenWithTheFreeMatchesEarliestFirst() throws Exception {
        purge("Match");
        match("Free", "Later", 2 * HOUR, 0);
        match("Free", "Earlier", HOUR, 0);
        // This Vip match kicks off soonest of the three, so had the Free tab ignored the type, it
        // would head the list and the count of 2 would fail.
        match("Vip", "Hidden", HOUR / 2, 5);
        // The flag goes on the server before the splash is built, since the splash reads the
        // config while it starts.
        rest("PUT", "config", new JSONObject().put("params", new JSONObject().put("AndroidShowTeamLogo", true)));

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash moves on only after its network calls end, so the started Intent is polled
        // for rather than read at once.
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppInstance.isShowTeamLogo(splash));
        // The server flag is reset once the local copy has been checked, so other tests begin with
        // logos off on the server.
        rest("PUT", "config", new JSONObject().put("params", new JSONObject().put("AndroidShowTeamLogo", false)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.fragment_tip_list_tip);
        // The list fills from an asynchronous query, so its count is polled until both Free rows
        // are in.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Earlier", ((ParseObject) list.getAdapter().getItem(0)).getString("homeTeam"));
        assertEquals("Later", ((ParseObject) list.getAdapter().getItem(1)).getString("homeTeam"));
    }
}
