package com.torlano.library.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.torlano.library.R;
import com.torlano.library.model.Model;

/**
 * Base of the library's activities: the Model, the layout direction, the device kind and the screen
 * measures in points (dp).
 */
public abstract class ParentActivity extends FragmentActivity {

    protected Model model;
    /** Right to left: only when the app supports it and the locale asks for it. */
    protected boolean isRTL;
    /** Tablets are the screens at least 600 dp wide on their smallest side. */
    protected boolean onTablet;
    private int loadingCount = 0;

    private static final String PREF_NIGHT_MODE = "press_night_mode";
    private boolean createdInNightMode;

    /** The night mode chosen in SetupActivity overrides the platform's, in every screen. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base);
        if (Model.getInstance().app.isSupportingNightMode() && preferences.contains(PREF_NIGHT_MODE)) {
            Configuration configuration = new Configuration();
            configuration.uiMode = (base.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (preferences.getBoolean(PREF_NIGHT_MODE, false) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            applyOverrideConfiguration(configuration);
        }
    }

    public boolean isNightMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public void setNightMode(boolean night) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_NIGHT_MODE, night).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen made before the night mode changed follows it when it comes back.
        if (model.app.isSupportingNightMode() && createdInNightMode != PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PREF_NIGHT_MODE, createdInNightMode)) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createdInNightMode = isNightMode();
        model = Model.getInstance();
        isRTL = model.app.isSupportingRTL() && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        onTablet = getSmallestWidthInPoints() >= 600;
        super.onCreate(savedInstanceState);
    }

    public float getScreenDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public int getScreenWidthInPoints() {
        return getResources().getConfiguration().screenWidthDp;
    }

    public int getSmallestWidthInPoints() {
        return getResources().getConfiguration().smallestScreenWidthDp;
    }

    /** Height in points of the bottom ad banner that the pages leave room for. */
    public int getAdmobHeight() {
        return 50;
    }

    public void dialogAlert(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public void dialogAlert(int title, int text) {
        dialogAlert(getString(title), getString(text));
    }

    /** Starts the activity; false when no app can open the intent. */
    public boolean myStartActivity(Intent intent) {
        if (intent.resolveActivity(getPackageManager()) == null) {
            return false;
        }
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Shows the activity_message layout: a title, a text and the button that is returned. */
    protected Button showMessage(CharSequence title, CharSequence text, int button) {
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(title);
        ((TextView) findViewById(R.id.message_text)).setText(text);
        Button messageButton = findViewById(R.id.message_button);
        messageButton.setText(button);
        return messageButton;
    }

    /** With the extra shouldSelectOne, the screen is not left before a favourite channel is chosen. */
    protected boolean refuseCloseWithoutFavorite() {
        if (getIntent().getBooleanExtra("shouldSelectOne", false) && model.getFavoriteChannels().size() == 0) {
            dialogAlert(R.string.warning, R.string.select_one);
            return true;
        }
        return false;
    }

    public boolean isDestroyedCompat() {
        return isDestroyed();
    }

    /** The loading indicator shows while at least one startLoading has no stopLoading yet. */
    public void startLoading() {
        loadingCount++;
        updateLoading();
    }

    public void stopLoading() {
        if (loadingCount > 0) loadingCount--;
        updateLoading();
    }

    private void updateLoading() {
        View indicator = findViewById(R.id.loading_indicator);
        if (indicator != null) {
            indicator.setVisibility(loadingCount > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
