/*
 * Stand-in for the StartApp ad SDK's interstitial, which no package registry serves: StartApp's
 * ad service is not rebuilt, so no ad loads and none shows.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public void showAd() {
    }

    public void onBackPressed() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
