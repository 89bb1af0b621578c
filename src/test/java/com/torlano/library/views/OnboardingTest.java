/*
 * Robolectric tests of onboarding: the welcome screens, the channel selection that insists on one
 * favourite, the multi-country steps, the menu entries and the redirect to a replacing app.
 * restart rebuilds the Model on the same Application behind a proxy of AppInterface that answers
 * some methods with fixed values. The activity started next is checked by nextStarted, and welcome
 * drives that screen with its result handed back by hand, since each started activity must be
 * built and its result delivered explicitly. The model from AppHarness, its preferences and its
 * broadcasts are shared across the steps.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.AppHarness;
import com.torlano.library.R;
import com.torlano.library.model.AppInterface;
import com.torlano.library.model.Model;
import com.torlano.paris.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.Map;

public class OnboardingTest extends AppHarness {

    /** The app started again on the same storage, with App's settings but for these answers. */
    static Model restart(Map<String, Object> answers) {
        // Calls named in answers return the fixed value, matched by method name only so all
        // overloads share it; every other call goes to a new App. The values must fit the return
        // types, as Boolean true for isMultiCountry or the String "100" for getBuild.
        App app = new App();
        AppInterface edition = (AppInterface) Proxy.newProxyInstance(AppInterface.class.getClassLoader(), new Class<?>[]{AppInterface.class},
                (proxy, m, args) -> answers.containsKey(m.getName()) ? answers.get(m.getName()) : m.invoke(app, args));
        // Built on the same Application, the model reads what earlier steps stored; load runs
        // asynchronously, hence the wait.
        Model model = Model.init(RuntimeEnvironment.getApplication(), edition);
        model.load();
        waitFor("the model", model::isLoaded);
        return model;
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        // peekNextStartedActivity does not consume the intent, and getNextStartedActivity does, so
        // each call takes one started activity in order.
        waitFor(expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The welcome screen that the activity started, its button pressed, its result handed back. */
    static void welcome(Activity activity, int title) {
        Intent intent = nextStarted(activity, WelcomeActivity.class);
        // A missing extra reads as 0, and resource ids are never 0, so an absent title fails the
        // comparison.
        assertEquals(title, intent.getIntExtra("title", 0));
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        welcome.findViewById(R.id.message_button).performClick();
        // The welcome button must end its screen with RESULT_OK before the result is passed back
        // to the starter.
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
    }

    static void chooseChannel(View selection, int row) {
        ListView list = selection.findViewById(R.id.select_channel_list);
        // The row is a position in the selection list's adapter.
        shadowOf(list).performItemClick(row);
    }

    @Test
    public void phoneFirstLaunchInsistsOnAFavoriteThenLaterStartsSkipIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        welcome(main, R.string.welcome_title);
        Intent intent = nextStarted(main, SelectEditorActivity.class);
        // On a first launch the selection requires one favourite: back shows the select_one dialog
        // and leaves the screen open.
        assertTrue(intent.getBooleanExtra("shouldSelectOne", false));
        org.robolectric.android.controller.ActivityController<SelectEditorActivity> selection =
                Robolectric.buildActivity(SelectEditorActivity.class, intent).setup();
        selection.get().onBackPressed();
        assertEquals(main.getString(R.string.select_one), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(selection.get().isFinishing());

        // Row 1 is the channel "une", which becomes the first favourite and is announced by the
        // "favorites_updated" broadcast.
        chooseChannel(selection.get().findViewById(android.R.id.content), 1);
        assertEquals("une", model().getFavoriteChannels().get(0).getIdent());
        assertTrue(ChannelActivityTest.broadcasts().contains("favorites_updated"));
        selection.get().onClickCloseSelectChannel(null);
        assertTrue(selection.get().isFinishing());
        selection.destroy();

        // A restart on the same storage no longer counts as a first launch.
        assertFalse(restart(Map.of()).firstLaunchAfterInstall);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletFirstLaunchShowsTheSelectionOverTheScreen() {
        // On a tablet the selection is an overlay in MainActivity, not a separate activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the model", () -> model().isLoaded());
        welcome(main, R.string.welcome_title);
        View overlay = main.findViewById(R.id.select_channel_fragment);
        waitFor("the selection", () -> overlay.getVisibility() == View.VISIBLE && views(overlay, R.id.select_channel_list).size() == 1);
        // Closing with no channel chosen shows the select_one dialog; after row 2 is chosen the
        // same close hides the overlay.
        main.onClickCloseSelectChannel(null);
        assertEquals(main.getString(R.string.select_one), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        chooseChannel(overlay, 2);
        main.onClickCloseSelectChannel(null);
        waitFor("the selection to close", () -> overlay.getVisibility() == View.GONE);
        assertEquals(1, model().getFavoriteChannels().size());
    }

    @Test
    public void multiCountryOnboardingChoosesACountryThenItsChannels() {
        // With several countries the onboarding has two steps: welcomeStepMulti is 1 before the
        // first welcome and 0 after the second.
        Model model = restart(Map.of("isMultiCountry", true));
        assertEquals(1, model.welcomeStepMulti);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        welcome(main, R.string.welcome_title_step_1);
        Intent intent = nextStarted(main, ChangeCountryActivity.class);
        Activity countries = Robolectric.buildActivity(ChangeCountryActivity.class, intent).setup().get();
        // Row 1 of the country list is BE.
        shadowOf((ListView) countries.findViewById(R.id.list)).performItemClick(1);
        assertEquals("BE", model.selectedCountry.getCode());

        // country_updated: MainActivity starts again, on the Belgian categories
        intent = nextStarted(main, MainActivity.class);
        // Choosing a country finishes MainActivity and starts it again; the new one has 2 category
        // pages with the country's name in menu row 1.
        assertTrue(main.isFinishing());
        MainActivity second = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(2, ((ViewPager) second.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("Belgique", MainActivityTest.menuRow(second, 1).trim());
        welcome(second, R.string.welcome_title_step_2);
        assertEquals(0, model.welcomeStepMulti);
        intent = nextStarted(second, SelectCountryActivity.class);
        Activity select = Robolectric.buildActivity(SelectCountryActivity.class, intent).setup().get();
        shadowOf((ListView) select.findViewById(R.id.list)).performItemClick(1);
        // The country chosen in the second step is passed to the channel selection as the
        // "country" extra, which lists that country's 2 channels.
        intent = nextStarted(select, SelectEditorActivity.class);
        assertEquals("BE", intent.getStringExtra("country"));
        SelectEditorActivity channels = Robolectric.buildActivity(SelectEditorActivity.class, intent).setup().get();
        assertEquals(2, ((ListView) channels.findViewById(R.id.select_channel_list)).getCount());
    }

    @Test
    public void favoritesOpenFromTheMenuAndFromTheFirstCategorysModifyButton() {
        MainActivity main = MainActivityTest.startMain().get();
        main.onClickMenu(null);
        main.onClickFav(null);
        // From the menu the selection does not insist; the default true makes a missing extra
        // fail.
        assertFalse(nextStarted(main, SelectEditorActivity.class).getBooleanExtra("shouldSelectOne", true));
        // The first category's left header button reads modify and opens the same selection.
        View modify = MainFragmentTabletTest.openPage(main, 0).getView().findViewById(R.id.leftTitle);
        assertEquals(main.getString(R.string.modify), ((android.widget.TextView) modify).getText().toString());
        modify.performClick();
        nextStarted(main, SelectEditorActivity.class);
    }

    @Test
    public void countryRowOfTheMenuChangesCountryAndRestartsOnGeneralNews() {
        Application application = RuntimeEnvironment.getApplication();
        // The stored version matches the running one before the restart.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("press_app_version", model().getAppVersion()).commit();
        Model model = restart(Map.of("isMultiCountry", true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("France", MainActivityTest.menuRow(main, 1).trim());
        main.onClickMenu(null);
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        Intent intent = nextStarted(main, ChangeCountryActivity.class);
        Activity countries = Robolectric.buildActivity(ChangeCountryActivity.class, intent).setup().get();
        shadowOf((ListView) countries.findViewById(R.id.list)).performItemClick(1);
        MainActivity second = Robolectric.buildActivity(MainActivity.class, nextStarted(main, MainActivity.class)).setup().get();
        // After the change the new activity opens on page 1, the general news, whose category is
        // now Belgian.
        assertEquals(1, ((ViewPager) second.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("BE", model.categories.get(1).getCountry());
        // the new country's channels come with their last posts
        Fragment page = MainFragmentTabletTest.openPage(second, 1);
        waitFor("the Belgian last post", () -> texts(page.getView()).contains("Bruxelles : le tram prolongé"));
    }

    @Test
    public void redirectOpensTheStorePageOfTheNewApp() {
        Application application = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("press_app_version", model().getAppVersion()).commit();
        // an old build: the API names the store page of the app that replaces it
        restart(Map.of("getBuild", "100"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = nextStarted(main, RedirectActivity.class);
        Activity redirect = Robolectric.buildActivity(RedirectActivity.class, intent).setup().get();
        // no store app here: the web page is opened
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlano.presse.paris"));
        installAppFor(web);
        redirect.findViewById(R.id.message_button).performClick();
        // With no store app, pressing the button starts an intent whose data is the store's web
        // page.
        assertEquals(web.getData(), shadowOf(redirect).getNextStartedActivity().getData());
    }
}
