package com.torlano.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlano.library.model.Model;
import com.torlano.stubs.ApiServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as it starts (PressApplication loads the Model) against the API replacement in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiServer.start();
    }

    protected static Model model() {
        return Model.getInstance();
    }

    /** An app that opens the intent, as a browser opens a web page. */
    public static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The views of the tree with that id. */
    public static List<View> views(View root, int id) {
        ArrayList<View> list = new ArrayList<>();
        if (root.getId() == id) list.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return list;
    }

    /** The texts of the tree's visible TextViews. */
    public static List<String> texts(View root) {
        ArrayList<String> list = new ArrayList<>();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) list.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return list;
    }

    /** Runs the main thread, its clock moving on, until the condition holds (10 s at the most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
