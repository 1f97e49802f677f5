/*
 * Lists upcoming matches of one tip type, free or VIP, loaded from Parse, and opens the detail
 * screen when a row is tapped. The shared tipType field is set by loadData(int) and read both by
 * the query and by the click handler, so it decides which list is shown and how a tap behaves.
 * Loading runs when the view is created, on pull-to-refresh and when loadData(int) is called. A
 * free tap opens the tip at once and sometimes shows an ad. A VIP tap requires a signed-in,
 * unblocked user and refetches that user. It opens the tip if a transaction already links the user
 * and match, or otherwise asks to buy it when the gold balance covers the price and hands off to
 * purchaseTip.
 */
package com.renvato.tip.betting.view.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvato.tip.betting.R;
import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.listener.EventMessage;
import com.renvato.tip.betting.utils.DialogUtils;
import com.renvato.tip.betting.utils.ParseProxyObject;
import com.renvato.tip.betting.view.activity.TipDetailActivity;
import com.renvato.tip.betting.view.adapter.TipListAdapter;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.startapp.android.publish.StartAppAd;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ListTipFragment extends Fragment {

    private TipListAdapter adapter;
    private ListView listTip;
    private SwipeRefreshLayout refreshLayout;
    private StartAppAd startAppAd;
    /**
     * Free until loadData(int) picks another type.
     */
    private String tipType = AppConstant.OBJECT_MATCH_TYPE_FREE;

    public ListTipFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, ahead of onCreateView, so the click handler always has an ad
        // object.
        startAppAd = new StartAppAd(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_tip, container, false);
        this.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_tip_list_layout_refresh);
        this.refreshLayout.setColorSchemeResources(R.color.md_red_500, R.color.md_orange_500, R.color.md_green_500, R.color.md_blue_500);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with the current tipType; the loading callback turns the refresh spinner
                // off.
                loadData();
            }
        });

        this.listTip = (ListView) rootView.findViewById(R.id.fragment_tip_list_tip);
        // The adapter must exist before loadData below, because the query callback writes straight
        // into adapter.listItem.
        adapter = new TipListAdapter(getActivity());
        this.listTip.setAdapter(adapter);
        this.listTip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (tipType.equalsIgnoreCase(AppConstant.OBJECT_MATCH_TYPE_FREE)) {
                    Intent intent = new Intent(getActivity(), TipDetailActivity.class);
                    // The match travels to the detail screen as a ParseProxyObject extra under the
                    // match class key; both purchase paths further down pass it the same way.
                    ParseProxyObject obj = new ParseProxyObject(adapter.getItem(position));
                    intent.putExtra(AppConstant.OBJECT_MATCH_CLASS, obj);
                    startActivity(intent);

                    // nextInt(10) yields 0 to 9, and only 0 to 3 pass, so an ad shows on about
                    // four in ten free taps.
                    int rand = new Random().nextInt(10);
                    if (rand < 4)
                        try {
                            // The next ad is loaded right after showing one, and any exception is
                            // swallowed; the detail activity has already been started, so
                            // navigation goes ahead either way.
                            startAppAd.showAd();
                            startAppAd.loadAd();
                        } catch (Exception ignore) {
                        }
                } else {
                    if (ParseUser.getCurrentUser() == null) {
                        DialogUtils.sharedInstance().showAlert(getActivity(), "", "Please login first!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    } else if (ParseUser.getCurrentUser().getBoolean(AppConstant.OBJECT_USER_ISBLOCK)) {
                        // A user whose block flag is set cannot view or buy VIP tips.
                        DialogUtils.sharedInstance().showAlert(getActivity(), "", "User Info Invalid!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Refetches the signed-in user so the gold check below uses the server
                        // balance; the user-change event is posted whatever the fetch result, so
                        // other screens can refresh.
                        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                EventBus.getDefault().post(new EventMessage(EventMessage.EVENT_MESSAGE_USER_CHANGE));
                                DialogUtils.sharedInstance().showLoading(getActivity());
                                // Any transaction linking this user to this match means the tip
                                // was already bought.
                                ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstant.OBJECT_TRANSACTION_CLASS);
                                query.whereEqualTo(AppConstant.OBJECT_TRANSACTION_USER, ParseUser.getCurrentUser());
                                query.whereEqualTo(AppConstant.OBJECT_TRANSACTION_MATCH, adapter.getItem(position));
                                query.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List list, ParseException e) {
                                        DialogUtils.sharedInstance().hideLoading();
                                        if (e != null) {
                                            DialogUtils.sharedInstance().showAlert(getActivity(), "", "An error occurred. Please try again later!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else {
                                            if (list.size() > 0) {
                                                // Already bought, so the tip opens without charging
                                                // again.
                                                Intent intent = new Intent(getActivity(), TipDetailActivity.class);
                                                ParseProxyObject obj = new ParseProxyObject(adapter.getItem(position));
                                                intent.putExtra(AppConstant.OBJECT_MATCH_CLASS, obj);
                                                startActivity(intent);
                                            } else {
                                                // An equal balance is enough, e.g. 10 gold against a
                                                // price of 10 passes and leaves 0 after purchase.
                                                if (ParseUser.getCurrentUser().getInt(AppConstant.OBJECT_USER_GOLD) >= adapter.getItem(position).getInt(AppConstant.OBJECT_MATCH_PRICE)) {
                                                    // The two listeners are passed in the same order as
                                                    // the "Confirm" and "Cancel" labels.
                                                    DialogUtils.sharedInstance().showAlert(getActivity(), "", "Are you sure you want to buy this tip with " + adapter.getItem(position).getInt(AppConstant.OBJECT_MATCH_PRICE) + " gold?", Arrays.asList("Confirm", "Cancel"), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // Position is captured as final by the enclosing
                                                            // click method, so the match is looked up again in
                                                            // the adapter when the user confirms.
                                                            purchaseTip(adapter.getItem(position));
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                } else {
                                                    DialogUtils.sharedInstance().showAlert(getActivity(), "", "Not enough gold, please charge more!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
        loadData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void loadData(int position) {
        // Only position 1 selects VIP; 0, 2 or any other value selects free.
        tipType = position == 1 ? AppConstant.OBJECT_MATCH_TYPE_VIP : AppConstant.OBJECT_MATCH_TYPE_FREE;
        loadData();
    }

    private void loadData() {
        // Queries matches of the current tipType that kick off no earlier than ten hours ago,
        // soonest first, and puts them into the adapter.
        DialogUtils.sharedInstance().showLoading(getActivity());
        Date queryDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(queryDate);
        // The cutoff keeps recent matches visible, e.g. one that started 9 hours ago is listed,
        // one that started 11 hours ago is not.
        calendar.add(Calendar.HOUR, -10);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstant.OBJECT_MATCH_CLASS);
        // whereContains matches tipType as a substring of the type field, not as an exact value.
        query.whereContains(AppConstant.OBJECT_MATCH_TYPE, tipType);
        query.whereGreaterThanOrEqualTo(AppConstant.OBJECT_MATCH_DATE, calendar.getTime());
        query.orderByAscending(AppConstant.OBJECT_MATCH_DATE);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Both the loading dialog and the pull-to-refresh spinner are cleared on success
                // and on failure alike.
                DialogUtils.sharedInstance().hideLoading();
                refreshLayout.setRefreshing(false);
                if (e == null) {
                    adapter.listItem = list;
                } else {
                    // On error the list is emptied instead of keeping the earlier rows, which may
                    // belong to the other tip type.
                    adapter.listItem = new ArrayList<>();
                    DialogUtils.sharedInstance().showAlert(getActivity(), "", "An error occurred. Please try again later!", Arrays.asList("OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                // Runs on both paths so the list always redraws from the assigned list.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Records a purchase transaction for the current user and match, and only after the save
     * succeeds does it lower the user's gold and open the detail screen.
     */
    private void purchaseTip(final ParseObject match) {
        DialogUtils.sharedInstance().showLoading(getActivity());
        ParseObject transaction = ParseObject.create(AppConstant.OBJECT_TRANSACTION_CLASS);
        transaction.put(AppConstant.OBJECT_TRANSACTION_MATCH, match);
        transaction.put(AppConstant.OBJECT_TRANSACTION_USER, ParseUser.getCurrentUser());
        transaction.put(AppConstant.OBJECT_TRANSACTION_OSTYPE, AppConstant.OBJECT_TRANSACTION_OSTYPE_ANDROID);
        transaction.put(AppConstant.OBJECT_TRANSACTION_TYPE, AppConstant.OBJECT_TRANSACTION_TYPE_PURCHASE);
        // The transaction records no cash and a negative gold amount, e.g. a price of 5 is stored
        // as -5 gold.
        transaction.put(AppConstant.OBJECT_TRANSACTION_CASH, 0);
        transaction.put(AppConstant.OBJECT_TRANSACTION_GOLD, -match.getInt(AppConstant.OBJECT_MATCH_PRICE));
        // saveEventually lets Parse hold the save until it can reach the server, and the callback
        // runs once the save finishes or fails.
        transaction.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                DialogUtils.sharedInstance().hideLoading();
                // On failure only the loading dialog closes; gold stays untouched and the tip does
                // not open.
                if (e == null) {
                    // Deducts from the locally cached balance, e.g. 12 gold with a price of 5
                    // becomes 7, then saves the user in the background.
                    ParseUser.getCurrentUser().put(AppConstant.OBJECT_USER_GOLD, ParseUser.getCurrentUser().getInt(AppConstant.OBJECT_USER_GOLD) - match.getInt(AppConstant.OBJECT_MATCH_PRICE));
                    ParseUser.getCurrentUser().saveInBackground();
                    EventBus.getDefault().post(new EventMessage(EventMessage.EVENT_MESSAGE_USER_CHANGE));

                    Intent intent = new Intent(getActivity(), TipDetailActivity.class);
                    ParseProxyObject obj = new ParseProxyObject(match);
                    intent.putExtra(AppConstant.OBJECT_MATCH_CLASS, obj);
                    startActivity(intent);
                }
            }
        });
    }

}
