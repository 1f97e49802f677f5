/*
 * Runs the app's main screen. A drawer lists purchasable items, a free/VIP segmented switch drives
 * a ListTipFragment, and a button opens BoughtTipActivity for signed-in users. Google Play billing
 * goes through BillingProcessor, with this activity as its handler. buyItem validates the user and
 * starts the purchase. onProductPurchased consumes the item, changes the user's gold, records a
 * transaction in Parse, and posts an EventBus user-change event, which this activity's own onEvent
 * receives to redraw the drawer. Lifecycle hooks pair EventBus registration with unregistration,
 * and StartApp and Facebook tracking with resume and pause. Back must be pressed twice to exit.
 */
package com.renvato.tip.betting.view.activity;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.appevents.AppEventsLogger;
import com.renvato.tip.betting.R;
import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.listener.EventMessage;
import com.renvato.tip.betting.listener.IApiListener;
import com.renvato.tip.betting.utils.ApiRequestStatus;
import com.renvato.tip.betting.utils.DialogUtils;
import com.renvato.tip.betting.view.adapter.NavDrawerListAdapter;
import com.renvato.tip.betting.view.fragment.ListTipFragment;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.startapp.android.publish.StartAppAd;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        NavDrawerListAdapter.OnItemBuyListener, BillingProcessor.IBillingHandler{
    private DrawerLayout drawer;
    private SegmentedGroup segmentedGroup;
    private ImageButton btnBought;
    private ListView drawerList;
    private NavDrawerListAdapter adapter;
    private ListTipFragment fragment;
    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later. While it is
     * true, the next back press exits.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Created in onCreate and released in onDestroy. It also intercepts activity results for
     * purchase flows.
     */
    BillingProcessor bp;
    /**
     * Built in a field initializer with this activity as its context, before onCreate runs.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only warns the user. The processor is still created, and buyItem re-checks availability
        // before each purchase.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_LONG).show();
        }

        bp = new BillingProcessor(this, AppConstant.BILLING_KEY, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawer = (DrawerLayout) findViewById(R.id.activity_main_layout_drawer);

        // Both open and close description strings use R.string.empty. syncState then aligns the
        // toolbar icon with the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.empty, R.string.empty
        );
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.activity_main_nav_view);
        // Selecting a drawer menu item only marks it checkable and closes the drawer; no screen
        // change happens here.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                item.setCheckable(true);
                drawer.closeDrawers();
                return true;
            }
        });

        segmentedGroup = (SegmentedGroup) findViewById(R.id.activity_main_segment_tip);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The field is null after a restore, because the creation block further down only
                // runs when savedInstanceState is null. The first segment change then creates and
                // attaches a fresh fragment.
                if (fragment == null){
                    fragment = new ListTipFragment();
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.activity_main_layout_frame, fragment)
                            .commit();
                }
                switch(checkedId){
                    case R.id.activity_main_tip_free:
                        if (fragment != null){
                            // The Free tab hides the bought-tips button and loads type 0. The VIP
                            // tab shows it and loads type 1.
                            btnBought.setVisibility(View.GONE);
                            fragment.loadData(0);
                        }
                        break;
                    case R.id.activity_main_tip_vip:
                        if (fragment != null){
                            btnBought.setVisibility(View.VISIBLE);
                            fragment.loadData(1);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Assigned after the segment listener is registered. That listener reads btnBought only
        // when a segment is later checked.
        btnBought = (ImageButton) findViewById(R.id.activity_main_bought_tip);
        btnBought.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no signed-in user, the Login choice opens the left drawer and Cancel just
                // dismisses. Otherwise, the bought-tips screen is opened.
                if (ParseUser.getCurrentUser() == null){
                    DialogUtils.sharedInstance().showAlert(MainActivity.this, "", "Please login first!", Arrays.asList("Login", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            drawer.openDrawer(Gravity.LEFT);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }else{
                    Intent intent = new Intent(MainActivity.this, BoughtTipActivity.class);
                    startActivity(intent);
                }
            }
        });

        drawerList = (ListView) findViewById(R.id.activity_main_listview_drawer);
        adapter = new NavDrawerListAdapter(MainActivity.this);
        // The drawer adapter calls back into buyItem when a purchase row is bought.
        adapter.setOnItemBuyListener(this);
        drawerList.setAdapter(adapter);

        // On a fresh start the tip fragment is attached here. On restore the fragment manager
        // restores its own fragment, and this field stays null until a segment change.
        if (savedInstanceState == null) {
            //initial tip list
            fragment = new ListTipFragment();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.activity_main_layout_frame, fragment)
                    .commit();
        }

        // Registration comes last so onEvent can only fire once the adapter exists. It is undone
        // in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first. Only results it does not handle reach super
        // and the Facebook login handler.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void onEvent(EventMessage event){
        // Only user-change events matter here. Redrawing the drawer adapter lets it reflect the
        // updated user state after a purchase or refund.
        if (event.getMessageType().equalsIgnoreCase(EventMessage.EVENT_MESSAGE_USER_CHANGE)){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Example: a press at 0 ms sets the flag and shows a toast. A second press before 2000
            // ms exits. After 2000 ms the flag is cleared, so the next press starts over.
            if (doubleBackToExitPressedOnce) {
                Random rand = new Random();
                // nextInt(10) yields 0 to 9, and 4 of those 10 values pass n < 4, so about 40% of
                // exits first show a StartApp ad. Any exception from the ad is swallowed, so the
                // exit still happens.
                int n = rand.nextInt(10);
                if (n < 4){
                    try{
                        startAppAd.onBackPressed();
                    }catch (Exception e){}
                }
                super.onBackPressed();
            }else{
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit!",
                        Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        startAppAd.onResume();
        // The update check runs on every resume, not only at launch, so the dialog can reappear
        // each time the screen returns.
        checkAppUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        startAppAd.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps EventBus from delivering events to a
        // destroyed activity. The processor is released only if it was created.
        EventBus.getDefault().unregister(this);
        if (bp != null)
            bp.release();
        super.onDestroy();
    }

    /**
     *
     * @param transaction purchase item to buy
     */
    @Override
    public void buyItem(ParseObject transaction) {
        // Checks run in order: billing available, user signed in, user not blocked. Only when all
        // pass is the purchase started, using the SKU stored in the item's identifier field.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            DialogUtils.sharedInstance().showAlert(this, "", "Billing service not available!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }else if (ParseUser.getCurrentUser() == null){
            DialogUtils.sharedInstance().showAlert(this, "", "Please login first!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }else if (ParseUser.getCurrentUser().getBoolean(AppConstant.OBJECT_USER_ISBLOCK)){
            DialogUtils.sharedInstance().showAlert(this, "", "User Info Invalid!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }else{
            // The purchase result returns through onActivityResult, which the billing processor
            // handles before calling onProductPurchased.
            bp.purchase(this, transaction.getString(AppConstant.OBJECT_PURCHASE_IDENTIFIER));
        }
    }

    @Override
    public void onBillingInitialized() {
        Log.d("BillingHandler", "onBillingInitialized");
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d("BillingHandler", "onProductPurchased");
        // The signed response JSON is parsed to read the purchase state, which selects the credit
        // branch or the refund branch.
        PurchaseData data = details.purchaseInfo.parseResponseData();

        if (data.purchaseState == PurchaseState.PurchasedSuccessfully) {
             //When Purchase success for one purchase item
            // 1. Consume purchase
            // 2. Charge user
            // 3. Create transaction
            boolean consumed = bp.consumePurchase(details.productId);
            ParseObject purchaseObj = adapter.getItembySKU(details.productId);
            if (purchaseObj != null && consumed){
                //charge user balance
                int currentGold = ParseUser.getCurrentUser().getInt(AppConstant.OBJECT_USER_GOLD);
                currentGold += purchaseObj.getInt(AppConstant.OBJECT_PURCHASE_GOLD);
                ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_GOLD, currentGold);
                ParseUser.getCurrentUser().saveInBackground();

                //create transaction
                ParseObject transaction = ParseObject.create(AppConstant.OBJECT_TRANSACTION_CLASS);
                transaction.put(AppConstant.OBJECT_TRANSACTION_USER, ParseUser.getCurrentUser());
                transaction.put(AppConstant.OBJECT_TRANSACTION_OSTYPE, AppConstant.OBJECT_TRANSACTION_OSTYPE_ANDROID);
                transaction.put(AppConstant.OBJECT_TRANSACTION_TYPE, AppConstant.OBJECT_TRANSACTION_TYPE_CHARGE);
                transaction.put(AppConstant.OBJECT_TRANSACTION_CASH, purchaseObj.getNumber(AppConstant.OBJECT_PURCHASE_MONEY));
                transaction.put(AppConstant.OBJECT_TRANSACTION_GOLD, purchaseObj.getNumber(AppConstant.OBJECT_PURCHASE_GOLD));
                transaction.put(AppConstant.OBJECT_TRANSACTION_ORDERID, details.orderId);
                // The purchase info is stored as one string: "[signature]", the signature,
                // "[responseData]", then the raw response JSON.
                transaction.put(AppConstant.OBJECT_TRANSACTION_PURCHASEINFO, "[signature]"+details.purchaseInfo.signature+"[responseData]"+details.purchaseInfo.responseData);
                DialogUtils.sharedInstance().showLoading(this);
                // saveEventually queues the save until the network allows it. The loading dialog
                // shown just before is hidden when that save completes.
                transaction.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        DialogUtils.sharedInstance().hideLoading();
                    }
                });
                // This activity's own onEvent receives the event and redraws the drawer with the
                // new balance.
                EventBus.getDefault().post(new EventMessage(EventMessage.EVENT_MESSAGE_USER_CHANGE));
            }
        }
        else if (data.purchaseState == PurchaseState.Refunded) {
            // The refund branch mirrors the purchase branch, but the item's gold is subtracted and
            // the transaction is typed as a refund.
            boolean consumed = bp.consumePurchase(details.productId);
            ParseObject purchaseObj = adapter.getItembySKU(details.productId);
            if (purchaseObj != null && consumed){
                //sub user balance
                int currentGold = ParseUser.getCurrentUser().getInt(AppConstant.OBJECT_USER_GOLD);
                // Example: a balance of 150 minus an item worth 100 leaves 50.
                currentGold -= purchaseObj.getInt(AppConstant.OBJECT_PURCHASE_GOLD);
                ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_GOLD, currentGold);
                ParseUser.getCurrentUser().saveInBackground();

                //create transaction
                ParseObject transaction = ParseObject.create(AppConstant.OBJECT_TRANSACTION_CLASS);
                transaction.put(AppConstant.OBJECT_TRANSACTION_USER, ParseUser.getCurrentUser());
                transaction.put(AppConstant.OBJECT_TRANSACTION_OSTYPE, AppConstant.OBJECT_TRANSACTION_OSTYPE_ANDROID);
                transaction.put(AppConstant.OBJECT_TRANSACTION_TYPE, AppConstant.OBJECT_TRANSACTION_TYPE_REFUND);
                // Cash and gold are converted with intValue, which drops any fraction, and then
                // negated. For example, money 2 and gold 100 are stored as -2 and -100.
                transaction.put(AppConstant.OBJECT_TRANSACTION_CASH, -purchaseObj.getNumber(AppConstant.OBJECT_PURCHASE_MONEY).intValue());
                transaction.put(AppConstant.OBJECT_TRANSACTION_GOLD, -purchaseObj.getNumber(AppConstant.OBJECT_PURCHASE_GOLD).intValue());
                transaction.put(AppConstant.OBJECT_TRANSACTION_ORDERID, details.orderId);
                transaction.put(AppConstant.OBJECT_TRANSACTION_PURCHASEINFO, "[signature]"+details.purchaseInfo.signature+"[responseData]"+details.purchaseInfo.responseData);
                DialogUtils.sharedInstance().showLoading(this);
                transaction.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        DialogUtils.sharedInstance().hideLoading();
                    }
                });
                EventBus.getDefault().post(new EventMessage(EventMessage.EVENT_MESSAGE_USER_CHANGE));
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("BillingHandler", "onPurchaseHistoryRestored");
    }

    void checkAppUpdate(){
        AppInstance.checkAppUpdate(this, new IApiListener() {
            @Override
            public void onComplete(ApiRequestStatus status, Object response) {
                // Only a successful response is examined. Any other status shows nothing.
                if (status == ApiRequestStatus.Success){
                    try {
                        String packageName = getPackageName();
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int versionCode = pInfo.versionCode;
                        // The response is expected to hold android, then this package's name, as
                        // nested objects with version_code, message and link. It is final so the
                        // dialog's click listener can read link.
                        final JSONObject serverInfo = ((JSONObject)response).getJSONObject("android").getJSONObject(packageName);
                        int serverVersion = Integer.parseInt(serverInfo.getString("version_code"));
                        // Example: installed version 5 and server version 6 show the update
                        // dialog. If both are 6, nothing is shown.
                        if(serverVersion > versionCode){
                            DialogUtils.sharedInstance().showAlert(MainActivity.this, "Update", serverInfo.getString("message"),
                                    Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            try {
                                                // Pressing OK dismisses the dialog and opens the
                                                // server-supplied link with ACTION_VIEW.
                                                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(serverInfo.getString("link")));
                                                startActivity(myIntent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
