package com.renvato.tip.betting;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;

/**
 * Initialises Parse, with the local datastore on (the startup fetches pin their results there),
 * against the server named in the settings, and Facebook sign-in through ParseFacebookUtils.
 */
public class TipBettingApplication extends Application {
    private static boolean parseInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse and Facebook keep their state in statics, which they allow to be set only once.
        if (parseInitialized) {
            return;
        }
        parseInitialized = true;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        ParseFacebookUtils.initialize(this);
    }
}
