/*
 * Drives the tip list, tip detail, buying and bought-tips screens through Robolectric against the
 * test backend. Each test purges the classes it uses, seeds matches, users or transactions, and
 * then builds the activities. Most tests that start on MainActivity share the main and list fields
 * set by startOnVip. Class-level find permission is switched off with allowFind to force failed
 * queries. Every such test restores it in a finally block, so a failing assertion cannot leave the
 * class closed for later tests. Dialog text is checked through alert, and asynchronous results are
 * polled with waitFor.
 */
package com.renvato.tip.betting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.view.activity.BoughtTipActivity;
import com.renvato.tip.betting.view.activity.MainActivity;
import com.renvato.tip.betting.view.activity.TipDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TipsTest extends AppTestCase {
    /**
     * Set by startOnVip or directly by a test, then read by the row helper and by clicks on the
     * list.
     */
    private MainActivity main;
    private ListView list;

    /**
     * Waits for the Free tab's first load to end before switching tabs. Otherwise the Free result
     * could land after the Vip one and overwrite the list.
     */
    private void startOnVip() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.fragment_tip_list_tip);
        // the Free list's load ends with its loading dialog
        waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        ((RadioButton) main.findViewById(R.id.activity_main_tip_vip)).setChecked(true);
        // Both checks are needed: a count of 1 alone could still be the single Free row left over
        // from the Free load.
        waitFor(() -> list.getAdapter().getCount() == 1 && "Vip".equals(((ParseObject) list.getAdapter().getItem(0)).getString("type")));
    }

    /**
     * Passing null as the recycled view makes the adapter inflate and bind a new row, so each call
     * reflects only the item at that position.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tabsListTheirMatchesAndRowsShowPriceOnlyForPricedVip() throws Exception {
        purge("Match");
        match("Free", "Free Match", HOUR, 0);
        match("Vip", "Vip Match", HOUR, 7);
        // Kicked off eleven hours ago; since the Vip tab ends with exactly one row, this old match
        // has to be left out of the list.
        match("Vip", "Old Vip", -11 * HOUR, 7);
        startOnVip();

        View vipRow = row(0);
        assertEquals("Vip Match", ((TextView) vipRow.findViewById(R.id.item_list_tip_home_name)).getText().toString());
        // The price of 7 from the seed is shown with a " Gold" suffix.
        assertEquals("7 Gold", ((TextView) vipRow.findViewById(R.id.item_list_tip_price)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_bought_tip).getVisibility());

        ((RadioButton) main.findViewById(R.id.activity_main_tip_free)).setChecked(true);
        // Waiting on the first row's type instead of the count, because the Vip list also has one
        // row, so a count of 1 would pass too early.
        waitFor(() -> "Free".equals(((ParseObject) list.getAdapter().getItem(0)).getString("type")));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, row(0).findViewById(R.id.item_list_tip_price).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_bought_tip).getVisibility());
    }

    /** Lets anyone find the class's objects, or no one. */
    private static void allowFind(String className, boolean allowed) throws Exception {
        JSONObject permissions = new JSONObject();
        // Every operation is first opened to everyone ("*"). The find entry is then overwritten,
        // so only find differs between the two states.
        for (String operation : new String[] {"find", "count", "get", "create", "update", "delete", "addField"}) {
            permissions.put(operation, new JSONObject().put("*", true));
        }
        // An empty object grants find to no one, so queries on the class fail while gets and
        // writes still work.
        permissions.put("find", allowed ? new JSONObject().put("*", true) : new JSONObject());
        rest("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", permissions));
    }

    @Test
    public void failedQueryShowsErrorAndEmptyList() throws Exception {
        purge("Match");
        match("Free", "Free Match", HOUR, 0);
        // With find denied, the main screen's first query fails even though a Free match exists.
        allowFind("Match", false);
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            alert("An error occurred. Please try again later!");
            assertEquals(0, ((ListView) main.findViewById(R.id.fragment_tip_list_tip)).getAdapter().getCount());
        } finally {
            allowFind("Match", true);
        }
    }

    @Test
    public void teamLogosShowOnlyWhenSwitchedOnAndNotHiddenForThisVersion() {
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With nothing stored, the logo switch reads as off.
        assertFalse(AppInstance.isShowTeamLogo(RuntimeEnvironment.getApplication()));
        preferences.edit().putBoolean("AndroidShowTeamLogo", true).commit();
        assertTrue(AppInstance.isShowTeamLogo(RuntimeEnvironment.getApplication()));
        // Storing a hide version code of 1 turns logos off again, even though the switch is still
        // on.
        preferences.edit().putInt("BettingHideLogoVersionCode", 1).commit();
        assertFalse(AppInstance.isShowTeamLogo(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void freeTipOpensDetailWithTitleAndColouredForm() throws Exception {
        purge("Match");
        match("Free", "Home", HOUR, 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.fragment_tip_list_tip);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Position 0 is the only row. The null view and id 0 are enough for the list's click
        // listener, which reads the item by position.
        list.performItemClick(null, 0, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        TipDetailActivity detail = Robolectric.buildActivity(TipDetailActivity.class, intent).setup().get();
        // The expected title pairs the seeded home name with an away name the seed helper derives
        // from it.
        assertEquals("Home vs Home Away", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Tip of Home", ((TextView) detail.findViewById(R.id.activity_tip_detail_tip_content)).getText().toString());
        Spanned form = (Spanned) ((TextView) detail.findViewById(R.id.activity_tip_detail_form_home)).getText();
        assertEquals("WDL", form.toString());
        // Only the span over the first character, W, is read.
        ForegroundColorSpan[] colours = form.getSpans(0, 1, ForegroundColorSpan.class);
        // The colour is opaque green in ARGB form.
        assertEquals(0xFF00FF00, colours[0].getForegroundColor());
    }

    @Test
    public void vipTipAsksLoginThenBlocksInvalidUsers() throws Exception {
        purge("Match");
        // A single Vip match priced 5, so position 0 below is that match.
        match("Vip", "Vip Match", HOUR, 5);
        startOnVip();
        list.performItemClick(null, 0, 0);
        // With no user signed in, clicking a Vip tip asks for login and opens nothing.
        alert("Please login first!");

        // This user has ample gold, so the refusal that follows does not come from the price
        // check.
        signUp(100, true);
        list.performItemClick(null, 0, 0);
        alert("User Info Invalid!");
    }

    @Test
    public void vipTipBoughtWithGoldThenOpensAtOnceAndListsAmongBoughtTips() throws Exception {
        purge("Match", "Transaction");
        String matchId = match("Vip", "Vip Match", HOUR, 5);
        // The user starts with 8 gold, enough for the price of 5.
        ParseUser user = signUp(8, false);
        startOnVip();

        list.performItemClick(null, 0, 0);
        AlertDialog confirm = alert("Are you sure you want to buy this tip with 5 gold?");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent detail = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(TipDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The local user holds 8 − 5 = 3 gold right after the purchase.
        assertEquals(3, ParseUser.getCurrentUser().getInt("gold"));
        // The purchase is written as a Transaction with a negative gold amount pointing at the
        // bought match.
        JSONObject transaction = transactionsOf(user).getJSONObject(0);
        assertEquals("purchase", transaction.getString("type"));
        assertEquals(-5, transaction.getInt("gold"));
        assertEquals(matchId, transaction.getJSONObject("match").getString("objectId"));
        // The server's copy of the user's gold is updated separately from the local one, so it is
        // polled until it also reads 3.
        waitFor(() -> goldOnServer(user) == 3);

        // bought before: the detail opens at once, whatever the gold
        list.performItemClick(null, 0, 0);
        assertEquals(TipDetailActivity.class.getName(), waitFor(() -> shadowOf(main).getNextStartedActivity()).getComponent().getClassName());

        // Now visible because the Vip tab is checked and a user is signed in, so the click opens
        // the bought-tips screen.
        main.findViewById(R.id.activity_main_bought_tip).performClick();
        Intent bought = shadowOf(main).getNextStartedActivity();
        BoughtTipActivity boughtTips = Robolectric.buildActivity(BoughtTipActivity.class, bought).setup().get();
        ListView boughtList = boughtTips.findViewById(R.id.fragment_tip_list_tip);
        // The bought-tips list loads asynchronously and holds the single purchased match.
        waitFor(() -> boughtList.getAdapter().getCount() == 1);
        boughtList.performItemClick(null, 0, 0);
        assertEquals(TipDetailActivity.class.getName(), shadowOf(boughtTips).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boughtTipsReportEitherFailedQuery() throws Exception {
        purge("Match", "Transaction");
        String matchId = match("Vip", "Vip Match", HOUR, 5);
        ParseUser user = signUp(8, false);
        // The purchase record is written straight to the backend with Pointer JSON for the user
        // and the match. That gives the bought-tips screen data without a purchase made in the
        // app.
        create("Transaction", new JSONObject().put("type", "purchase")
                .put("user", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", user.getObjectId()))
                .put("match", new JSONObject().put("__type", "Pointer").put("className", "Match").put("objectId", matchId)));
        // Denying Transaction breaks the first query, and denying Match breaks the lookup of the
        // bought matches. Both must end in the same error and an empty list.
        for (String denied : new String[] {"Transaction", "Match"}) {
            allowFind(denied, false);
            try {
                BoughtTipActivity boughtTips = Robolectric.buildActivity(BoughtTipActivity.class).setup().get();
                // The dialog is dismissed before the next round, so that round's alert is checked
                // against its own dialog.
                alert("An error occurred. Please try again later!").dismiss();
                assertEquals(0, ((ListView) boughtTips.findViewById(R.id.fragment_tip_list_tip)).getAdapter().getCount());
            } finally {
                allowFind(denied, true);
            }
        }
    }

    @Test
    public void tooLittleGoldAsksForMore() throws Exception {
        purge("Match", "Transaction");
        match("Vip", "Vip Match", HOUR, 5);
        // The user has 4 gold, one short of the price of 5.
        signUp(4, false);
        startOnVip();
        list.performItemClick(null, 0, 0);
        alert("Not enough gold, please charge more!");
        // Null here means the shortage stopped the flow before any activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void boughtTipsLoggedOutOffersLoginThatOpensTheDrawer() throws Exception {
        purge("Match");
        match("Vip", "Vip Match", HOUR, 5);
        startOnVip();
        // No user is signed in here, so the bought-tips button prompts for login instead of
        // opening a screen.
        main.findViewById(R.id.activity_main_bought_tip).performClick();
        AlertDialog login = alert("Please login first!");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DrawerLayout drawer = main.findViewById(R.id.activity_main_layout_drawer);
        // Robolectric draws no frames, so the drawer's slide is stepped here as a frame would.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // Accepting the login prompt only opens the drawer and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
