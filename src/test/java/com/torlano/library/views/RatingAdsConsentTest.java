/*
 * Robolectric tests of three start-up rules in MainActivity and the screens around it. The rating
 * prompt is driven by four preference keys: version, done, the time it falls due and a count of
 * uses, and each start of MainActivity counts one use and may show the dialog. Interstitials
 * depend on the wall clock: none within 30 s of a start or within an hour of the last one, stored
 * under press_last_interstitial. Consent is requested at start and its form completes when the
 * static statusAfterUpdate says it is required.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.torlano.library.AppHarness;
import com.torlano.library.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


public class RatingAdsConsentTest extends AppHarness {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Counters of the current version: the prompt is due after 15 days and 30 uses. */
    static void rateCounters(long time, int uses) {
        // press_rate_time is the moment the prompt falls due; after a reset it is 15 days ahead.
        // Each start then adds one to press_rate_uses.
        preferences().edit().putString("press_rate_version", model().getAppVersion()).putBoolean("press_rate_done", false)
                .putLong("press_rate_time", time).putInt("press_rate_uses", uses).commit();
    }

    private MainActivity main;

    AlertDialog startAndGetRateDialog() {
        // Resetting first keeps a dialog from an earlier start from being returned; any dialog
        // titled otherwise yields null.
        ShadowAlertDialog.reset();
        main = MainActivityTest.startMain().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && shadowOf(dialog).getTitle().equals(RuntimeEnvironment.getApplication().getString(R.string.rate_title)) ? dialog : null;
    }

    /** The button of the dialog pressed; its listener runs on the main thread. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The button's work is posted to the main thread, so the looper is idled before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratePromptAfter15DaysAnd30UsesThenItsButtons() {
        // The due time has just passed and 29 uses plus this start make 30, so the prompt shows.
        rateCounters(System.currentTimeMillis() - 1, 29);
        AlertDialog dialog = startAndGetRateDialog();
        // rate now: no store app here, so the store's web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlano.paris"));
        installAppFor(web);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(preferences().getBoolean("press_rate_done", false));
        // With done set, the next start shows no prompt.
        assertNull(startAndGetRateDialog());
    }

    @Test
    public void rateRules() {
        // a new version starts the counters again: 15 days and 1 use
        preferences().edit().putString("press_rate_version", "old").putBoolean("press_rate_done", true).commit();
        assertNull(startAndGetRateDialog());
        assertEquals(1, preferences().getInt("press_rate_uses", 0));
        assertFalse(preferences().getBoolean("press_rate_done", true));
        long in15Days = preferences().getLong("press_rate_time", 0) - System.currentTimeMillis();
        assertTrue(Math.abs(in15Days - 15 * DAY) < 60000);

        // 30 uses but not yet the day: counted, no prompt
        rateCounters(System.currentTimeMillis() + DAY, 29);
        assertNull(startAndGetRateDialog());
        assertEquals(30, preferences().getInt("press_rate_uses", 0));

        // the day but 29 uses: no prompt
        rateCounters(System.currentTimeMillis() - 1, 28);
        assertNull(startAndGetRateDialog());

        // later: two more days
        rateCounters(System.currentTimeMillis() - 1, 29);
        // The neutral button moves the due time to 2 days from now, so the next start shows
        // nothing.
        press(startAndGetRateDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Math.abs(preferences().getLong("press_rate_time", 0) - System.currentTimeMillis() - 2 * DAY) < 60000);
        assertNull(startAndGetRateDialog());

        // never: not for this version
        rateCounters(System.currentTimeMillis() - 1, 29);
        // The negative button sets done; the reset below sets done to false, and storing true
        // again shows that done alone suppresses a prompt that is otherwise due.
        press(startAndGetRateDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preferences().getBoolean("press_rate_done", false));
        rateCounters(System.currentTimeMillis() - 1, 29);
        preferences().edit().putBoolean("press_rate_done", true).commit();
        assertNull(startAndGetRateDialog());
    }

    /** Closes a channel screen, then lets the 500 ms before the interstitial pass. */
    static void closeChannel() {
        ChannelActivityTest.openChannel("quotidien", "une").onClickClose(null);
        // idleFor moves the main looper's clock 1 s on, past the 500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void interstitialAfterTheHourAnd30SecondsAfterTheStart() throws Exception {
        // the last interstitial two hours ago
        preferences().edit().putLong("press_last_interstitial", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        MainActivityTest.startMain();
        // The static counter is read first and later compared with it, so shows from earlier tests
        // cancel out.
        int shown = InterstitialAd.shownCount;
        closeChannel();
        assertEquals("not within 30 s of the start", shown, InterstitialAd.shownCount);

        // the 30 s count in the wall clock's time
        Thread.sleep(31000);
        closeChannel();
        assertEquals(shown + 1, InterstitialAd.shownCount);
        // Showing an interstitial stores its time as the new last one.
        assertTrue(System.currentTimeMillis() - preferences().getLong("press_last_interstitial", 0) < 60000);

        // the next one an hour later only
        // the 30 s count in the wall clock's time
        Thread.sleep(31000);
        // 31 s later is still within the hour since the last interstitial, so the count does not
        // move.
        closeChannel();
        assertEquals(shown + 1, InterstitialAd.shownCount);
    }

    @Test
    public void interstitialClockStartsOnTheFirstLaunchAfterIt() {
        // With no stored time, the first start only writes the current time and shows none.
        MainActivityTest.startMain();
        // the first start only starts the clock
        assertTrue(System.currentTimeMillis() - preferences().getLong("press_last_interstitial", 0) < 60000);
    }

    @Test
    public void consentIsRequestedAtStartAndItsFormShownWhenRequired() {
        // The static field makes the next consent update report REQUIRED, so the form runs and the
        // status turns OBTAINED.
        ConsentInformation.statusAfterUpdate = ConsentInformation.ConsentStatus.REQUIRED;
        try {
            MainActivity main = MainActivityTest.startMain().get();
            ConsentInformation consent = UserMessagingPlatform.getConsentInformation(main);
            assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getConsentStatus());
            assertTrue(consent.canRequestAds());
        } finally {
            // The static field is restored even on failure, so later tests see NOT_REQUIRED.
            ConsentInformation.statusAfterUpdate = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        }
    }
}
