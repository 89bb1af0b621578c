/*
 * Robolectric tests of posts and push messages. On a phone a bloc opens PostActivity, whose save
 * button feeds the saved page. MainActivity routes its intent extras: with editor, channel and
 * post it opens PostActivity; without post, ChannelActivity; with title and text, an alert.
 * PushService turns a message into a notification whose tap returns to MainActivity with those
 * extras, and it refreshes the favourites page. openPostActivity waits until the post has
 * rendered.
 */
package com.torlano.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.torlano.library.AppHarness;
import com.torlano.library.R;
import com.torlano.library.tools.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostAndPushTest extends AppHarness {

    static PostActivity openPostActivity(Intent intent) {
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        // The post loads asynchronously, so the wait ends only when its screen shows more than 3
        // texts and a non-empty title.
        waitFor("the post", () -> texts(activity.findViewById(android.R.id.content)).size() > 3
                && !texts(activity.findViewById(R.id.post_title)).get(0).isEmpty());
        return activity;
    }

    @Test
    public void phonePostShowsItsArticleAndSavingFeedsTheSavedPage() {
        MainActivity main = MainActivityTest.startMain().get();
        Fragment saved = MainFragmentTabletTest.openPage(main, 6);
        waitFor("no saved posts", () -> texts(saved.getView()).contains("Aucun article"));
        Fragment general = MainFragmentTabletTest.openPage(main, 1);
        general.getView().findViewById(R.id.segment_post).performClick();
        waitFor("the posts", () -> views(general.getView(), R.id.item_news_title).size() == 20);
        ((View) views(general.getView(), R.id.item_news_title).get(2).getParent()).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        // The pos extra is the index of the clicked bloc, here the third title.
        assertEquals(2, intent.getIntExtra("pos", -1));
        PostActivity activity = openPostActivity(intent);
        String title = texts(activity.findViewById(R.id.post_title)).get(0);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.post_web)).getLastLoadedUrl().contains("/article?id="));

        activity.findViewById(R.id.post_save).performClick();
        // Opening page 6 again brings the saved page into view; the saved reference taken earlier
        // is the one checked.
        MainFragmentTabletTest.openPage(main, 6);
        waitFor("the saved post", () -> texts(saved.getView()).contains(title));
    }

    @Test
    public void pushRoutingOpensThePostTheChannelOrAnAlert() {
        // started by the notification while the model loads: its configuration has come, but
        // model_loaded not yet, which the screen waits for
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent(context, MainActivity.class).putExtra("editor", "quotidien").putExtra("channel", "eco").putExtra("post", "105");
        // No onboarding runs for this start, so the push intent is routed at once.
        model().firstLaunchAfterInstall = false;
        model().waitUntilLoaded();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        waitFor("the post view", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        // the post carries only its id: it is fetched
        PostActivity post = openPostActivity(intent);
        // The greedy replaceAll drops everything up to the last "id=", leaving the post id alone.
        assertEquals("105", shadowOf((WebView) post.findViewById(R.id.post_web)).getLastLoadedUrl().replaceAll(".*id=", ""));

        // a post that the API no longer has: the error, not a blank page
        post.finish();
        // Id 99999 is one the API lacks, so PostActivity shows search_error_text in a dialog
        // instead of a blank page.
        main.onNewIntent(new Intent(context, MainActivity.class).putExtra("editor", "quotidien").putExtra("channel", "eco").putExtra("post", "99999"));
        post = Robolectric.buildActivity(PostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.search_error_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Without a post extra the push opens the channel screen.
        main.onNewIntent(new Intent(context, MainActivity.class).putExtra("editor", "quotidien").putExtra("channel", "eco"));
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("eco", intent.getStringExtra("channel"));

        // A title and text alone show an alert with that text.
        main.onNewIntent(new Intent(context, MainActivity.class).putExtra("title", "Info").putExtra("text", "Édition spéciale ce soir"));
        assertEquals("Édition spéciale ce soir", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pushMessageNotifiesAndRefreshesTheFavorites() {
        MainActivity main = MainActivityTest.startMain().get();
        Fragment favorites = MainFragmentTabletTest.openPage(main, 0);
        waitFor("no alerts yet", () -> texts(favorites.getView()).contains("Aucun article"));
        // a favourite chosen elsewhere: the next push brings its posts
        model().setFavoriteChannel(model().getConfig().getChannelWithCode("quotidien", "eco"), true);

        Bundle data = new Bundle();
        data.putString("editor", "quotidien");
        data.putString("channel", "eco");
        data.putString("post", "105");
        data.putString("text", "Les prix de l'immobilier reculent");
        // The service goes through create before the message is passed to onMessageReceived
        // directly.
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the message, carrying the text as EXTRA_TEXT.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Les prix de l'immobilier reculent", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's PendingIntent keeps the intent that a tap would send to MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("105", tap.getStringExtra("post"));
        assertNotNull(tap.getStringExtra("editor"));
        // The favourites page goes from none to 4 alert titles once the push has been handled.
        waitFor("the alerts", () -> views(favorites.getView(), R.id.item_news_title).size() == 4);
    }
}
