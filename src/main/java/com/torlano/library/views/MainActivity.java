/*
 * Runs the app's main screen: a ViewPager with one page per model category, a slide-in category
 * menu that drives the same pager, and on tablets a select-channel overlay fragment. lastPosition
 * records which page is shown, and selectPage treats it as the page being left, so callers call
 * selectPage before they update it. onCreate registers broadcast receivers for "model_loaded",
 * "country_updated" and "present_interstitial", and onDestroy unregisters them. Launch and
 * new-intent extras open a post, a channel or an alert. A fresh start then chooses between the
 * welcome flow, a redirect screen and a rating prompt, and handles ad consent and interstitial
 * timing.
 */
package com.torlano.library.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torlano.library.R;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressCountry;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Uses model, isRTL, onTablet, getScreenDensity, dialogAlert, isDestroyedCompat and
 * presentPostPager from ActivityWithPostPager. None of them is declared in this class.
 */
public final class MainActivity extends ActivityWithPostPager {

    /**
     * The rating dialog's buttons (MarketRateClickListener, RateLaterClickListener and
     * RateDoneClickListener) write PREF_RATE_DONE and PREF_RATE_TIME.
     */
    private static final String PREF_RATE_VERSION = "press_rate_version";
    /**
     * Package-private so the dialog listeners in this package can set it. While it is true for the
     * saved version, rateTheApp neither counts launches nor prompts.
     */
    static final String PREF_RATE_DONE = "press_rate_done";
    /**
     * Epoch milliseconds before which no prompt is shown. rateTheApp sets it 15 days ahead when a
     * new version is first seen, and the "later" button sets it two days ahead.
     */
    static final String PREF_RATE_TIME = "press_rate_time";
    /**
     * Number of launches counted for the saved version. A prompt needs the incremented count to
     * reach 30.
     */
    private static final String PREF_RATE_USES = "press_rate_uses";
    /**
     * Epoch milliseconds of the last interstitial shown, or of the first check. 0 means nothing
     * has been stored yet.
     */
    private static final String PREF_LAST_INTERSTITIAL = "press_last_interstitial";
    /**
     * Request code passed to requestPermissions. It is matched in onRequestPermissionsResult
     * before location updates start.
     */
    private static final int LOCATION_REQUEST = 1337;
    /**
     * Bundle key under which onSaveInstanceState stores lastPosition so onCreate can reopen the
     * same page.
     */
    private static final String STATE_LAST_POSITION = "menu_last_position";
    /**
     * Bundle flag, written only on tablets, that tells onRestoreInstanceState to reopen the
     * select-channel overlay.
     */
    private static final String STATE_SELECT_CHANNEL = "state_main_select_channel";
    /**
     * Set when this activity restarts itself after a country change, so the new instance opens the
     * second category instead of the first.
     */
    private static final String EXTRA_DID_CHANGE_COUNTRY = "did_change_country";
    /**
     * Request codes for the three WelcomeActivity launches. onActivityResult tells them apart to
     * choose the next step of the welcome flow.
     */
    private static final int WELCOME_RESULT_CODE = 999;
    private static final int WELCOME_STEP1_RESULT_CODE = 998;
    private static final int WELCOME_STEP2_RESULT_CODE = 997;

    /**
     * Obtained in onCreate; no events are logged through it in this class.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Nulled in onDestroy, which is why every delayed runnable checks it again before use.
     */
    private ViewPager mPager;
    /**
     * Adapter index of the page treated as visible. It is kept within 0 to categories.size() - 1
     * in onCreate. In RTL layouts the first category is the highest index.
     */
    private int lastPosition = 0;
    /**
     * True while the slide-out animation runs, so a second hide request is ignored until
     * onAnimationEnd clears it.
     */
    private boolean isHidingMenu = false;
    /**
     * Set true once the country chooser is opened from welcome step 1.
     */
    private boolean shouldShowWelcome2 = false;
    /**
     * True between the start and end of the overlay's close animation, so repeated taps or back
     * presses don't start it twice.
     */
    private boolean isClosingSelectChannel = false;
    /**
     * The tablet overlay fragment while it is open, otherwise null. onBackPressed and
     * onSaveInstanceState use its nullness to tell whether the overlay is showing.
     */
    Fragment selectChannelFragment;

    /**
     * Kept as a field so the asynchronous consent callbacks can read the updated status.
     */
    private ConsentInformation consentInformation;

    /**
     * Each receiver field is non-null only while its receiver is registered. The null checks in
     * onCreate keep a receiver from being registered twice, and onDestroy unregisters each one.
     */
    private BroadcastReceiver modelLoadedReceiver;
    private BroadcastReceiver modelLoadedForIntentReceiver;
    private BroadcastReceiver countryUpdatedReceiver;
    private BroadcastReceiver presentInterstitialReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Starts the Mobile Ads SDK. The completion callback is empty, so ad loading below does
        // not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // Ad audio plays at 30% of the app volume (the argument is a 0 to 1 fraction).
        MobileAds.setAppVolume(0.3f);

        setContentView(R.layout.activity_main);

        // Tints the platform overscroll glow and edge drawables with the header separator color
        // before the pager can draw them.
        brandGlowEffect(this, ContextCompat.getColor(MainActivity.this, R.color.header_separator_color));

        // Fragment pager
        mPager = findViewById(R.id.viewPager);

