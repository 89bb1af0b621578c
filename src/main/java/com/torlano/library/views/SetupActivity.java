/*
 * Builds the settings screen from the app's flags: a night-mode switch, hidden unless night mode
 * is supported, and one checkbox per entry of the app's comma-separated language list, only when
 * languages are managed. Each change is written at once; there is no save step.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.torlano.library.R;

/**
 * The settings that the app's flags turn on: night mode, and the languages of the channels.
 */
public class SetupActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        Switch night = findViewById(R.id.setup_night);
        night.setVisibility(model.app.isSupportingNightMode() ? View.VISIBLE : View.GONE);
        // The state is set before the listener is attached, so setting it does not call
        // setNightMode and recreate.
        night.setChecked(isNightMode());
        night.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNightMode(isChecked);
                // recreate() rebuilds the activity so the new mode applies; onCreate then reads
                // isNightMode() again.
                recreate();
            }
        });

        LinearLayout languages = findViewById(R.id.setup_languages);
        if (model.app.isManagingLanguages()) {
            // Example: "fr,en" gives two boxes, fr and en; each entry is used as it stands,
            // without trimming.
            for (final String language : model.app.getLanguages().split(",")) {
                CheckBox box = new CheckBox(this);
                box.setText(language);
                // Checked before its listener is attached, so the first state is not written back
                // to the model.
                box.setChecked(model.getSelectedLanguages().contains(language));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        model.setLanguageSelected(language, isChecked);
                    }
                });
                languages.addView(box);
            }
        }
    }

    public void onClickClose(View view) {
        finish();
    }
}
