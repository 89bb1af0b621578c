/*
 * Shows a fixed message whose button opens the store listing of the app id that the configuration
 * holds in redirect_play.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.torlano.library.R;

/**
 * Says that the app has moved and opens the store page that the configuration's redirect_play names.
 */
public class RedirectActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(getText(R.string.redirect_title), getText(R.string.redirect_text), R.string.redirect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = model.getConfig().redirect_play;
                // The market: link is tried first; when myStartActivity returns false, the same id
                // is opened as a web page instead.
                if (!myStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)))) {
                    myStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                }
            }
        });
    }
}