        // Local copy captured by the listeners and receivers created below.
        boolean isRTL = this.isRTL;
        // The adapter starts with zero pages. It gets categories now only if the model is already
        // usable; otherwise modelLoadedReceiver fills the pager later.
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
        if (model.isLoaded() || (model.categories != null && model.categories.size() > 0)) {
            adapter.setCategories(model.categories);
        }
        // 10 dp converted to pixels. For example, a density of 2.0 gives a 20 px gap between
        // pages.
        mPager.setPageMargin((int) (10 * getScreenDensity()));
        mPager.setPageMarginDrawable(R.color.page_margin_color);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {
                // Selection is handled only when a swipe settles. A drag that springs back leaves
                // the same current item, and selectPage then does nothing.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int position = mPager.getCurrentItem();
                    // selectPage must run before lastPosition changes, because it reads
                    // lastPosition as the page being hidden.
                    selectPage(position);
                    lastPosition = position;
                }
            }
            @Override
            public void onPageSelected(int i) {}
        });

        // Menu
        final ListView listView = findViewById(R.id.menu_list);
        // The menu shows the same category list as the pager, plus a country row in multi-country
        // apps.
        listView.setAdapter(new MenuListAdapter(model.categories));
        // The click is handled only after the menu has slid out, through the hideMenu completion.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            hideMenu(true, new HideMenuCompletion() {
                @Override
                void onCompletion() {
                    // Pour les applis multi-country, la cellule du pays est en position 1
                    int correctPos = position;
                    // A non-null country means row 1 is the country row, so later rows are one
                    // past their category index. For example, row 3 maps to category 2, and row 0
                    // stays category 0.
                    PressCountry country = ((MenuListAdapter) listView.getAdapter()).country;
                    if (country != null) {
                        if (correctPos == 1) { // Country
                            // Row 1 opens the country chooser instead of a page.
                            Intent intent = new Intent(MainActivity.this, ChangeCountryActivity.class);
                            startActivity(intent);
                            if (onTablet) {
                                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
                            } else {
                                overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                            }
                            return;
                        } else if (correctPos > 1) { // Categories
                            correctPos--;
                        }
                    }

                    if (isRTL) {
                        // RTL pagers list categories in reverse. With 5 pages, category 0 maps to
                        // page 4 and category 3 to page 1.
                        correctPos = mPager.getAdapter().getCount() - 1 - correctPos;
                    }
                    int currentPos = mPager.getCurrentItem();
                    if (correctPos != currentPos) {
                        // Only a move to a neighbouring page is animated. For example, going from
                        // page 2 to page 3 scrolls, while going from page 2 to page 5 jumps.
                        mPager.setCurrentItem(correctPos, correctPos == currentPos + 1 || correctPos == currentPos - 1);
                        selectPage(correctPos);
                        lastPosition = correctPos;
                    } else {
                        // Tapping the category already shown scrolls that page's list to the top
                        // instead of changing pages.
                        Fragment fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(correctPos);
                        if (fragment != null) {
                            if (fragment instanceof MainFragmentTablet) {
                                ((MainFragmentTablet) fragment).smoothScrollTop();
                            } else if (fragment instanceof MainFragment) {
                                ((MainFragment) fragment).smoothScrollTop();
                            }
                        }
                    }
                }
            });
        });

        // Launch extras are acted on only for a fresh creation that did not come from the recents
        // list, so a push is not replayed on rotation or when reopened from history.
        if (savedInstanceState == null && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) && getIntent().getExtras() != null) {
            if (model.isLoaded()) {
                managePushForIntent(getIntent());
            } else {
                // Push routing needs the channel configuration, so it waits for the first
                // "model_loaded" broadcast. The receiver re-reads getIntent() at that time.
                if (modelLoadedForIntentReceiver == null) {
                    modelLoadedForIntentReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals("model_loaded")) {
                                managePushForIntent(getIntent());
                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter("model_loaded");
                    // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within
                    // the app.
                    ContextCompat.registerReceiver(this, modelLoadedForIntentReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            }
        }

        // Once the model loads, the pager is rebuilt. Old page fragments are removed from the
        // fragment manager, a fresh adapter receives the categories, and the view jumps to the
        // first category, which is the last index in RTL.
        if (!model.isLoaded() && modelLoadedReceiver == null) {
            modelLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("model_loaded")) {

                        ((MenuListAdapter) listView.getAdapter()).setCategories(model.categories);
                        ((MainPagerAdapter) mPager.getAdapter()).removeAllPages();
                        // A new adapter instance is needed here because removeAllPages leaves the
                        // old one with null categories.
                        mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
                        ((MainPagerAdapter) mPager.getAdapter()).setCategories(model.categories);
                        lastPosition = isRTL ? model.categories.size() - 1 : 0;
                        mPager.setCurrentItem(lastPosition, false);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("model_loaded");
            ContextCompat.registerReceiver(this, modelLoadedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Only multi-country apps listen for country changes.
        if (model.app.isMultiCountry() && countryUpdatedReceiver == null) {
            countryUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("model_loaded") || intent.getAction().equals("country_updated")) {

                        if (model.app.isMultiCountry()) {
                            if (!intent.getAction().equals("model_loaded")) {
                                if (intent.getAction().equals("country_updated")) {
                                    // Le pays a changé, je redémarre la MainActivity complètement
                                    Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
                                    mainIntent.putExtra(EXTRA_DID_CHANGE_COUNTRY, true);
                                    startActivity(mainIntent);
                                    finish();
                                }
                            }
                        }
                    }
                }
            };
            // The filter admits only "country_updated", even though the receiver also checks for
            // "model_loaded".
            IntentFilter intentFilter = new IntentFilter("country_updated");
            ContextCompat.registerReceiver(this, countryUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (savedInstanceState != null) {
            // A recreated activity returns to its saved page.
            lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION, 0);
        } else {
            if (getIntent().getBooleanExtra(EXTRA_DID_CHANGE_COUNTRY, false) && model.welcomeStepMulti == 0) {
                // Le pays est changé par l'utilisateur => aller sur les news générales
                lastPosition = isRTL && model.categories.size() > 1 ? model.categories.size() - 2 : 1;
            } else {
                lastPosition = isRTL ? model.categories.size() - 1 : 0;
            }
        }
        // Garder la position dans les bornes de la liste des catégories
        if (lastPosition >= model.categories.size()) {
            // The clamp keeps the position valid. With an empty category list, the position
            // becomes -1 first and then 0 on the next check.
            lastPosition = model.categories.size() - 1;
        }
        if (lastPosition < 0) {
            lastPosition = 0;
        }
        // The pager already shows index 0, so only other positions need to be set.
        if (lastPosition > 0) {
            // Position sauvegardée
            mPager.setCurrentItem(lastPosition, false);
        }

        // Welcome screens appear only on a fresh creation. Multi-country apps run a two-step flow
        // driven by welcomeStepMulti; other apps show one screen after a first install.
        // onActivityResult continues each flow.
        if (savedInstanceState == null) {
            if (model.app.isMultiCountry()) {
                if (model.welcomeStepMulti == 1) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    intent.putExtra("title", R.string.welcome_title_step_1);
                    intent.putExtra("text", R.string.welcome_text_step_1);
                    intent.putExtra("button", R.string.welcome_button);
                    startActivityForResult(intent, WELCOME_STEP1_RESULT_CODE);
                } else if (model.welcomeStepMulti == 2) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    intent.putExtra("title", R.string.welcome_title_step_2);
                    intent.putExtra("text", R.string.welcome_text_step_2);
                    intent.putExtra("button", R.string.welcome_button);
                    startActivityForResult(intent, WELCOME_STEP2_RESULT_CODE);
                }
            } else {
                if (model.firstLaunchAfterInstall) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    intent.putExtra("title", R.string.welcome_title);
                    intent.putExtra("text", R.string.welcome_text);
                    intent.putExtra("button", R.string.welcome_button);
                    startActivityForResult(intent, WELCOME_RESULT_CODE);
                }
            }
        }

        // The redirect or rating prompt appears only when no welcome flow is pending. A non-empty
        // redirect_play opens RedirectActivity, and the rating check is then skipped for this
        // launch.
        if (savedInstanceState == null && (!model.firstLaunchAfterInstall && model.welcomeStepMulti == 0)) {
            if (model.getConfig().redirect_play != null && model.getConfig().redirect_play.length() > 0) {
                startActivity(new Intent(this, RedirectActivity.class));
                overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
            } else if (savedInstanceState == null) {
                rateTheApp();
            }
        }

        // RGPD policy

        // Set tag for under age of consent.
        // Here, it is set to false to inform Google that the
        // user is not under the age of consent.

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        int consentStatus = consentInformation.getConsentStatus();
        // A consent update is requested only when no answer is stored yet. The form is loaded and
        // shown only if the refreshed status is REQUIRED.
        if (consentStatus != ConsentInformation.ConsentStatus.OBTAINED && consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInformation.requestConsentInfoUpdate(this, params,
                    () -> { // The consent information state was updated.

                        // You are now ready to check if a form is
                        // available.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            UserMessagingPlatform.loadConsentForm(this,
                                    consentForm -> {
                                        consentForm.show(MainActivity.this,
                                                formError -> {

                                                    if (formError != null) {
                                                        // Consent not obtained in current session.
                                                        return;
                                                    }

                                                    // Third-party ad requests
                                                    if (consentInformation.canRequestAds()) {

                                                    }

                                                });
                                    },
                                    formError -> {
                                    });
                        }
                    },
                    requestConsentError -> {

                    });
        }

        // L'interstitial ads
        if (shouldPresentInterstitial()) {
            // Preloading the ad now lets a later "present_interstitial" broadcast show it without
            // waiting for a load.
            requestInterstitial();
        }
        if (presentInterstitialReceiver == null) {
            presentInterstitialReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("present_interstitial")) {
                        // The ad is shown 500 ms after the broadcast. presentInterstitial then
                        // checks every condition again.
                        new Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                presentInterstitial();
                            }
                        }, 500);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("present_interstitial");
            ContextCompat.registerReceiver(this, presentInterstitialReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Asks for coarse location only when the app manages location and the runtime permission model
     * applies (API 23 and later). The answer arrives in onRequestPermissionsResult under
     * LOCATION_REQUEST.
     */
    public void requestLocationIfNotGranted() {
        if (model.app.isManagingLocation() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_REQUEST);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A push that reaches the running activity is routed the same way as a launch intent, but
        // without waiting for the model.
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            managePushForIntent(intent);
         }
    }

    /**
     * Routes push extras. "editor" plus "channel", with an optional "country" in multi-country
     * apps, find a channel; then a numeric "post" opens that post, and otherwise the channel
     * screen opens. If either code is missing, "title" plus "text" become an alert. An unknown
     * channel or a missing title does nothing.
     */
    private void managePushForIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String editorCode = null;
                String channelCode = null;
                String postCodeString = null;
                int postCode = 0;
                String country = extras.getString("country");
                editorCode = extras.getString("editor");
                channelCode = extras.getString("channel");
                if (editorCode != null && channelCode != null) {
                    PressChannel channel;
                    if (model.app.isMultiCountry() && country != null && country.length() > 0) {
                        // The country-aware lookup applies only when a non-empty country was sent.
                        channel = model.getConfig().getChannelWithCode(country, editorCode, channelCode);
                    } else {
                        channel = model.getConfig().getChannelWithCode(editorCode, channelCode);
                    }
                    if (channel != null) {
                        postCodeString = extras.getString("post");
                        postCode = 0;
                        if (postCodeString != null) {
                            try {
                                // A non-numeric post such as "abc", or "0", leaves postCode at 0,
                                // so the channel opens instead.
                                postCode = Integer.parseInt(postCodeString);
                            } catch (NumberFormatException e) {
                                postCode = 0;
                            }
                        }

                        if (postCode != 0) {
                            // Ouvrir le post
                            PressPost post = new PressPost();
                            post.setId(postCode);
                            post.setChannelId(channel.getNum());
                            final ArrayList<PressPost> listPosts = new ArrayList<>();
                            listPosts.add(post);
                            // Tablets show the post in this activity's pager; phones start
                            // PostActivity with the same codes so it can find the channel.
                            if (onTablet) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        presentPostPager(listPosts, channel, 0, true, false);
                                    }
                                });
                            } else {
                                Intent postIntent = new Intent(this, PostActivity.class);
                                postIntent.putExtra("listPosts", listPosts);
                                if (model.app.isMultiCountry() && country != null && country.length() > 0) {
                                    postIntent.putExtra("country", country);
                                }
                                postIntent.putExtra("editor", editorCode);
                                postIntent.putExtra("channel", channelCode);
                                postIntent.putExtra("pos", 0);
                                postIntent.putExtra("more", true);
                                postIntent.putExtra("saved", false);
                                startActivity(postIntent);
                                overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                            }
                        } else {
                            // Ouvrir la chaîne
                            Intent channelIntent = new Intent(this, ChannelActivity.class);
                            if (model.app.isMultiCountry() && country != null && country.length() > 0) {
                                channelIntent.putExtra("country", country);
                            }
                            channelIntent.putExtra("editor", editorCode);
                            channelIntent.putExtra("channel", channelCode);
                            startActivity(channelIntent);
                            overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                        }
                    }
                } else {
                    String title = extras.getString("title");
                    String text = extras.getString("text");
                    if (title != null && text != null) {
                        dialogAlert(title, text);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three welcome request codes lead to different next steps, and each follow-up is
        // delayed by 500 ms after the welcome screen returns.
        if (requestCode == WELCOME_RESULT_CODE) {
            // The single-screen welcome opens the favourites chooser only while this is still the
            // first launch after install.
            if (resultCode == Activity.RESULT_OK && model.firstLaunchAfterInstall) {
                new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSelectChannel(true);
                    }
                }, 500);
            }
        } else if (requestCode == WELCOME_STEP1_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Finishing step 1 advances the model to step 2 before the country chooser opens.
                model.welcomeStepMulti = 2;
                new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Afficher pays sélection
                        Intent intent = new Intent(MainActivity.this, ChangeCountryActivity.class);
                        startActivity(intent);
                        if (onTablet) {
                            overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
                        } else {
                            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                        }
                        shouldShowWelcome2 = true;
                    }
                }, 500);
            }
        } else if (requestCode == WELCOME_STEP2_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Finishing step 2 ends the multi-country welcome, so later starts skip it.
                model.welcomeStepMulti = 0;
                new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Afficher le select channel
                        openSelectChannel(false);
                    }
                }, 500);
            }
        }
    }

    /**
     * Saves the page index, and on tablets whether the overlay was open, before the superclass
     * saves the view hierarchy.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(STATE_LAST_POSITION, lastPosition);
        if (onTablet && selectChannelFragment != null) {
            savedInstanceState.putBoolean(STATE_SELECT_CHANNEL, true);
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored overlay always opens in non-favourites mode, whatever mode it had before.
        if (onTablet && savedInstanceState != null) {
            boolean showSelectChannelFragment = savedInstanceState.getBoolean(STATE_SELECT_CHANNEL, false);
            if (showSelectChannelFragment) {
                openSelectChannel(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Location updates start only if the coarse permission is now granted; a denial changes
        // nothing.
        if (requestCode == LOCATION_REQUEST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    model.startLocationUpdates();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Tears down what onCreate set up: it detaches the adapter, drops any loaded ad, and
     * unregisters each receiver that was registered, nulling it.
     */
    protected void onDestroy() {
        if (mPager != null) {
            mPager.setAdapter(null);
            mPager = null;
        }
        if (interstitial != null) {
            interstitial = null;
        }

        if (modelLoadedReceiver != null) {
            unregisterReceiver(modelLoadedReceiver);
            modelLoadedReceiver = null;
        }
        if (modelLoadedForIntentReceiver != null) {
            unregisterReceiver(modelLoadedForIntentReceiver);
            modelLoadedForIntentReceiver = null;
        }
        if (countryUpdatedReceiver != null) {
            unregisterReceiver(countryUpdatedReceiver);
            countryUpdatedReceiver = null;
        }
        if (presentInterstitialReceiver != null) {
            unregisterReceiver(presentInterstitialReceiver);
            presentInterstitialReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Clears isHidingMenu so the next hide works, and slides the menu in only if it is fully
     * hidden.
     */
    private void showMenu() {
        isHidingMenu = false;
        final View menuGroup = findViewById(R.id.menu_group);
        if (menuGroup.getVisibility() == View.GONE) {
            menuGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.menu_background).setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.menu_slide_in);
            findViewById(R.id.menu_layout).startAnimation(anim);
        }
    }

    private void hideMenu() {
        hideMenu(true, null);
    }

    /**
     * Callback that hideMenu runs after the menu has finished hiding, used to delay navigation
     * until the slide-out ends.
     */
    private abstract class HideMenuCompletion {
        abstract void onCompletion();
    }

    /**
     * Does nothing while a hide is already running or when the menu is not visible, and in those
     * cases completion is not called. Without animation, the menu hides at once and completion is
     * not called either.
     */
    private void hideMenu(boolean animated, HideMenuCompletion completion) {
        if (!isHidingMenu) {
            final View menuGroup = findViewById(R.id.menu_group);
            if (menuGroup.getVisibility() == View.VISIBLE) {
                // The dimming background disappears immediately, while the menu panel itself
                // slides out.
                findViewById(R.id.menu_background).setVisibility(View.GONE);
                if (animated) {
                    isHidingMenu = true;
                    View menu = findViewById(R.id.menu_layout);
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.menu_slide_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation arg0) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            menuGroup.setVisibility(View.GONE);
                            // Toujours retourner là tout en haut de la liste des catégories pour
                            // que la prochaine fois on tombe sur le haut de la liste.
                            ListView listView = findViewById(R.id.menu_list);
                            // The list is scrolled back to its first row so the menu reopens at
                            // the top.
                            listView.setSelection(0);
                            listView.setSelectionFromTop(0, 0);

                            if (completion != null) {
                                // The completion is posted 50 ms after the menu is gone, so
                                // navigation starts once the hide has taken effect.
                                menuGroup.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        completion.onCompletion();
                                    }
                                }, 50);
                            }
                            isHidingMenu = false;
                        }
                    });
                    menu.startAnimation(anim);
                } else {
                    menuGroup.setVisibility(View.GONE);
                    // Toujours retourner là tout en haut de la liste des catégories pour
                    // que la prochaine fois on tombe sur le haut de la liste.
                    ListView listView = findViewById(R.id.menu_list);
                    listView.setSelection(0);
                    listView.setSelectionFromTop(0, 0);
                    isHidingMenu = false;
                }
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The window background uses the page margin color, the same color shown between pager
        // pages.
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.page_margin_color));

        // Dire au fragment de la page courante qu'il est visible
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPager != null) {
                    if (mPager.getAdapter() != null) {
                        Fragment fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(lastPosition);
                        if (fragment != null) {
                            ((FragmentVisibilityInterface) fragment).fragmentBecomeVisible();
                        }
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Does nothing when the position equals lastPosition, which is why callers update lastPosition
     * afterwards. previousPos is captured now, because lastPosition changes before the runnable
     * runs 100 ms later. The new page is then told it is visible, and the old one is told it is
     * hidden if it is still attached.
     */
    private void selectPage(int position) {
        if (mPager != null && position != lastPosition) {
            final int previousPos = lastPosition;
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null) {
                        if (mPager.getAdapter() != null) {
                            Fragment fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(position);
                            if (fragment != null) {
                                ((FragmentVisibilityInterface) fragment).fragmentBecomeVisible();
                            }
                            fragment = ((MainPagerAdapter) mPager.getAdapter()).getRegisteredFragment(previousPos);
                            if (fragment != null && fragment.isAdded()) {
                                ((FragmentVisibilityInterface) fragment).fragmentBecomeHidden();
                            }
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Looks up the platform's overscroll glow and edge drawables by name. A lookup returns 0 when
     * the platform has no such drawable, and that drawable is then skipped. Each drawable found
     * gets an SRC_IN color filter in the given color.
     */
    private static void brandGlowEffect(Context context, int color) {
        //select the correct glow drawable
        int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (glowDrawableId != 0) {
            Drawable androidGlow = ContextCompat.getDrawable(context, glowDrawableId);
            if (androidGlow != null) {
                androidGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        //select the correct edge drawable
        int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        if (edgeDrawableId != 0) {
            Drawable androidEdge = ContextCompat.getDrawable(context, edgeDrawableId);
            if (androidEdge != null) {
                androidEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Menu rows are the categories, plus one country row at position 1 when the app is
     * multi-country and a country is selected.
     */
    private class MenuListAdapter extends BaseAdapter {

        private ArrayList<PressCategory> categories;
        private PressCountry country;
        private ImageLoader imageLoader = null;

        MenuListAdapter(ArrayList<PressCategory> categories) {
            // The constructor copies the list, so later changes to model.categories do not reach
            // the menu until setCategories runs.
            this.categories = categories != null ? new ArrayList<>(categories) : null;
            this.country = model.app.isMultiCountry() ? model.selectedCountry : null;
        }

        public int getCount() {
            // For example, 5 categories plus a selected country give 6 rows, and a null category
            // list with no country gives 0.
            return (this.categories != null ? this.categories.size() : 0) + (country != null ? 1 : 0);
        }

        /**
         * With a country row, position 0 returns category 0, position 1 returns null, and position
         * n > 1 returns category n - 1. For example, position 4 returns categories[3].
         * Out-of-range positions return null.
         */
        public Object getItem(int position) {
            if (this.categories != null && this.categories.size() > 0) {
                if (country != null) {
                    if (position == 0) {
                        return this.categories.get(0);
                    } else if (position == 1) {
                        return null;
                    } else if (position > 1) {
                        int correctPos = position - 1;
                        if (correctPos < this.categories.size()) {
                            return this.categories.get(correctPos);
                        }
                    }
                    return null;
                } else if (position < this.categories.size()) {
                    return this.categories.get(position);
                }
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * In multi-country apps, the first and last rows use the main layout, row 1 uses the
         * country layout, and the other rows use the bulleted sub layout. Rows without a category
         * show "???". The single-country path reuses convertView and expects its tag to be a
         * ViewHolder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (model.app.isMultiCountry()) {
                // The first and last rows are always inflated fresh, so their different holder
                // types never reach the recycling branch below.
                if (position == 0 || position == getCount() - 1) {
                    convertView = getLayoutInflater().inflate(R.layout.item_menu_multi_main, parent, false);
                    ViewHolderMain holder = new ViewHolderMain();
                    holder.textView = convertView.findViewById(R.id.menu_text);
                    if (!isRTL) {
                        holder.textView.setGravity(Gravity.LEFT);
                    }
                    convertView.setTag(holder);

                    PressCategory category = (PressCategory) getItem(position);
                    if (category != null) {
                        holder.textView.setText(category.getLocalName());
                    } else {
                        holder.textView.setText("???");
                    }
                    return convertView;
                }

                if (position == 1 && country != null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_menu_multi_country, parent, false);
                    ViewHolderCountry holder = new ViewHolderCountry();
                    holder.flag = convertView.findViewById(R.id.menu_flag);
                    holder.textView = convertView.findViewById(R.id.menu_text);
                    if (!isRTL) {
                        holder.textView.setGravity(Gravity.LEFT);
                    }
                    convertView.setTag(holder);

                    Bitmap flag = null;
                    // The asset name ends in "@2x.png" when the screen density is above 1.0, and
                    // in ".png" otherwise.
                    String flagName = country.getCode() + (getScreenDensity() > 1.0 ? "@2x.png" : ".png");
                    try {
                        // The bundled asset is tried first. Only if it cannot be decoded is the
                        // same file name loaded from the model's flag folder URL.
                        InputStream ims = getAssets().open("countries/" + flagName);
                        flag = BitmapFactory.decodeStream(ims);
                        ims.close();
                    } catch (IOException ignored) {
                    } catch (Throwable ignored) {
                        // Any other throwable, such as an out-of-memory error while decoding,
                        // requests garbage collection and leaves flag null.
                        System.gc();
                    }

                    if (flag != null) {
                        holder.flag.setImageBitmap(flag);
                    } else {
                        holder.flag.setImageBitmap(null);
                        // The loader is created on first need and then reused by this adapter.
                        if (imageLoader == null) {
                            imageLoader = new ImageLoader(MainActivity.this);
                        }
                        imageLoader.DisplayImage(model.getFlagFolderURL() + flagName, holder.flag, false, null);
                    }

                    holder.textView.setText(country.getLocalName());

                    return convertView;
                }

                ViewHolder holder;
                // A recycled view whose tag is not a ViewHolder, such as a main-row view, is
                // inflated again instead of being cast.
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                    convertView = getLayoutInflater().inflate(R.layout.item_menu_multi_sub, parent, false);
                    holder = new ViewHolder();
                    holder.textView = convertView.findViewById(R.id.menu_text);
                    if (!isRTL) {
                        holder.textView.setGravity(Gravity.LEFT);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                PressCategory category = (PressCategory) getItem(position);
                if (category != null) {
                    holder.textView.setText("• " + category.getLocalName());
                } else {
                    holder.textView.setText("???");
                }

                return convertView;
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_menu, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.menu_text);
                if (!isRTL) {
                    holder.textView.setGravity(Gravity.LEFT);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PressCategory category = (PressCategory) getItem(position);
            if (category != null) {
                holder.textView.setText(category.getShortTitle());
            } else {
                holder.textView.setText("???");
            }

            return convertView;
        }

        /**
         * Unlike the constructor, this stores the given list itself rather than a copy. It also
         * refreshes the country row before the redraw.
         */
        public void setCategories(ArrayList<PressCategory> categories) {
            this.categories = categories;
            this.country = model.app.isMultiCountry() ? model.selectedCountry : null;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView textView;
        }

        private class ViewHolderCountry {
            ImageView flag;
            TextView textView;
        }

        private class ViewHolderMain {
            TextView textView;
        }
    }

    /**
     * Only opens the menu; the menu's own click handling closes it.
     */
    public void onClickMenu(View view) {
        showMenu();
    }

    public void onClickSearch(View view) {
        Intent intent = new Intent(this, onTablet ? SearchActivityTablet.class : SearchActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_top_right_open, R.anim.activity_no_mouve);
    }

    /**
     * The About, Setup and favourites actions each start only after hideMenu's completion, so the
     * slide-out ends before the next screen animates in.
     */
    public void onClickAbout(View view) {
        hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        });
    }

    public void onClickSetup(View view) {
        hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        });
    }

    public void onClickFav(View view) {
        hideMenu(true, new HideMenuCompletion() {
            @Override
            void onCompletion() {
                openSelectChannel(true);
            }
        });
    }

    /**
     * Does nothing until the model is loaded. Tablets add a SelectChannelFragment overlay in the
     * given mode. Phones open the country or editor chooser, which must force a choice on the
     * first launch after install.
     */
    public void openSelectChannel(boolean fav) {
        if (!model.isLoaded()) {
            return;
        }

        if (onTablet) {
            findViewById(R.id.select_channel_fragment).setVisibility(View.VISIBLE);
            selectChannelFragment = SelectChannelFragment.newInstance(fav);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The overlay is kept off the back stack; onBackPressed closes it explicitly through
            // onClickCloseSelectChannel.
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction
            .add(R.id.select_channel_fragment, selectChannelFragment)
            .commit();
            isClosingSelectChannel = false;
        } else {
            if (model.app.isMultiCountry()) {
                Intent intent = new Intent(this, SelectCountryActivity.class);
                intent.putExtra("shouldSelectOne", model.firstLaunchAfterInstall);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            } else {
                Intent intent = new Intent(this, SelectEditorActivity.class);
                intent.putExtra("shouldSelectOne", model.firstLaunchAfterInstall);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_top_left_open, R.anim.activity_no_mouve);
            }
        }
    }

    /**
     * The overlay closes only if setup is finished (no first launch and no pending multi-country
     * step) or at least one favourite channel exists. Otherwise a warning asks the user to select
     * one, and the overlay stays open.
     */
    public void onClickCloseSelectChannel(View view) {
        if (isClosingSelectChannel) {
            return;
        }
        if (!model.firstLaunchAfterInstall && model.welcomeStepMulti == 0 || model.getFavoriteChannels().size() != 0) {

            isClosingSelectChannel = true;
            View selectChannelLayout = findViewById(R.id.select_channel_layout_anim);

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.activity_top_left_close);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {
                }
                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (selectChannelFragment != null) {
                        // commitAllowingStateLoss lets the removal go through even if the
                        // animation ends after the activity state has been saved.
                        getSupportFragmentManager().beginTransaction()
                        .remove(selectChannelFragment)
                        .commitAllowingStateLoss();
                        selectChannelFragment = null;
                    }
                    findViewById(R.id.select_channel_fragment).setVisibility(View.GONE);
                    isClosingSelectChannel = false;

                    // Closing the overlay also ends any pending multi-country welcome step.
                    model.welcomeStepMulti = 0;
                }
            });
            selectChannelLayout.startAnimation(anim);
        } else {
            dialogAlert(R.string.warning, R.string.select_one);
            return;
        }
    }

    public void onClickClose(View view) {
        hideMenu();
    }

    /**
     * In RTL the left button moves to a higher index. For example, from page 2 of 5 it goes to
     * page 3, but in left-to-right layouts it goes to page 1. At the end of the range it does
     * nothing.
     */
    public void onClickLeftButton(View view) {
        int pos = mPager.getCurrentItem();
        if (isRTL) {
            if (pos < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(pos + 1, true);
                selectPage(pos + 1);
                lastPosition = pos + 1;
            }
        } else if (pos > 0) {
            mPager.setCurrentItem(pos - 1, true);
            selectPage(pos - 1);
            lastPosition = pos - 1;
        }
    }

    /**
     * Mirror of the left button: in RTL it moves to a lower index, otherwise to a higher one, and
     * stops at the last valid page.
     */
    public void onClickRightButton(View view) {
        int pos = mPager.getCurrentItem();
        if (isRTL) {
            if (pos > 0) {
                mPager.setCurrentItem(pos - 1, true);
                selectPage(pos - 1);
                lastPosition = pos - 1;
            }
        } else if (pos < mPager.getAdapter().getCount() - 1) {
            mPager.setCurrentItem(pos + 1, true);
            selectPage(pos + 1);
            lastPosition = pos + 1;
        }
    }

    /**
     * Back is handled in this order: an open post goes to the superclass, an open menu is hidden,
     * an open overlay is closed, a page other than the first category returns to the first
     * category, and otherwise the superclass handles it.
     */
    public void onBackPressed() {
        View menuGroup = findViewById(R.id.menu_group);
        View viewPostLayout = findViewById(R.id.view_post_layout);

        if (viewPostLayout != null && viewPostLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if (menuGroup.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else if (selectChannelFragment != null) {
            onClickCloseSelectChannel(null);
        } else if ((!isRTL && lastPosition != 0) || (isRTL && lastPosition != mPager.getAdapter().getCount() - 1)) {
            if (!isRTL) {
                // The jump back is animated only from the neighbouring page, for example from
                // index 1 to index 0.
                mPager.setCurrentItem(0, 0 == lastPosition + 1 || 0 == lastPosition - 1);
                selectPage(0);
                lastPosition = 0;
            } else {
                int pos = mPager.getAdapter().getCount() - 1;
                mPager.setCurrentItem(pos, pos == lastPosition + 1 || pos == lastPosition - 1);
                selectPage(pos);
                lastPosition = pos;
            }
        } else {
            super.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mPager != null) {
            // After a configuration change, the saved page is set again 100 ms later, without
            // animation.
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null) {
                        mPager.setCurrentItem(lastPosition, false);
                        mPager.computeScroll();
                    }
                }
            }, 100);
        }
    }

    /**
     * Adapter qui contient le fragment du channel pour chaque catégorie.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * A private copy of the categories. null means zero pages, which is the state both before
         * setCategories and after removeAllPages.
         */
        private ArrayList<PressCategory> categories = null;

        /**
         * Fragments cached by position. Entries appear only when getItem creates them, and
         * getRegisteredFragment returns null for positions that have none.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();

        private MainPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }
        public int getCount() {
            return categories != null ? categories.size() : 0;
        }
        /**
         * Creates the tablet or phone page fragment for a position on first request, then returns
         * the cached one.
         */
        public Fragment getItem(int position) {
            Fragment fragment = registeredFragments.get(position);
            if (fragment == null) {
                if (onTablet) {
                    fragment = MainFragmentTablet.newInstance(position);
                } else {
                    fragment = MainFragment.newInstance(position);
                }
                registeredFragments.put(position, fragment);
            }
            return fragment;
        }
        private Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Copies the list and tells the pager to rebuild its pages.
         */
        void setCategories(ArrayList<PressCategory> categories) {
            this.categories = categories != null ? new ArrayList<>(categories) : null;
            notifyDataSetChanged();
        }

        /**
         * Synchronously removes every page fragment of the current device type from the fragment
         * manager, then empties the cache and categories, so a new adapter starts without leftover
         * pages.
         */
        public void removeAllPages() {

            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    if ((onTablet && fragment instanceof MainFragmentTablet) || (!onTablet && fragment instanceof MainFragment)) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                    }
                }
            }
            registeredFragments.clear();
            categories = null;
        }
    }

    /**
     * Counts launches per app version and returns true only when it shows the prompt. A version
     * not seen before stores itself with 1 use and a start time 15 days ahead. The prompt needs
     * both that time and an incremented count of 30, that is, the 30th launch of the version at
     * least 15 days after its first. The count is not saved on a prompting launch, so later
     * launches prompt again until a dialog button sets PREF_RATE_DONE or moves PREF_RATE_TIME
     * ahead.
     */
    private boolean rateTheApp() {

        String appVersion = model.getAppVersion();

        long now = (new Date()).getTime();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "xx" makes the very first run take the new-version branch.
        String saveVersion = preferences.getString(PREF_RATE_VERSION, "xx");
        boolean rateDone = preferences.getBoolean(PREF_RATE_DONE, false);
        long rateTime = preferences.getLong(PREF_RATE_TIME, 0);
        int rateUses = preferences.getInt(PREF_RATE_USES, 0);
        if (saveVersion.equals(appVersion)) {
            // La version n'a pas changé
            if (!rateDone) {
                // On n'a pas encore rate l'appli (ni ont clique sur "plus tard")
                rateUses++;
                if (now >= rateTime && rateUses >= 30) {
                    showRateDialog();
                    return true;
                } else {
                    // Incrémenter et enregistrer les vues de la dernière version
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(PREF_RATE_USES, rateUses);
                    editor.apply();
                }
            }
            // Pas de demande d'évaluation cette fois-ci
            return false;
        } else {
            // C'est une nouvelle version, je remets à zéro les paramètres et je replannifie le choix d'un rate

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_RATE_VERSION, appVersion);
            editor.putBoolean(PREF_RATE_DONE, false);
            editor.putInt(PREF_RATE_USES, 1);
            // 15 days is 1,296,000,000 ms, which still fits in int arithmetic before the addition
            // to the long value now.
            editor.putLong(PREF_RATE_TIME, now + (15 * 24 * 3600 * 1000)); // Apres 15 jours
            editor.apply();

            return false;
        }
    }

    /**
     * Asks the in-app review API for a ReviewInfo asynchronously and launches the review flow from
     * its completion listener. That path writes none of the rating preferences.
     */
    private void showRateDialog() {

        // Skipped while the activity is going away. Where the review API fails or throws, the app's
        // own dialog is shown instead, so the prompt can never crash the screen.
        if (!isFinishing() && !isDestroyedCompat()) {
            try {
                final ReviewManager manager = ReviewManagerFactory.create(this);
                if (manager != null) {
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(Task<ReviewInfo> task) {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                if (reviewInfo != null) {
                                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            // The flow has finished. The API does not indicate whether the user
                                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                                            // matter the result, we continue our app flow.
                                        }
                                    });
                                }
                            } else {
                                showAppRateDialog();
                            }
                        }
                    });
                }
            } catch (Throwable e) {
                showAppRateDialog();
            }
        }
    }

    /**
     * The app's own rating dialog, where the store's review flow cannot be had: rate now, later
     * (two days), or never for this version.
     */
    private void showAppRateDialog() {
        // The "now" button opens the store listing and sets PREF_RATE_DONE, "later" moves
        // PREF_RATE_TIME ahead, and "never" sets PREF_RATE_DONE.
        new AlertDialog.Builder(this).setTitle(R.string.rate_title).setMessage(R.string.rate_text)
                .setPositiveButton(R.string.rate_now, new MarketRateClickListener(this))
                .setNeutralButton(R.string.rate_later, new RateLaterClickListener(this))
                .setNegativeButton(R.string.rate_never, new RateDoneClickListener(this))
                .show();
    }

    /**
     * Stamping the current time restarts the one-hour wait between interstitials.
     */
    private void setDateLastInterstitialNow() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(PREF_LAST_INTERSTITIAL, (new Date()).getTime());
        editor.apply();
    }
    /**
     * Returns false on the first launch after an install or update. When no stamp exists, it
     * stores the current time and returns false, so the first ad waits at least an hour.
     * Afterwards it returns true once 3,600,000 ms separate now from the stamp; for example, a
     * stamp at 10:00 allows an ad from 11:00.
     */
    private boolean shouldPresentInterstitial() {

        if (model.firstLaunchAfterInstall || model.firstLaunchAfterUpdate) {
            return false;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long lastTime = preferences.getLong(PREF_LAST_INTERSTITIAL, 0);
        if (lastTime == 0) {
            setDateLastInterstitialNow();
            return false;
        } else {
            // Math.abs means a clock moved back by an hour or more also counts as an hour passed.
            return Math.abs((new Date()).getTime() - lastTime) >= 3600000; // 1H d'attente (3600 * 1000)
        }
    }

    // Interstitial
    private InterstitialAd interstitial;

    /**
     * Loads an interstitial only when an ad unit ID is configured. A loaded ad is kept in the
     * interstitial field, a failed load clears it, and exceptions thrown while building or loading
     * are ignored.
     */
    private void requestInterstitial() {
        String interstitialId = model.getAdmobInterstitialID();
        if (interstitialId != null && interstitialId.length() > 0) {

            try {
                AdRequest adRequest = new AdRequest.Builder()
                .build();

                InterstitialAd.load(
                    this,
                    interstitialId,
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            interstitial = ad;
                        }
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            interstitial = null;
                        }
                    }
                );
            } catch (Throwable e) {
                // Error loading Admob interstitial
            }
        }
    }

    /**
     * Shows an ad only while the activity is alive and the model has started. It also needs an ad
     * to be loaded, the hour gap in shouldPresentInterstitial to have passed, and more than 30 s
     * to have gone by since the model's last start; for example, a start 20 s ago skips the ad.
     * Without a loaded ad, it only requests one when an ad is due.
     */
    private void presentInterstitial() {

        if (!isFinishing() && !isDestroyedCompat() && model != null && model.isStarted()) {

            if (interstitial != null) {

                if (shouldPresentInterstitial()) {

                    long now = System.currentTimeMillis();
                    // 30 secondes minimum depuis le dernier passage en premier plan
                    if (Math.abs(now - model.getLastStart()) > 30 * 1000) {
                        try {
                            interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    if (model.isFlurryAvailable) {
                                    }
                                    // The ad is released once shown, so the next presentation
                                    // needs a fresh load.
                                    interstitial = null;
                                }
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                }
                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    // No interstitial to show
                                }
                            });

                            interstitial.show(this);
                            // The stamp is written right after show, so the hour gap counts from
                            // this display.
                            setDateLastInterstitialNow();
                        } catch (Throwable e) {
                        }
                    }
                }
            } else {
                if (shouldPresentInterstitial()) {
                    requestInterstitial();
                }
            }
        }
    }
}
