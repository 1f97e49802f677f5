/*
 * Tests MainActivity's drawer. Row 0 is the account row, with the Facebook login or logout and the
 * user's gold; the following rows are gold packages from the Purchase class. Facebook login is
 * driven by handing back the result the SDK's login screen would give. Play billing is replaced by
 * an in-process AIDL stub that Robolectric binds. Results are checked on the backend through
 * AppTestCase's REST helpers.
 */
package com.renvato.tip.betting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.parse.ParseUser;
import com.renvato.tip.betting.view.activity.MainActivity;
import com.renvato.tip.betting.view.activity.SplashScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DrawerTest extends AppTestCase {
    private MainActivity main;
    private ListView drawer;

    private void start() {
        // setup runs create, start and resume, so the drawer and its adapter exist afterwards.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = main.findViewById(R.id.activity_main_listview_drawer);
    }

    /** The texts of a drawer row, as its views show them. */
    private String row(int position) {
        // Passing null as the convert view inflates a new row, so its texts reflect the adapter's
        // current data.
        android.view.ViewGroup view = (android.view.ViewGroup) drawer.getAdapter().getView(position, null, drawer);
        StringBuilder texts = new StringBuilder();
        // These ids cover both the account row and the package row. Only the ids that are present
        // and visible are appended, each followed by ';'. A logged-out account row gives "Login
        // with Facebook;", and a logged-in one gives "0 Gold;Logout;".
        for (int id : new int[] {R.id.item_account_totalgold, R.id.item_account_facebook_login,
                R.id.drawer_list_item_name, R.id.drawer_list_item_gold, R.id.drawer_list_item_money}) {
            TextView text = view.findViewById(id);
            if (text != null && text.getVisibility() == android.view.View.VISIBLE) {
                texts.append(text.getText()).append(';');
            }
        }
        return texts.toString();
    }

    private void tap(int position, int buttonId) {
        // The click goes to a freshly built row, so this relies on getView attaching the
        // listeners.
        drawer.getAdapter().getView(position, null, drawer).findViewById(buttonId).performClick();
    }

    /** Hands back what Facebook's login screen gives for a token of that id. */
    private void facebookLogsIn(String facebookId) throws Exception {
        // Tapping the account button while logged out starts Facebook's login screen for a result.
        tap(0, R.id.item_account_facebook_login);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // This is the login request that the SDK placed in the intent; the result must carry the
        // same request.
        Object request = login.intent.getParcelableExtra("request");
        AccessToken token = new AccessToken("token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date());
        // createTokenResult is not public, so reflection builds the result object that
        // FacebookActivity would return.
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        // The SDK reads its login result from this extra key.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, request, token));
        // This delivers the result to MainActivity's onActivityResult as if the login screen had
        // closed.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void facebookLoginGivesNewUserZeroGoldAndReturningUserKeepsGold() throws Exception {
        start();
        assertEquals("Login with Facebook;", row(0));
        // A fresh Facebook id makes the first login create a new Parse user.
        String facebookId = String.valueOf(System.nanoTime());
        facebookLogsIn(facebookId);
        // the login callback gives the new user its gold field
        waitFor(() -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().get("gold") != null);
        assertEquals("0 Gold;Logout;", row(0));
        String userId = ParseUser.getCurrentUser().getObjectId();

        // Gold is changed directly on the backend, so "42 Gold" can only appear if the second
        // login reads the user from the server.
        rest("PUT", "users/" + userId, new JSONObject().put("gold", 42));
        // The same button logs out while a user is logged in.
        tap(0, R.id.item_account_facebook_login);
        waitFor(() -> row(0).equals("Login with Facebook;"));
        // Logging out also clears Facebook's access token.
        assertEquals(null, AccessToken.getCurrentAccessToken());

        // Logging in again with the same Facebook id must reach the same Parse user, as the
        // objectId check confirms.
        facebookLogsIn(facebookId);
        waitFor(() -> row(0).equals("42 Gold;Logout;"));
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void userLoggedInAtStartGetsZeroGoldWhereItIsMissing() throws Exception {
        // A null gold leaves the user with no gold field at all.
        ParseUser user = signUp(null, false);
        start();
        // The app must write 0 to the backend for a user who is already logged in at startup.
        waitFor(() -> goldOnServer(user) == 0);
    }

    private void createPackages() throws Exception {
        // The purge leaves exactly these two packages in the Purchase class.
        purge("Purchase");
        // Big is created first but has sort 2, so listing Small first shows that the order follows
        // sort, not creation order.
        create("Purchase", new JSONObject().put("name", "Big").put("identifier", "gold_big").put("gold", 500).put("money", 9).put("sort", 2));
        create("Purchase", new JSONObject().put("name", "Small").put("identifier", "gold_small").put("gold", 100).put("money", 2).put("sort", 1));
        // The splash screen runs the startup fetches, which pin the packages locally. The test
        // waits until the splash starts its next activity.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void pinnedPackagesListInOrderAndBuyWithoutPlayStoreSaysUnavailable() throws Exception {
        createPackages();
        start();
        // The count of 3 is the account row plus the two packages.
        waitFor(() -> drawer.getAdapter().getCount() == 3);
        assertEquals("Small;100 Gold;$2;", row(1));
        assertEquals("Big;500 Gold;$9;", row(2));
        // No billing service is registered in this test, so buying reports that billing is
        // unavailable.
        tap(1, R.id.drawer_list_item_buy);
        alert("Billing service not available!");
    }

    /** A Play billing service that owns one purchase of gold_small; tests alone bind it. */
    static class FakeBilling extends IInAppBillingService.Stub {
        /**
         * Holds the SKUs that the app asked to buy, in order.
         */
        final List<String> bought = new ArrayList<>();
        String purchase;
        boolean consumed;
        /**
         * Set by the billing calls and polled from waitFor.
         */
        volatile boolean purchasesRead;

        FakeBilling(int purchaseState) throws Exception {
            purchase = new JSONObject().put("orderId", "order-1").put("packageName", "com.renvato.tip.betting")
                    .put("productId", "gold_small").put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", purchaseState).put("purchaseToken", "token-1").toString();
            // Registering a resolver for Play's bind intent lets the billing library find the
            // service. Robolectric then hands this stub to bindService.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "Billing";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "Billing"), this);
        }

        public int isBillingSupported(int version, String packageName, String type) {
            // 0 is Play billing's OK response code.
            return 0;
        }

        public Bundle getPurchases(int version, String packageName, String type, String continuation) {
            Bundle result = new Bundle();
            // The one purchase is owned only as an in-app item, and only until it is consumed;
            // subscription lists are empty.
            boolean owned = type.equals("inapp") && !consumed;
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned ? Arrays.asList("gold_small") : Arrays.asList()));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned ? Arrays.asList(purchase) : Arrays.asList()));
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(owned ? Arrays.asList("unsigned") : Arrays.asList()));
            // billingResult waits for this flag, so the library has loaded the owned purchase
            // before one is reported.
            purchasesRead = purchasesRead || type.equals("subs"); // read after the in-app ones
            return result;
        }

        public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
            bought.add(sku);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 1); // the buyer closes the Play screen
            return result;
        }

        public int consumePurchase(int version, String packageName, String token) {
            // Only token-1 can be consumed; any other token gets 8, Play's "item not owned" code.
            consumed = consumed || token.equals("token-1");
            return consumed ? 0 : 8;
        }

        /**
         * The interface's remaining methods return empty bundles or OK, and none of the tests
         * depend on them.
         */
        public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return new Bundle(); }
        public int stub(int v, String p, String t) { return 0; }
        public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> o, String n, String t, String d) { return new Bundle(); }
        public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle e) { return new Bundle(); }
        public Bundle getPurchaseHistory(int v, String p, String t, String c, Bundle e) { return new Bundle(); }
        public int isBillingSupportedExtraParams(int v, String p, String t, Bundle e) { return 0; }
    }

    @Test
    public void buyWithBillingAsksLoginRefusesBlockedElsePurchasesThePackage() throws Exception {
        createPackages();
        // The stub is registered before the activity starts, so the activity's bind finds it.
        FakeBilling billing = new FakeBilling(0);
        start();
        waitFor(() -> drawer.getAdapter().getCount() == 3);
        tap(1, R.id.drawer_list_item_buy);
        // Buying with no user logged in asks the user to log in.
        alert("Please login first!");

        signUp(0, true);
        tap(1, R.id.drawer_list_item_buy);
        // A blocked user is refused before any Play screen opens.
        alert("User Info Invalid!");

        ParseUser.logOut();
        signUp(0, false);
        tap(1, R.id.drawer_list_item_buy);
        // Row 1 is Small, so Play is asked for gold_small and nothing else.
        waitFor(() -> billing.bought.equals(Arrays.asList("gold_small")));
    }

    /**
     * Runs one reported purchase end to end and returns the user's first Transaction from the
     * backend.
     */
    private JSONObject billingResult(int purchaseState, int goldBefore) throws Exception {
        createPackages();
        FakeBilling billing = new FakeBilling(purchaseState);
        ParseUser user = signUp(goldBefore, false);
        start();
        waitFor(() -> drawer.getAdapter().getCount() == 3);
        waitFor(() -> billing.purchasesRead);
        // This calls the billing callback directly with the same purchase JSON that the stub
        // reports as owned.
        main.onProductPurchased("gold_small", new TransactionDetails(new PurchaseInfo(billing.purchase, "unsigned")));
        // The purchase must already be consumed when the callback returns.
        assertTrue(billing.consumed);
        return waitFor(() -> transactionsOf(user).optJSONObject(0));
    }

    @Test
    public void purchasedGoldIsCreditedWithChargeTransaction() throws Exception {
        // Starting from 10 gold, buying the 100-gold package that costs 2 leads to 110.
        JSONObject charge = billingResult(0, 10);
        assertEquals("charge", charge.getString("type"));
        assertEquals(2, charge.getInt("cash"));
        assertEquals(100, charge.getInt("gold"));
        assertEquals("order-1", charge.getString("orderId"));
        assertEquals(110, ParseUser.getCurrentUser().getInt("gold"));
        // The drawer's account row shows the new total.
        waitFor(() -> row(0).equals("110 Gold;Logout;"));
    }

    @Test
    public void refundedGoldIsTakenOffWithRefundTransaction() throws Exception {
        // A refund of the same package takes 150 down to 50, with cash -2 and gold -100.
        JSONObject refund = billingResult(2, 150);
        assertEquals("refund", refund.getString("type"));
        assertEquals(-2, refund.getInt("cash"));
        assertEquals(-100, refund.getInt("gold"));
        assertEquals(50, ParseUser.getCurrentUser().getInt("gold"));
    }
}
