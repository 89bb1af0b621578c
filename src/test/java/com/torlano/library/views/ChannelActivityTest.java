/*
 * Tests ChannelActivity against the API server that the harness starts. On a phone, it pages
 * between an editor's channels, makes one a favourite, closes, and checks that the favourites page
 * of a running MainActivity shows the new alerts. On a tablet, a tapped post opens in the overlay.
 * Helpers open the activity with editor and channel extras, find the page on screen by its pos
 * argument, and list the broadcast actions that Robolectric recorded.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.AppHarness;
import com.torlano.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

public class ChannelActivityTest extends AppHarness {

    /**
     * setup() takes the activity through create, start and resume, so the pager and its pages
     * exist on return.
     */
    static ChannelActivity openChannel(String editor, String channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra(ChannelActivity.EXTRA_EDITOR, editor).putExtra(ChannelActivity.EXTRA_CHANNEL, channel);
        return Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
    }

    static View currentPage(ChannelActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Each page fragment carries its index as the pos argument; the one equal to the pager's
        // current item is the page on screen.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("pos") == pager.getCurrentItem()) return fragment.getView();
        }
        throw new AssertionError("no page");
    }

    static List<String> broadcasts() {
        ArrayList<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void phoneCategoryPageThenAChannelMadeFavoriteRefreshesTheFavorites() {
        MainActivity main = MainActivityTest.startMain().get();
        Fragment general = MainFragmentTabletTest.openPage(main, 1);
        assertTrue(general instanceof MainFragment);
        waitFor("the channel rows", () -> texts(general.getView()).contains("Dépêche n°30 du fil parisien"));
        Fragment favorites = MainFragmentTabletTest.openPage(main, 0);
        // Before any favourite is set, the favourites page shows its empty text.
        waitFor("no alerts yet", () -> texts(favorites.getView()).contains("Aucun article"));

        ChannelActivity activity = openChannel("sporthebdo", "rugby");
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The rugby channel opens at index 1 of the editor's channels, with football at index 0,
        // as the left button shows.
        assertEquals(1, pager.getCurrentItem());
        waitFor("the rugby posts", () -> ((ListView) currentPage(activity).findViewById(R.id.channel_posts)).getCount() == 3);
        activity.onClickLeftButton(null);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(texts(currentPage(activity)).contains("Sport Hebdo - Football"));
        activity.onClickRightButton(null);
        assertEquals(1, pager.getCurrentItem());

        Button fav = currentPage(activity).findViewById(R.id.channel_fav);
        fav.performClick();
        // The button's text shows the new state as soon as it is clicked.
        assertEquals(activity.getString(R.string.fav_on), fav.getText().toString());
        activity.onClickClose(null);
        // By the close, both favorites_updated and present_interstitial have been sent through the
        // application.
        assertTrue(broadcasts().contains("favorites_updated"));
        assertTrue(broadcasts().contains("present_interstitial"));
        // The favourites page of the MainActivity started above ends with three alert titles, as
        // many as the rugby page has posts.
        waitFor("the rugby alerts", () -> views(favorites.getView(), R.id.item_news_title).size() == 3);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletChannelPostOpensInTheOverlay() {
        // The launch counts as a later one, so the first-launch onboarding is left out.
        model().firstLaunchAfterInstall = false;
        waitFor("the model", () -> model().isLoaded());
        ChannelActivity activity = openChannel("quotidien", "eco");
        View page = currentPage(activity);
        ListView posts = page.findViewById(R.id.channel_posts);
        waitFor("the posts", () -> posts.getCount() == 4);
        // The rows are maps; the overlay must become visible and show the title of the third row.
        shadowOf(posts).performItemClick(2);
        waitFor("the post view", () -> activity.findViewById(R.id.view_post_layout).getVisibility() == View.VISIBLE
                && texts(activity.findViewById(R.id.view_post_layout)).contains(((java.util.Map<?, ?>) posts.getItemAtPosition(2)).get("title")));
        // on a tablet the pages are the tablet form
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ChannelFragmentTablet);
    }
}
