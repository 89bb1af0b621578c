package com.torlano.library.views;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Date;

/**
 * Dialog button that postpones the rating prompt by two days.
 */
class RateLaterClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    RateLaterClickListener(final MainActivity activity) {
        mainActivity = activity;
    }
    public void onClick(DialogInterface dialog, int id) {
        // L'utilisateur a choisi plus tard
        // Informer dans deux jours
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
        // Two days is 172,800,000 ms, which fits in int arithmetic.
        editor.putLong(MainActivity.PREF_RATE_TIME, (new Date()).getTime() + (2 * 24 * 3600 * 1000)); // Apres 2 jours
        editor.apply();
        dialog.cancel();
    }
}
