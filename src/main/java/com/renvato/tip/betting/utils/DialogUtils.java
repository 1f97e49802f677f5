package com.renvato.tip.betting.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * Alerts with one button for each title, and one loading dialog at a time.
 */
public class DialogUtils {
    private static DialogUtils instance;

    private ProgressDialog loading;

    public static synchronized DialogUtils sharedInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    /**
     * The first title is the positive button, the second the negative one and a third the
     * neutral one; each takes the listener at the same place.
     */
    public void showAlert(Context context, String title, String message, List<String> buttonTitles,
                          DialogInterface.OnClickListener... listeners) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        for (int i = 0; i < buttonTitles.size(); i++) {
            DialogInterface.OnClickListener listener = i < listeners.length ? listeners[i] : null;
            if (i == 0) {
                builder.setPositiveButton(buttonTitles.get(i), listener);
            } else if (i == 1) {
                builder.setNegativeButton(buttonTitles.get(i), listener);
            } else {
                builder.setNeutralButton(buttonTitles.get(i), listener);
            }
        }
        builder.show();
    }

    public void showLoading(Context context) {
        hideLoading();
        loading = ProgressDialog.show(context, "", "Loading...", true);
    }

    public void hideLoading() {
        if (loading != null) {
            try {
                loading.dismiss();
            } catch (RuntimeException ignore) {
                // its window has gone with its activity
            }
            loading = null;
        }
    }
}
