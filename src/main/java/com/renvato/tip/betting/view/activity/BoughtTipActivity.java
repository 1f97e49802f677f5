/*
 * Shows the signed-in user's bought tips by chaining two Parse queries: first the user's purchase
 * transactions, then the matches those transactions point to, newest first. The second query runs
 * inside the first one's callback, and its result replaces the adapter's list. Swipe-to-refresh
 * reruns the same chain. Tapping a row opens TipDetailActivity with that match. A shared
 * DialogUtils loading dialog is shown and hidden around each query. A failure in either query
 * stops the refresh spinner and shows an alert.
 */
package com.renvato.tip.betting.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvato.tip.betting.R;
import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.utils.DialogUtils;
import com.renvato.tip.betting.utils.ParseProxyObject;
import com.renvato.tip.betting.view.adapter.TipListAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoughtTipActivity extends AppCompatActivity {
    private SwipeRefreshLayout refreshLayout;
    private ListView listTip;
    private TipListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bought_tip);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_bought_tip_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Tip");

        // bindUI must run before loadData, because loadData's callbacks write to adapter and
        // refreshLayout, which are only assigned in bindUI.
        bindUI();
        loadData();
    }

    private void bindUI() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_tip_list_layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reruns the whole two-query chain. The spinner is cleared either in the
                // final match callback or in showError.
                loadData();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.md_red_500,
                R.color.md_orange_500,
                R.color.md_green_500,
                R.color.md_blue_500);
        listTip = (ListView) findViewById(R.id.fragment_tip_list_tip);

        adapter = new TipListAdapter(BoughtTipActivity.this);
        listTip.setAdapter(adapter);
        listTip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BoughtTipActivity.this, TipDetailActivity.class);
                // The ParseObject is wrapped in ParseProxyObject so it can be passed to putExtra
                // as an Intent extra under the match class key.
                ParseProxyObject obj = new ParseProxyObject(adapter.getItem(position));
                intent.putExtra(AppConstant.OBJECT_MATCH_CLASS, obj);
                startActivity(intent);
            }
        });
    }

    private void loadData(){
        //get all purchase transactions of the user, then the matches they refer to
        DialogUtils.sharedInstance().showLoading(BoughtTipActivity.this);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstant.OBJECT_TRANSACTION_CLASS);
        query.whereEqualTo(AppConstant.OBJECT_TRANSACTION_USER, ParseUser.getCurrentUser());
        query.whereEqualTo(AppConstant.OBJECT_TRANSACTION_TYPE, AppConstant.OBJECT_TRANSACTION_TYPE_PURCHASE);
        // At most 100 purchase transactions are read per load, so further purchases are not
        // listed.
        query.setLimit(100);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // The first dialog is hidden here before the result is checked, so it is closed on
                // both success and failure.
                DialogUtils.sharedInstance().hideLoading();
                if (e != null) {
                    showError();
                    return;
                }
                // Ids are collected in transaction order and may repeat. For example, transactions
                // for matches A, B and A give [A, B, A]. The contained-in query still returns A
                // and B once each.
                List<String> listItem = new ArrayList<String>();
                if (list != null) {
                    for (int i=0;i < list.size(); i++){
                        ParseObject match = list.get(i).getParseObject(AppConstant.OBJECT_TRANSACTION_MATCH);
                        listItem.add(match.getObjectId());
                    }
                }

                // A new loading dialog is needed because the previous one was hidden at the start
                // of this callback.
                DialogUtils.sharedInstance().showLoading(BoughtTipActivity.this);
                ParseQuery<ParseObject> q = ParseQuery.getQuery(AppConstant.OBJECT_MATCH_CLASS);
                q.whereContainedIn(AppConstant.OBJECT_MATCH_ID, listItem);
                q.orderByDescending(AppConstant.OBJECT_MATCH_DATE);
                q.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        DialogUtils.sharedInstance().hideLoading();
                        if (e != null) {
                            showError();
                            return;
                        }
                        // The adapter's list is replaced wholesale rather than merged, so a
                        // refresh drops rows that are no longer returned.
                        adapter.listItem = list;
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void showError() {
        // The spinner is stopped here as well, so a failed pull-to-refresh does not stay in the
        // refreshing state.
        refreshLayout.setRefreshing(false);
        DialogUtils.sharedInstance().showAlert(BoughtTipActivity.this, "", "An error occurred. Please try again later!", Arrays.asList("OK"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up arrow, enabled in onCreate, simply closes this screen and returns
            // to the previous one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
