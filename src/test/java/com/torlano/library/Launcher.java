package com.torlano.library;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torlano.library.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): the launcher activity under Robolectric with the API replacement
 * running; prints the menu rows and writes target/screenshots/main.png. -Dqualifiers=... picks the
 * device, e.g. sw800dp-w1280dp-h800dp-land for a tablet.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppHarness {

    @Test
    public void start() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // a second start: the first one's onboarding is over
        model().firstLaunchAfterInstall = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        waitFor("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        ListView menu = activity.findViewById(R.id.menu_list);
        for (int row = 0; row < menu.getAdapter().getCount(); row++) {
            System.out.println("menu row " + row + ": " + ((TextView) menu.getAdapter().getView(row, null, menu)).getText());
        }
        // moves as the header's right button does, so the page is told that it shows
        int page = Integer.getInteger("page", 1);
        for (int i = 0; i < page; i++) {
            activity.onClickRightButton(null);
        }
        long moved = SystemClock.uptimeMillis();
        waitFor("the end of the scroll", () -> SystemClock.uptimeMillis() > moved + 1000);
        waitFor("the page's content", () -> activity.findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE);
        // the images that are on screen come from the API replacement
        Thread.sleep(1000);
        waitFor("the images", () -> true);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screen of page " + page + " written to " + out.getAbsolutePath());
    }
}
