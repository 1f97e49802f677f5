/*
 * Stand-in for the StartApp ad SDK, which no package registry serves: StartApp's ad service is
 * not rebuilt, so init has nothing to set up.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
