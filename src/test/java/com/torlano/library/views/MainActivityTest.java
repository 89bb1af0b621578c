/*
 * Tests MainActivity after its data has loaded from the API server. The pages and the menu rows
 * follow the model's categories, and the menu, the header buttons, a recreate and the back key
 * move between pages. startMain clears the first-launch flag before the activity is built and
 * returns once the model is loaded and the pager has pages; the other test classes reuse it.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.torlano.library.AppHarness;
import com.torlano.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppHarness {

    /** MainActivity started as after the first launch, once the pages are there. */
    static ActivityController<MainActivity> startMain() {
        // Set before the activity is built, so it starts as a later launch.
        model().firstLaunchAfterInstall = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        // Returns only when the model is loaded and the pager has at least one page.
        waitFor("the pages", () -> model().isLoaded() && pager.getAdapter().getCount() > 0);
        return controller;
    }

    static String menuRow(MainActivity activity, int row) {
        ListView menu = activity.findViewById(R.id.menu_list);
        // A row can be a group of views; joining its visible texts gives one string to compare.
        return String.join("", texts(menu.getAdapter().getView(row, null, menu)));
    }

    @Test
    public void startLoadsTheConfigurationAndShowsOnePagePerCategory() {
        MainActivity activity = startMain().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        ListView menu = activity.findViewById(R.id.menu_list);
        // the French categories of the data file, favourites first and general news second
        assertEquals(7, model().categories.size());
        // Categories, pages and menu rows have the same count: one page and one menu row per
        // category.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(7, menu.getAdapter().getCount());
        assertEquals("Alertes", menuRow(activity, 0));
        assertEquals("À la une", menuRow(activity, 1));
        assertEquals("Sauvés", menuRow(activity, 6));
        // The first category, code favoris, is the page of the alerts.
        assertEquals("favoris", model().categories.get(0).getCode());
    }

    @Test
    public void menuButtonsAndBackMoveBetweenCategories() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        ListView menu = activity.findViewById(R.id.menu_list);

        activity.onClickMenu(null);
        assertTrue(activity.findViewById(R.id.menu_group).isShown());
        // Position 3 picks the fourth category; the menu closes once the pager has moved, hence
        // the wait.
        menu.performItemClick(null, 3, 3);
        waitFor("the menu to close on page 3", () -> pager.getCurrentItem() == 3);
        assertFalse(activity.findViewById(R.id.menu_group).isShown());

        activity.onClickRightButton(null);
        // The header buttons move one page each: 3 to 4, then two left clicks from 4 to 2.
        assertEquals(4, pager.getCurrentItem());
        activity.onClickLeftButton(null);
        activity.onClickLeftButton(null);
        assertEquals(2, pager.getCurrentItem());

        // kept across a restore
        controller.recreate();
        ViewPager restored = controller.get().findViewById(R.id.viewPager);
        // After recreate the pager is a new view; the wait is for its restored current item, 2.
        waitFor("the restored page", () -> restored.getCurrentItem() == 2);

        // back goes to the first category, then leaves
        controller.get().onBackPressed();
        // The first back goes from page 2 straight to page 0 without finishing; only back on page
        // 0 finishes.
        assertEquals(0, restored.getCurrentItem());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
