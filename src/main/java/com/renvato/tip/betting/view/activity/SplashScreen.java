/*
 * Shows the splash layout while three background Parse fetches run, then opens MainActivity and
 * closes itself. Remote config goes into default shared preferences; the purchase packages and the
 * Android ad configs are pinned in the local datastore under the same constants used as their
 * class names, and the ads are also handed to AppInstance. A shared pending count starts at 3, and
 * each fetch callback decrements it whether or not it succeeded. A separate thread polls that
 * count every 200 ms and moves on when it reaches zero or after 100 polls.
 */
package com.renvato.tip.betting.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvato.tip.betting.R;
import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.utils.NetworkUtils;
import com.parse.ConfigCallback;
import com.parse.FindCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.startapp.android.publish.StartAppSDK;

import java.util.List;

public class SplashScreen extends Activity {
	/**
	 * Counts remaining polls, not time: 100 polls at 200 ms each cap the wait at roughly 20
	 * seconds.
	 */
	private float timeout = 100;
	// volatile: the fetch callbacks count it down on the main thread while the polling thread reads it
	private volatile int running = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		// Init startapp
		StartAppSDK.init(this, AppConstant.STARTAPP_ID, true);
		// Only a warning; the fetches still start and their callbacks still report back.
		if (!NetworkUtils.isNetworkOnline(this)) {
			Toast.makeText(this, getString(R.string.alert_check_network), Toast.LENGTH_SHORT).show();
		}
		
		// The count of fetches still pending. It must equal the number of callbacks started below
		// that decrement it, which are getConfig, getListPackage and getAdsConfig.
		running = 3;
		// Started after running is set to 3, so the loop cannot see zero before any fetch has
		// begun.
		Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupted sleep ends the wait early and still falls through to open
                // MainActivity.
                try {
                    while (running > 0 && timeout > 0) {
                        Thread.sleep(200);
                        timeout--;
                    }
                } catch (Exception e) {
                }
               
                // once loading is done or timed out, open the main activity
				Intent i = new Intent(getBaseContext(), MainActivity.class);
				startActivity(i);
				// Removes the splash from the back stack, so Back from MainActivity does not
				// return here.
				finish();
			}
		});
		myThread.start();
		
		getConfig();
		getListPackage();
		getAdsConfig();
	}
	
	
	private void getAdsConfig(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstant.OBJECT_ADVERTISE_CLASS);
		query.whereContains(AppConstant.OBJECT_ADVERTISE_OS, AppConstant.OBJECT_ADVERTISE_OS_ANDROID);
		query.findInBackground(new FindCallback<ParseObject>() {
		  public void done(List<ParseObject> objects, ParseException e) {
		    if (e == null) {
		    	try {
		    		// Clearing the pin first leaves only the latest ad rows stored locally.
		    		ParseObject.unpinAll(AppConstant.OBJECT_ADVERTISE_CLASS);
		    		ParseObject.pinAll(AppConstant.OBJECT_ADVERTISE_CLASS, objects);
		    		AppInstance.setAdsConfigs(objects);
					
				} catch (Exception ex) {
					Log.d("[ERROR]", ex.getMessage());
				}
		    }
		    // Decremented on failure too, so a failed query does not hold the splash until the
		    // timeout.
		    running--;
		  }
		});
	}
	
	/**
	 * Caches every purchase package under its class pin, which NavDrawerListAdapter later reads,
	 * sorted, without going to the network.
	 */
	private void getListPackage(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstant.OBJECT_PURCHASE_CLASS);
		query.findInBackground(new FindCallback<ParseObject>() {
		  public void done(List<ParseObject> objects, ParseException e) {
		    if (e == null) {
		    	try {
		    		ParseObject.unpinAll(AppConstant.OBJECT_PURCHASE_CLASS);
					ParseObject.pinAll(AppConstant.OBJECT_PURCHASE_CLASS, objects);
				} catch (Exception ex) {
					Log.d("[ERROR]", ex.getMessage());
				}
		    }
		    running--;
		  }
		});
	}
	
	private void getConfig(){
		ParseConfig.getInBackground(new ConfigCallback() {
			  public void done(ParseConfig config, ParseException e) {
				try {
					if (e == null) {
						// The defaults apply when a key is absent from the fetched config.
						boolean showTeamLogo = config.getBoolean("AndroidShowTeamLogo", false);
						int logoHideVersion = config.getInt("BettingHideLogoVersionCode", 0);
						
						SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
					    SharedPreferences.Editor edit = userDetails.edit();					
						edit.putBoolean(AppConstant.UDKEY_BOOL_ANDROID_SHOW_TEAM_LOGO, showTeamLogo);
						edit.putInt(AppConstant.UDKEY_INT_ANDROID_LOGO_HIDE_VERSION_CODE, logoHideVersion);
						// commit writes synchronously before the count is decremented, so these
						// values are stored before this fetch counts as done.
						edit.commit();
					} else {
						Toast.makeText(SplashScreen.this, getString(R.string.alert_check_network), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Log.d("[ERROR]", ex.getMessage());
				}
				
				running--;
			  }
			});
	}
}
