/*
 * Handles the rating dialog's positive button: it opens the app's store listing through the store
 * app, falls back to the web listing, then marks rating as done for the current version and closes
 * the dialog.
 */
package com.torlano.library.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

class MarketRateClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MarketRateClickListener(final MainActivity activity) {
        mainActivity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        // L'utilisateur a décidé de noter l'application sur Google Play
        final Uri uri = Uri.parse("market://details?id="+mainActivity.getApplicationContext().getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The web listing is tried only when myStartActivity returns false for the store-app
        // intent.
        if (!mainActivity.myStartActivity(goToMarket)) {
            final Uri uri2 = Uri.parse("https://play.google.com/store/apps/details?id="+mainActivity.getApplicationContext().getPackageName());
            final Intent goToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
            mainActivity.myStartActivity(goToMarket2);
        }

        // The flag is written whether or not either listing could be opened.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
        // Once true, rateTheApp never prompts again for this version.
        editor.putBoolean(MainActivity.PREF_RATE_DONE, true);
        editor.apply();
        dialog.cancel();
    }
}
