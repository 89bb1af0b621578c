package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;

import com.torlano.library.R;

/**
 * Onboarding message: the title, text and button of its extras (string ids); the button returns
 * RESULT_OK.
 */
public class WelcomeActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(getText(getIntent().getIntExtra("title", R.string.welcome_title)),
                getText(getIntent().getIntExtra("text", R.string.welcome_text)),
                getIntent().getIntExtra("button", R.string.welcome_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
