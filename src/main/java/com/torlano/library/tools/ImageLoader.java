package com.torlano.library.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.torlano.library.R;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the UI thread, keeps them in a memory cache shared by all loaders, and sets
 * them on their ImageView.
 */
public class ImageLoader {

    public interface Completion {
        void onComplete(Bitmap bitmap);
    }

    private static final HashMap<String, Bitmap> cache = new HashMap<>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    /**
     * Shows the image of the url in the view, fading it in when fadeIn is set, then calls the
     * completion with the bitmap (null when it could not be had). The view shows only the image of
     * the url it was last given.
     */
    public void DisplayImage(final String url, final ImageView imageView, final boolean fadeIn, final Completion completion) {
        imageView.setTag(R.id.image_url, url);
        Bitmap cached;
        synchronized (cache) {
            cached = cache.get(url);
        }
        if (cached != null) {
            show(url, cached, imageView, false, completion);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }
                if (bitmap != null) {
                    synchronized (cache) {
                        cache.put(url, bitmap);
                    }
                }
                final Bitmap fBitmap = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(url, fBitmap, imageView, fadeIn, completion);
                    }
                });
            }
        });
    }

    private void show(String url, Bitmap bitmap, ImageView imageView, boolean fadeIn, Completion completion) {
        if (bitmap != null && url.equals(imageView.getTag(R.id.image_url))) {
            imageView.setImageBitmap(bitmap);
            if (fadeIn) {
                AlphaAnimation fade = new AlphaAnimation(0, 1);
                fade.setDuration(300);
                imageView.startAnimation(fade);
            }
        }
        if (completion != null) completion.onComplete(bitmap);
    }
}
