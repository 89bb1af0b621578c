/*
 * Robolectric tests of the category pages on a tablet in landscape, driven through MainActivity
 * and the shared model from AppHarness. openPage moves the ViewPager with the activity's arrow
 * handlers and then finds the page fragment by its "pos" argument; every test starts there. The
 * tests click the page's segment buttons, grid blocs and more button, and read the results with
 * views and texts. firstRow measures the grid layout, and field reads the private state of
 * MainFragmentTablet. Default SharedPreferences carry the chosen tab across starts.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.AppHarness;
import com.torlano.library.R;
import com.torlano.library.model.PressPost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class MainFragmentTabletTest extends AppHarness {

    /** The page of the category at that position, moved to as the header's buttons do. */
    static Fragment openPage(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        while (pager.getCurrentItem() < position) activity.onClickRightButton(null);
        while (pager.getCurrentItem() > position) activity.onClickLeftButton(null);
        // The pager keeps several pages alive, so the page is chosen by its "pos" argument and not
        // by order; fragments with no arguments, or without "pos" (read as -1), never match.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getArguments().getInt("pos", -1) == position) return fragment;
        }
        // Reached when no live fragment carries the position, for example when the pager has not
        // created that page.
        throw new AssertionError("no page " + position);
    }

    /**
     * Several views can share one id, as in the rows of a list, so the first one in views' order
     * that is VISIBLE is returned and hidden copies are skipped.
     */
    static View visible(View root, int id) {
        for (View view : views(root, id)) {
            if (view.getVisibility() == View.VISIBLE) return view;
        }
        throw new AssertionError("no visible view");
    }

    @Test
    public void channelsTabExpandsAnEditorAndEditorsTabOpensItsChannels() {
        MainActivity activity = MainActivityTest.startMain().get();
        Fragment page = openPage(activity, 1);
        // the channels tab by default: each channel with its last post
        waitFor("the channel rows", () -> texts(page.getView()).contains("Dépêche n°30 du fil parisien"));
        // Only the channel's last post shows at first; each click on plus toggles its other
        // channels, so two clicks restore the collapsed rows.
        assertFalse(texts(page.getView()).contains("Radio Seine - TV"));
        View plus = visible(page.getView(), R.id.plus_button);
        plus.performClick();
        assertTrue(texts(page.getView()).contains("Radio Seine - TV"));
        plus.performClick();
        assertFalse(texts(page.getView()).contains("Radio Seine - TV"));
        // the rows that the rebuilds drop leave the images loaded on scroll
        assertTrue(views(page.getView(), R.id.item_news_img).containsAll((List<?>) field(page, "images")));

        // the editors tab: banners only, remembered for the category; an editor opens its channels
        page.getView().findViewById(R.id.segment_editor).performClick();
        // The editors tab shows banners only, so the wait ends when a channel row's text is gone.
        waitFor("the editor blocs", () -> !texts(page.getView()).contains("Radio Seine - Info"));
        // The editors tab is stored as 0 under the category's key, the same key that the posts
        // test presets to 2.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("segment-une", -1));
        // The second banner is the one whose editor and channel extras are checked below.
        views(page.getView(), R.id.bannerParrent).get(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("radioseine", intent.getStringExtra("editor"));
        assertEquals("info", intent.getStringExtra("channel"));
    }

    /** The blocs of the grid's first row. */
    static int firstRow(Fragment page) {
        // Counts the blocs on the top row of the grid by the ALIGN_PARENT_TOP rule of each title's
        // parent; getRule returns 0 when the rule is unset. In landscape the ad heads the last of
        // 4 columns, so 3 post blocs count; in portrait with 2 columns only 1 does.
        int count = 0;
        for (View title : views(page.getView(), R.id.item_news_title)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((View) title.getParent()).getLayoutParams();
            if (params.getRule(RelativeLayout.ALIGN_PARENT_TOP) != 0) count++;
        }
        return count;
    }

    @Test
    public void postsTabOpensRefreshesAndSharesPostsAndReflowsOnRotation() throws Exception {
        // the posts tab, remembered from an earlier visit
        PreferenceManager.getDefaultSharedPreferences(model().getAppContext()).edit().putInt("segment-une", 2).commit();
        ActivityController<MainActivity> controller = MainActivityTest.startMain();
        MainActivity activity = controller.get();
        Fragment page = openPage(activity, 1);
        waitFor("the first 20 posts", () -> views(page.getView(), R.id.item_news_title).size() == 20);
        waitFor("the ad bloc", () -> texts(page.getView()).contains("Ad"));
        // 4 columns, the last one headed by the ad
        assertEquals(3, firstRow(page));
        // The new qualifiers apply to the configuration change that follows; the wait polls until
        // the grid reflows from 3 top-row blocs to 1.
        RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp-port");
        controller.configurationChange();
        waitFor("2 columns", () -> firstRow(page) == 1);

        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_refresh);
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly, with the spinner first turned on as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor("the refresh", () -> !swipe.isRefreshing());
        // A refresh reloads the first page and does not append, so the count stays at 20.
        assertEquals(20, views(page.getView(), R.id.item_news_title).size());

        // a post opens in the overlay, with its article; back closes it
        View bloc = (View) views(page.getView(), R.id.item_news_title).get(0).getParent();
        bloc.performClick();
        waitFor("the post view", () -> views(activity.findViewById(R.id.view_post_layout), R.id.post_web).size() > 0);
        WebView web = (WebView) views(activity.findViewById(R.id.view_post_layout), R.id.post_web).get(0);
        // The overlay's WebView loads the article by the post's id.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost:8089/article?id="));
        activity.onBackPressed();
        // Back closes the overlay by setting it to GONE, not INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.view_post_layout).getVisibility());

        // a long press shares the post's link
        assertTrue(bloc.performLongClick());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the same article URL that the overlay loaded.
        assertEquals(shadowOf(web).getLastLoadedUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreBlocGoesThroughTheRewardThenLoadsTheNext20() {
        MainActivity activity = MainActivityTest.startMain().get();
        Fragment page = openPage(activity, 1);
        page.getView().findViewById(R.id.segment_post).performClick();
        waitFor("the first 20 posts", () -> views(page.getView(), R.id.item_news_title).size() == 20);

        page.getView().findViewById(R.id.more_button).performClick();
        // The reward screen is started for a result; clearing the started list makes the
        // assertNull further down see only starts made after this point.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(RewardActivity.class.getName(), intent.getComponent().getClassName());
        // The reward activity is built from the same intent and finishes by itself once its ad
        // completes.
        Activity reward = Robolectric.buildActivity(RewardActivity.class, intent).setup().get();
        waitFor("the rewarded ad", reward::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
        // receiveResult hands RESULT_OK back to MainActivity as onActivityResult would, which
        // loads the next page.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor("the next 20 posts", () -> views(page.getView(), R.id.item_news_title).size() == 40);
        assertEquals(activity.getString(R.string.reward_toast), ShadowToast.getTextOfLatestToast());

        // while the reward is valid, the more bloc loads at once
        page.getView().findViewById(R.id.more_button).performClick();
        // No activity is started while the reward holds, and the page loads directly.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 43 titles means the last page brought 3 posts, and with no posts left the more bloc is
        // removed.
        waitFor("the last posts", () -> views(page.getView(), R.id.item_news_title).size() == 43);
        assertTrue(views(page.getView(), R.id.more_button).isEmpty());
    }

    @Test
    public void aPageOfPostsThatArrivesOnTheChannelsTabLeavesTheChannels() {
        MainActivity activity = MainActivityTest.startMain().get();
        Fragment page = openPage(activity, 1);
        page.getView().findViewById(R.id.segment_post).performClick();
        waitFor("the first 20 posts", () -> views(page.getView(), R.id.item_news_title).size() == 20);
        // setRewardNow makes the more button load without the reward screen, so the page is in
        // flight when the tab changes.
        model().setRewardNow();
        page.getView().findViewById(R.id.more_button).performClick();
        page.getView().findViewById(R.id.segment_channel).performClick();
        // Waits for the late page to finish and the loading indicator to be GONE; the channel grid
        // must still be present afterwards.
        waitFor("the next page and the grids", () -> !(Boolean) field(page, "isLoadingMorePosts")
                && activity.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
        assertFalse(views(page.getView(), R.id.catego_text).isEmpty());
    }

    /** A private field of the page. */
    static Object field(Fragment page, String name) {
        try {
            // getDeclaredField looks only at MainFragmentTablet itself; a missing or renamed field
            // becomes an AssertionError that fails the test.
            Field field = MainFragmentTablet.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void favoritesAndSavedPagesFollowTheirBroadcasts() {
        MainActivity activity = MainActivityTest.startMain().get();
        Fragment favorites = openPage(activity, 0);
        waitFor("no alerts yet", () -> texts(favorites.getView()).contains("Aucun article"));
        // Setting the favourite alone does not refresh the page; the "favorites_updated" broadcast
        // that follows does.
        model().setFavoriteChannel(model().getConfig().getChannelWithCode("sporthebdo", "rugby"), true);
        model().sendBroadcast("favorites_updated");
        waitFor("the rugby posts", () -> views(favorites.getView(), R.id.item_news_title).size() == 3);

        // Position 6 is the saved page, and position 0 is the favourites page.
        Fragment saved = openPage(activity, 6);
        waitFor("no saved posts", () -> texts(saved.getView()).contains("Aucun article"));
        // A post with only its id is enough for the saved page to list one title.
        PressPost post = new PressPost();
        post.setId(4242);
        model().setSavedPost(post, true);
        waitFor("the saved post", () -> views(saved.getView(), R.id.item_news_title).size() == 1);
    }
}
