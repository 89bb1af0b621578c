/*
 * Robolectric tests that drive the app's secondary screens as a user would: search on phone and
 * tablet, the about screen, night mode from the setup, language filtering of channels and the
 * location-based nearby page. Most tests start the main activity, call one of its click handlers
 * directly with a null view, take the intent it started from OnboardingTest.nextStarted and build
 * the target activity from that intent, so its extras arrive as in the app. Content that the app
 * fills in later is checked through waitFor with a condition rather than asserted at once.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlano.library.AppHarness;
import com.torlano.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

public class ScreensTest extends AppHarness {

    /**
     * Fires the same editor action as the keyboard's search key, then returns the results list
     * without waiting, so callers decide whether to expect an adapter at once or wait for one.
     */
    static ListView search(SearchActivity activity, String words) {
        EditText field = activity.findViewById(R.id.search_field);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return activity.findViewById(R.id.search_results);
    }

    @Test
    public void searchFindsPostsByAWordOfTheirTitleAndOpensOne() {
        MainActivity main = MainActivityTest.startMain().get();
        main.onClickSearch(null);
        Intent intent = OnboardingTest.nextStarted(main, SearchActivity.class);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // A query of only spaces must leave the list without an adapter, which the next assertion
        // checks.
        ListView results = search(activity, "   ");
        assertNull(results.getAdapter());
        // The title has "Bourse" capitalised, so this also shows that the match ignores case;
        // ApiServer folds both the query and the title to lower case without accents before
        // comparing whole words.
        search(activity, "bourse");
        waitFor("the results", () -> results.getAdapter() != null);
        assertEquals(1, results.getCount());
        // Builds row 0 outside any layout pass and reads its texts, the first being the post
        // title.
        assertEquals("La Bourse de Paris termine en hausse", texts(results.getAdapter().getView(0, null, results)).get(0));
        shadowOf(results).performItemClick(0);
        assertEquals(PostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSearchOpensTheResultInTheOverlay() {
        MainActivity main = MainActivityTest.startMain().get();
        main.onClickSearch(null);
        Intent intent = OnboardingTest.nextStarted(main, SearchActivityTablet.class);
        SearchActivity activity = Robolectric.buildActivity(SearchActivityTablet.class, intent).setup().get();
        // Two words: ApiServer keeps a post only when its title contains every word of the query.
        ListView results = search(activity, "Prix immobilier");
        waitFor("the results", () -> results.getAdapter() != null);
        assertEquals(1, results.getCount());
        shadowOf(results).performItemClick(0);
        // On a tablet the click shows the post inside the same activity, so the test waits for the
        // overlay layout instead of checking for a started PostActivity.
        waitFor("the post view", () -> activity.findViewById(R.id.view_post_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aboutShowsNameVersionAndBuild() {
        MainActivity main = MainActivityTest.startMain().get();
        main.onClickMenu(null);
        main.onClickAbout(null);
        Intent intent = OnboardingTest.nextStarted(main, AboutActivity.class);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Presse Française", texts(about.findViewById(R.id.message_title)).get(0));
        assertEquals("Version 4.2 (build 3929)", texts(about.findViewById(R.id.message_text)).get(0));
    }

    @Test
    public void setupSwitchesNightModeAndTheScreensFollowIt() {
        // The controller is kept, not just the activity, so that main can be paused and resumed
        // after the setup change.
        ActivityController<MainActivity> main = MainActivityTest.startMain();
        main.get().onClickMenu(null);
        main.get().onClickSetup(null);
        Intent intent = OnboardingTest.nextStarted(main.get(), SetupActivity.class);
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        Switch night = setup.get().findViewById(R.id.setup_night);
        assertEquals(View.VISIBLE, night.getVisibility());
        night.setChecked(true);
        waitFor("the setup in night mode", () -> setup.get().isNightMode());
        // The page colour resolved after the switch must come from the night resources.
        assertEquals(0xFF121212, setup.get().getColor(R.color.page_color));
        // the platform's list rows take the night theme's light text
        ListView countries = Robolectric.buildActivity(ChangeCountryActivity.class).setup().get().findViewById(R.id.list);
        // A freshly built activity after the switch shows whether the change reaches other
        // screens; luminance runs from 0 to 1, so above 0.5 means light text.
        assertTrue(Color.luminance(((TextView) countries.getAdapter().getView(0, null, countries)).getCurrentTextColor()) > 0.5f);

        main.pause().resume();
        waitFor("the main screen in night mode", () -> main.get().isNightMode());
        // uiMode also carries the device type bits, so it is masked before comparing with the
        // night flag.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void setupLanguagesFilterTheChannels() {
        // Turns on language management with French and English chosen before the setup screen is
        // built.
        OnboardingTest.restart(Map.of("isManagingLanguages", true, "getLanguages", "fr,en"));
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        LinearLayout languages = setup.findViewById(R.id.setup_languages);
        // One checkbox per configured language, here 2.
        assertEquals(2, languages.getChildCount());
        // Editor 1 of category 4 has two channels while both languages are selected.
        assertEquals(2, model().getEditorsAndChannelsOfCategory(model().categories.get(4)).get(1).getListChannel().size());
        ((CheckBox) languages.getChildAt(1)).setChecked(false);
        // Unchecking the box must announce the change as a languages_updated broadcast.
        assertTrue(ChannelActivityTest.broadcasts().contains("languages_updated"));
        // Lumière TV keeps only its French channel in the videos
        assertEquals(1, model().getEditorsAndChannelsOfCategory(model().categories.get(4)).get(1).getListChannel().size());
    }

    @Test
    public void locationGrantedRefreshesTheNearbyPage() {
        OnboardingTest.restart(Map.of("isManagingLocation", true));
        MainActivity main = MainActivityTest.startMain().get();
        // Page 5 of the main pager is the nearby page.
        Fragment nearby = MainFragmentTabletTest.openPage(main, 5);
        // the page asks for the permission once it shows, 100 ms after the move
        waitFor("the local channels and the permission request", () -> texts(nearby.getView()).contains("Les Régions - Lyon")
                && shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        Location lille = new Location(LocationManager.NETWORK_PROVIDER);
        lille.setLatitude(50.63);
        lille.setLongitude(3.06);
        // The last known location is set before the grant, so it is already there when the app
        // reacts to the permission result.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lille);
        // The grant is recorded in the application so permission checks pass, then the result is
        // handed to the activity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(1337, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Requiring Lyon to disappear shows the list is reloaded for the new place, not merely
        // extended.
        waitFor("the nearest channel first", () -> texts(nearby.getView()).contains("Les Régions - Lille")
                && !texts(nearby.getView()).contains("Les Régions - Lyon"));
    }
}
