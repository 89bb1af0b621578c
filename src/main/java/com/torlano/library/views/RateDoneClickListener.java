package com.torlano.library.views;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Dialog button that stops rating prompts for this app version.
 */
class RateDoneClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    RateDoneClickListener(final MainActivity activity) {
        mainActivity = activity;
    }
    public void onClick(DialogInterface dialog, int id) {
        // L'utilisateur a choisi de ne plus noter (et va annuler)
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
        // The flag resets on the next version.
        editor.putBoolean(MainActivity.PREF_RATE_DONE, true);
        editor.apply();
        dialog.cancel();
    }
}
