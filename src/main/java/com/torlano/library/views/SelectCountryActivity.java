package com.torlano.library.views;

import android.content.Intent;
import android.view.View;

import com.torlano.library.model.PressCountry;

/**
 * Multi-country apps on a phone: a country, then the choice of its favourite channels
 * (SelectEditorActivity). With the extra shouldSelectOne it is not left before one is chosen.
 */
public class SelectCountryActivity extends ChangeCountryActivity {

    @Override
    void onCountryChosen(PressCountry country) {
        Intent intent = new Intent(this, SelectEditorActivity.class);
        intent.putExtra("country", country.getCode());
        intent.putExtra("shouldSelectOne", getIntent().getBooleanExtra("shouldSelectOne", false));
        startActivity(intent);
        finish();
    }

    @Override
    public void onClickClose(View view) {
        if (!refuseCloseWithoutFavorite()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onClickClose(null);
    }
}
