package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;

/**
 * Choice of the favourite channels on a phone (of the extra country, else the selected one). With
 * the extra shouldSelectOne it is not left before one is chosen.
 */
public class SelectEditorActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SelectChannelFragment.newInstance(true, getIntent().getStringExtra("country")))
                    .commit();
        }
    }

    public void onClickCloseSelectChannel(View view) {
        if (!refuseCloseWithoutFavorite()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onClickCloseSelectChannel(null);
    }
}
