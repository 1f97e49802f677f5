/*
 * Shows banner and full-screen ads inside a LinearLayout, choosing the ad unit from the shared
 * list of ad configs that AppInstance holds. Each show call stores the context, rolls a number
 * from 0 to 9, and takes the first config whose type matches the wanted position and whose rate is
 * above the roll. The banner path builds and attaches one AdView, and later calls only request a
 * new ad for it. The popup path builds a new interstitial on each call, and that interstitial
 * shows itself once it loads.
 */
package com.renvato.tip.betting.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvato.tip.betting.entity.AppConstant;
import com.renvato.tip.betting.entity.AppInstance;
import com.renvato.tip.betting.utils.ViewUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.ParseObject;

import java.util.Random;

public class AdsView extends LinearLayout{
	
	private Context context;
	private AdView admobBanner;
	private ParseObject adsConfig;
	
	public AdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AdsView(Context context) {
		super(context);
		this.context = context;
	}
	
	public enum FujiAdsPosition {
	    None("None"),
	    Bottom("Bottom"),
	    Popup("Full");

	    private final String position;

	    private FujiAdsPosition(String pos) {
	        position = pos;
	    }

	    /**
	     * The match ignores case, so a config type of "full" selects Popup; a null type matches no
	     * position.
	     */
	    public boolean equalsPos(String pos) {
	        return (pos == null)? false:position.equalsIgnoreCase(pos);
	    }

	    public String toString() {
	        return this.position;
	    }
	}
	
	public void showBannerAds(Context context, FujiAdsPosition pos) {
		this.context = context;
		// A config is picked only while no banner exists. If nothing is picked, adsConfig stays
		// null and the next call rolls again.
		if (admobBanner == null) {
			// the configured rate is a chance out of 10 for this ad to be picked
			int draw = new Random().nextInt(10);
			for (int i = 0; i < AppInstance.getAdsConfigs().size(); ++i) {
				ParseObject config = AppInstance.getAdsConfigs().get(i);
				if (pos.equalsPos(config.getString(AppConstant.OBJECT_ADVERTISE_TYPE))) {
					// The loop stops at the first match, so list order matters. With a roll of 3,
					// a rate of 4 is picked and a rate of 3 is skipped; a rate of 10 or more
					// always wins and 0 never does.
					if (draw < config.getInt(AppConstant.OBJECT_ADVERTISE_RATE)) {
						adsConfig = config;
						break;
					}
				}
			}
			if (adsConfig != null) {
				presentAdMob();
			}
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			admobBanner.loadAd(adRequest);
		}
		
	}
	
	private void presentAdMob() {
		// The layout is made visible only when a banner is actually created.
		this.setVisibility(View.VISIBLE);
		admobBanner = new AdView(context);
		admobBanner.setAdSize(AdSize.BANNER);
		admobBanner.setAdUnitId(adsConfig.getString(AppConstant.OBJECT_ADVERTISE_ADMOBID));

		// Full width and 50 dp tall, the height of a standard banner.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
		(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(50));
		layoutParams.gravity = Gravity.CENTER;
		admobBanner.setLayoutParams(layoutParams);

		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("5127E89E00B7B0299A8895291BB5A54D")
        .build();
		admobBanner.loadAd(adRequest);

		// The AdView is attached after its load request is sent, and the ad appears in it when the
		// response arrives.
		this.addView(admobBanner);
		Log.d("ADMOBID AdView", adsConfig.getString(AppConstant.OBJECT_ADVERTISE_ADMOBID));
	}
	
	public void showPopupAds(Context context) {
		this.context = context;
		ParseObject adsPopup = null;
		// The same roll-and-first-match rule as the banner, checked against Popup configs only,
		// with a fresh roll on every call.
		int draw = new Random().nextInt(10);
		for (int i = 0; i < AppInstance.getAdsConfigs().size(); ++i) {
			ParseObject config = AppInstance.getAdsConfigs().get(i);
			if (FujiAdsPosition.Popup.equalsPos(config.getString(AppConstant.OBJECT_ADVERTISE_TYPE))) {
				if (draw < config.getInt(AppConstant.OBJECT_ADVERTISE_RATE)) {
					adsPopup = config;
					break;
				}
			}
		}

		if (adsPopup != null) {
			popupAdmob(adsPopup);
		}
		
	}
	
	private void popupAdmob(final ParseObject adsPopup) {
		final InterstitialAd interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(adsPopup.getString(AppConstant.OBJECT_ADVERTISE_ADMOBID));

        // The show call happens in the load callback, so the interstitial appears only after a
        // successful load and not at all if loading fails.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("5127E89E00B7B0299A8895291BB5A54D")
        .build();
        
        interstitialAd.loadAd(adRequest);
        Log.d("ADMOBID InterstitialAd", adsPopup.getString(AppConstant.OBJECT_ADVERTISE_ADMOBID));
	}
}
