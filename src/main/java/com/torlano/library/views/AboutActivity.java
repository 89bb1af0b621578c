/*
 * Fills the shared message screen with the app name and a version line built from model data, and
 * finishes when its single button is pressed.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;

import com.torlano.library.R;

/**
 * The app's name, version and build.
 */
public class AboutActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(model.getAppName(), getString(R.string.about_version, model.getAppVersion(), model.app.getBuild()), R.string.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
