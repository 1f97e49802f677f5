package com.renvato.tip.betting.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.parse.ParseObject;
import com.renvato.tip.betting.R;
import com.renvato.tip.betting.listener.IApiListener;
import com.renvato.tip.betting.utils.ApiRequestController;
import com.renvato.tip.betting.utils.ApiRequestStatus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state: the ad configs fetched at startup, the team logo switch and the update check.
 */
public class AppInstance {
    private static List<ParseObject> adsConfigs = new ArrayList<ParseObject>();

    public static void setAdsConfigs(List<ParseObject> configs) {
        adsConfigs = configs;
    }

    public static List<ParseObject> getAdsConfigs() {
        return adsConfigs;
    }

    /**
     * Logos show when the config switched them on, unless this build's version code is the one
     * for which the config hides them.
     */
    public static boolean isShowTeamLogo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean(AppConstant.UDKEY_BOOL_ANDROID_SHOW_TEAM_LOGO, false)) {
            return false;
        }
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return versionCode != preferences.getInt(AppConstant.UDKEY_INT_ANDROID_LOGO_HIDE_VERSION_CODE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Fetches the update JSON and reports it, or the error, to the listener.
     */
    public static void checkAppUpdate(Context context, final IApiListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, context.getString(R.string.update_url), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onComplete(ApiRequestStatus.Success, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onComplete(ApiRequestStatus.Failed, error);
                    }
                });
        ApiRequestController.getInstance(context).addToRequestQueue(request);
    }
}
