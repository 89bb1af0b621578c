/*
 * Keeps the library's shared state (the configuration, cached posts per category, pushed posts,
 * the last post of each channel and the user's location) and the preference-backed favourites,
 * saved posts, languages and reward time. The constructor rebuilds the categories from the stored
 * configuration, so pages exist before load() finishes. load() then fetches the configuration and
 * last posts on the executor, releases the latch and sets loaded on the main thread. Each post
 * request goes through fetchPosts, which calls request() on the executor and posts the parsed list
 * back through mainHandler. Changes of country, languages, favourites, saved posts and location
 * are stored or clear cache times and are announced by broadcasts limited to this package;
 * getInstance returns null until init has run.
 */
package com.torlano.library.model;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.torlano.library.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The library's data: the configuration from the API, the posts, the favourite channels and the
 * saved posts. The app's Application creates it once with its AppInterface and calls load().
 * Requests run on one background thread; their callbacks come back on the main thread.
 */
public class Model {

    /**
     * Receives the list as it is, which can be null (getPushedPosts before the first fetch).
     */
    public interface PostArrayCompletion {
        void onComplete(ArrayList<PressPost> posts);
    }

    /**
     * hasUpdated is true when at least one channel's last post changed; it is delivered on the
     * main thread.
     */
    public interface Generic_Callback {
        void onCompleted(boolean hasUpdated);
    }

    /**
     * hasUpdated is true exactly when the request and its parsing succeeded; posts is then
     * non-null. On failure posts is null and noMore is false, since noMore is the API's no_more
     * flag.
     */
    public interface ListPosts_Callback {
        void onCompleted(boolean hasUpdated, ArrayList<PressPost> posts, boolean noMore);
    }

    private static final String PREF_VERSION = "press_app_version";
    private static final String PREF_CONFIG = "press_config";
    private static final String PREF_COUNTRY = "press_country";
    private static final String PREF_LANGUAGES = "press_languages";
    /**
     * PREF_FAVORITES and PREF_LANGUAGES hold comma-separated values, PREF_SAVED_POSTS a JSON array
     * of posts and PREF_REWARD_TIME a time in milliseconds.
     */
    private static final String PREF_FAVORITES = "press_favorites";
    private static final String PREF_SAVED_POSTS = "press_saved_posts";
    private static final String PREF_REWARD_TIME = "press_reward_time";
    /** Posts are fetched again when older than 5 minutes; a reward lasts one hour. */
    private static final long RELOAD_DELAY = 5 * 60 * 1000;
    private static final long REWARD_DURATION = 3600 * 1000;

    /**
     * Set by init; a second init replaces it with a new Model.
     */
    private static Model instance;

    public final AppInterface app;
    /** Categories of the selected country, empty until the configuration is loaded. */
    public volatile ArrayList<PressCategory> categories = new ArrayList<>();
    /**
     * Changed only when the configuration has a country with the selected code, otherwise it keeps
     * its previous value (null at first); request() sends its code when set.
     */
    public PressCountry selectedCountry;
    /**
     * 1 only on the first launch after install of a multi-country app, otherwise 0.
     */
    public int welcomeStepMulti;
    public boolean firstLaunchAfterInstall;
    public boolean firstLaunchAfterUpdate;
    public boolean isFlurryAvailable = false;

    private final Context context;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Counted down once, after the first successful load; waitUntilLoaded waits on it.
     */
    private final CountDownLatch loadedLatch = new CountDownLatch(1);
    private volatile boolean loaded = false;
    /**
     * load() selects the country on a new PressConfig before assigning it here, so readers never
     * get a configuration whose categories are not yet selected.
     */
    private volatile PressConfig config = new PressConfig();

    /**
     * Both maps use the key country-code, e.g. "fr-sport"; the time is when the last successful
     * fetch ended, and clearing the times forces reloads while the cached posts stay shown.
     */
    private final HashMap<String, ArrayList<PressPost>> categoryPosts = new HashMap<>();
    private final HashMap<String, Long> categoryPostsTime = new HashMap<>();
    /**
     * null until the first successful get_pushed_posts_api; a time of 0 makes
     * shouldReloadPushedPosts true.
     */
    private ArrayList<PressPost> pushedPosts = null;
    private long pushedPostsTime = 0;
    /**
     * Keyed by channel num; load() and get_last_posts_api replace the whole map rather than
     * changing it.
     */
    private HashMap<Integer, PressPost> lastPosts = new HashMap<>();

    private volatile Location userLocation = null;
    /**
     * Number of activities started and not yet stopped; lastStart is when that number went from 0
     * to 1.
     */
    private int startedActivities = 0;
    private long lastStart = 0;

    /**
     * The application context is kept because the constructor casts it to Application to register
     * the lifecycle callbacks.
     */
    public static Model init(Context context, AppInterface app) {
        instance = new Model(context.getApplicationContext(), app);
        return instance;
    }

    public static Model getInstance() {
        return instance;
    }

    private Model(Context context, AppInterface app) {
        this.context = context;
        this.app = app;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored version tells a first launch (none) from the first launch of a new version.
        String version = getAppVersion();
        String storedVersion = preferences.getString(PREF_VERSION, null);
        firstLaunchAfterInstall = storedVersion == null;
        firstLaunchAfterUpdate = storedVersion != null && !storedVersion.equals(version);
        // After a fresh install nothing is written here, so firstLaunchAfterInstall stays true on
        // each start until setFirstLaunchDone runs. Example: stored "1.2" and current "1.3" give
        // an update launch, "1.3" is stored, and the next launch is neither.
        if (firstLaunchAfterUpdate) {
            preferences.edit().putString(PREF_VERSION, version).apply();
        }
        welcomeStepMulti = app.isMultiCountry() && firstLaunchAfterInstall ? 1 : 0;

        // The last configuration shows its categories until the API answers.
        try {
            // A first launch reads "{}", which yields an empty configuration and no categories;
            // unparsable stored JSON keeps the initial empty PressConfig.
            PressConfig cached = PressConfig.fromJson(new JSONObject(preferences.getString(PREF_CONFIG, "{}")));
            selectCountry(cached, getCountryCode());
            config = cached;
        } catch (JSONException ignored) {
        }

        // isStarted and getLastStart follow the app's activities coming to the foreground.
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                // The count is checked before it is incremented, so lastStart moves only when the
                // app comes back from having no started activity, not on each move between
                // activities.
                if (startedActivities++ == 0) lastStart = System.currentTimeMillis();
            }
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Loads the configuration and the channels' last posts, retrying every 5 s until it works. */
    public void load() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This request sends the country of the cached configuration's selection, or
                    // the app's fixed country when there is none.
                    JSONObject json = request("config", "");
                    PressConfig newConfig = PressConfig.fromJson(json);
                    selectCountry(newConfig, getCountryCode());
                    config = newConfig;
                    // The raw answer is stored so the next construction starts with these
                    // categories.
                    preferences.edit().putString(PREF_CONFIG, json.toString()).apply();
                    // If this request fails after the configuration succeeded, the whole run is
                    // retried, configuration included.
                    lastPosts = parseLastPosts(request("last_posts", ""));
                    // waitUntilLoaded returns now, even on a blocked main thread; loaded and
                    // model_loaded come together on the main thread, so a screen that checks
                    // isLoaded() and then registers its receiver there cannot miss the broadcast.
                    loadedLatch.countDown();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loaded = true;
                            sendBroadcast("model_loaded");
                        }
                    });
                } catch (IOException | JSONException e) {
                    // this is the anonymous Runnable, so the entire load repeats after 5 s, with
                    // no limit, until both requests succeed; until then nothing is broadcast and
                    // the latch stays closed.
                    executor.schedule(this, 5, TimeUnit.SECONDS);
                }
            }
        });
    }

    private String getCountryCode() {
        // A single-country app always uses its fixed country and ignores any stored choice.
        return app.isMultiCountry() ? preferences.getString(PREF_COUNTRY, app.getAppCountry()) : app.getAppCountry();
    }

    /** The country's categories become the pages; look-ups without a country use it. */
    private void selectCountry(PressConfig config, String code) {
        // The categories are gathered in configuration order into a new list that replaces the
        // field, so code still iterating the old list keeps it unchanged.
        ArrayList<PressCategory> list = new ArrayList<>();
        for (PressCategory category : config.categories) {
            if (category.getCountry().equals(code)) list.add(category);
        }
        for (PressCountry country : config.countries) {
            // No break: if several countries have the code, the last wins; if none has it,
            // selectedCountry keeps its old value.
            if (country.getCode().equals(code)) selectedCountry = country;
        }
        // getEditorWithCode and getChannelWithCode without a country then use this code.
        config.defaultCountry = code;
        categories = list;
    }

    /** Multi-country apps: the country becomes the selected one, kept, country_updated is sent and its channels' last posts fetched. */
    public void changeCountry(PressCountry country) {
        // Stored first so getCountryCode returns this country on the next launch.
        preferences.edit().putString(PREF_COUNTRY, country.getCode()).apply();
        selectCountry(config, country.getCode());
        sendBroadcast("country_updated");
        // The last posts were the old country's: last_posts_updated brings the new channels' ones.
        get_last_posts_api(new Generic_Callback() {
            @Override
            public void onCompleted(boolean hasUpdated) {
            }
        });
    }

    /** Onboarding is over: the next starts are no first launch. */
    public void setFirstLaunchDone() {
        // The stored version then equals the current one, so the next construction sets neither
        // first-launch flag.
        preferences.edit().putString(PREF_VERSION, getAppVersion()).apply();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Blocks until the configuration is loaded, 15 s at the most. */
    public void waitUntilLoaded() {
        try {
            // It also returns after 15 s or on interruption without the load having succeeded;
            // isLoaded tells which.
            loadedLatch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    public PressConfig getConfig() {
        return config;
    }

    public Context getAppContext() {
        return context;
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name is returned when the package cannot be found, and is then compared and
            // stored like any version.
            return "";
        }
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    public String getAdmobBannerID() {
        return app.getBannerId();
    }

    public String getAdmobInterstitialID() {
        return app.getInterstitialId();
    }

    public String getBannerFolderURL(PressEditor editor) {
        return context.getString(R.string.api_url) + "banners/";
    }

    public String getFlagFolderURL() {
        return context.getString(R.string.api_url) + "flags/";
    }

    public String getFormattedDate(PressPost post) {
        // The post date is in seconds and Date takes milliseconds; it is shown as a short date and
        // time in the device's default locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(post.getDate() * 1000));
    }

    public boolean isStarted() {
        // True while at least one activity is between onStart and onStop.
        return startedActivities > 0;
    }

    public long getLastStart() {
        return lastStart;
    }

    // Channels and editors

    public PressChannel getChannelFromPost(PressPost post) {
        // null when no channel of the current configuration has that num.
        return config.getChannelWithNum(post.getChannelId());
    }

    public PressEditor getEditorOfChannel(PressChannel channel) {
        // The editor is looked up in the channel's own country, not the selected one.
        return channel == null ? null : config.getEditorWithCode(channel.getCountry(), channel.getEditor());
    }

    /**
     * The editors that have channels in the category, each with those channels, in config order
     * (in the gps category, the channels nearest the user first).
     */
    public ArrayList<PressEditorWithChannels> getEditorsAndChannelsOfCategory(PressCategory category) {
        // All editors are walked, those of other countries too; isInCategory also checks the
        // country, so they get no channels and are dropped.
        ArrayList<PressEditorWithChannels> groups = new ArrayList<>();
        for (PressEditor editor : config.editors) {
            ArrayList<PressChannel> channels = new ArrayList<>();
            for (PressChannel channel : config.getChannelsOfEditor(editor)) {
                // With language management on, a channel is kept only when its language is among
                // the selected ones.
                if (channel.isInCategory(category) && (!app.isManagingLanguages() || getSelectedLanguages().contains(channel.getLang()))) {
                    channels.add(channel);
                }
            }
            if ("gps".equals(category.getCode()) && userLocation != null) {
                // the nearest first
                final Location user = userLocation;
                Collections.sort(channels, new Comparator<PressChannel>() {
                    @Override
                    public int compare(PressChannel a, PressChannel b) {
                        return Float.compare(distanceTo(user, a), distanceTo(user, b));
                    }
                });
            }
            if (channels.size() > 0) groups.add(new PressEditorWithChannels(editor, channels));
        }
        return groups;
    }

    private static float distanceTo(Location user, PressChannel channel) {
        float[] result = new float[1];
        Location.distanceBetween(user.getLatitude(), user.getLongitude(), channel.getLat(), channel.getLon(), result);
        // A NaN distance becomes Float.MAX_VALUE, so channels whose distance cannot be computed
        // sort after all others, and Collections.sort, being stable, keeps their config order.
        return Float.isNaN(result[0]) ? Float.MAX_VALUE : result[0];
    }

    // Posts

    public ArrayList<PressPost> getPostsOfCategory(PressCategory category) {
        // null until the category's first successful fetch.
        return categoryPosts.get(category.getCountry() + "-" + category.getCode());
    }

    public boolean shouldReloadPostsOfCategory(PressCategory category) {
        Long time = categoryPostsTime.get(category.getCountry() + "-" + category.getCode());
        // Example: fetched 6 minutes ago gives 360000 ms, above the 300000 ms delay, so a reload
        // is due; a category never fetched always needs one.
        return time == null || System.currentTimeMillis() - time > RELOAD_DELAY;
    }

    public void get_category_posts_api(final PressCategory category, final ListPosts_Callback callback) {
        // Only a successful fetch is cached; a failure keeps the old posts and time, so a reload
        // is still due.
        fetchPosts("posts", "&category=" + category.getCode() + locationParams(category), new ListPosts_Callback() {
            @Override
            public void onCompleted(boolean hasUpdated, ArrayList<PressPost> posts, boolean noMore) {
                if (hasUpdated) {
                    categoryPosts.put(category.getCountry() + "-" + category.getCode(), posts);
                    categoryPostsTime.put(category.getCountry() + "-" + category.getCode(), System.currentTimeMillis());
                }
                callback.onCompleted(hasUpdated, posts, noMore);
            }
        });
    }

    /** The count posts of the category that come after the post lastId. */
    public void get_more_category_posts_api(PressCategory category, int lastId, int count, ListPosts_Callback callback) {
        // The extra page is not cached; the callback gets it alone.
        fetchPosts("posts", "&category=" + category.getCode() + locationParams(category) + "&last_id=" + lastId + "&count=" + count, callback);
    }

    private String locationParams(PressCategory category) {
        // Read once so latitude and longitude come from the same fix.
        Location location = userLocation;
        return "gps".equals(category.getCode()) && location != null
                ? "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude() : "";
    }

    /** The pushed posts last fetched (posts of the favourite channels), null before the first fetch. */
    public void getPushedPosts(PostArrayCompletion completion) {
        // Synchronous: it hands over the cached list and fetches nothing.
        completion.onComplete(pushedPosts);
    }

    public boolean shouldReloadPushedPosts() {
        // The time is 0 at start and after setFavoriteChannel, so a reload is due then.
        return System.currentTimeMillis() - pushedPostsTime > RELOAD_DELAY;
    }

    public void get_pushed_posts_api(final ListPosts_Callback callback) {
        // The stored nums go as one comma-separated value, empty when there are no favourites.
        fetchPosts("posts", "&channels=" + getFavoriteNums(), new ListPosts_Callback() {
            @Override
            public void onCompleted(boolean hasUpdated, ArrayList<PressPost> posts, boolean noMore) {
                if (hasUpdated) {
                    pushedPosts = posts;
                    pushedPostsTime = System.currentTimeMillis();
                }
                callback.onCompleted(hasUpdated, posts, noMore);
            }
        });
    }

    public void get_more_pushed_posts_api(int lastId, int count, ListPosts_Callback callback) {
        fetchPosts("posts", "&channels=" + getFavoriteNums() + "&last_id=" + lastId + "&count=" + count, callback);
    }

    public void get_channel_posts_api(PressChannel channel, ListPosts_Callback callback) {
        // A channel's posts are not cached.
        fetchPosts("posts", "&channels=" + channel.getNum(), callback);
    }

    public void get_post_api(int id, ListPosts_Callback callback) {
        fetchPosts("post", "&id=" + id, callback);
    }

    public void search_posts_api(String query, ListPosts_Callback callback) {
        try {
            // An unsupported-encoding error is an IOException; the callback then runs at once on
            // the calling thread, not through mainHandler.
            fetchPosts("search", "&q=" + URLEncoder.encode(query, "UTF-8"), callback);
        } catch (IOException e) {
            callback.onCompleted(false, null, false);
        }
    }

    public PressPost getLastPostOfChannel(PressChannel channel) {
        // null for a null channel or a channel with no last post yet.
        return channel == null ? null : lastPosts.get(channel.getNum());
    }

    /** Fetches the last post of every channel; last_posts_updated is sent when one changed. */
    public void get_last_posts_api(final Generic_Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean updated = false;
                try {
                    // Only channels in the new answer are compared, by post id: channel 7 going
                    // from post 120 to 125 counts as an update, while a channel missing from the
                    // answer does not.
                    HashMap<Integer, PressPost> newLastPosts = parseLastPosts(request("last_posts", ""));
                    for (Integer num : newLastPosts.keySet()) {
                        PressPost old = lastPosts.get(num);
                        updated |= old == null || old.getId() != newLastPosts.get(num).getId();
                    }
                    lastPosts = newLastPosts;
                    // The broadcast is sent from the executor thread, before the callback is
                    // posted.
                    if (updated) sendBroadcast("last_posts_updated");
                } catch (IOException | JSONException ignored) {
                }
                final boolean hasUpdated = updated;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(hasUpdated);
                    }
                });
            }
        });
    }

    // Location (apps that manage it): the gps category's posts are those near the user

    /** Reads the location now and on each change; user_location_updated is sent on each. */
    public void startLocationUpdates() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A missing location permission (SecurityException) or network provider
            // (IllegalArgumentException) ends this silently with no location.
            Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) setUserLocation(last);
            // Updates come at most every 60 s and after a move of at least 1000 m, delivered on
            // the main looper.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 1000, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    setUserLocation(location);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    private void setUserLocation(Location location) {
        userLocation = location;
        // All category times are cleared, so each category, the gps one most of all, reloads with
        // the new location on its next check.
        categoryPostsTime.clear();
        sendBroadcast("user_location_updated");
    }

    // Languages (apps that manage them): all are selected until the user unticks some

    public ArrayList<String> getSelectedLanguages() {
        ArrayList<String> list = new ArrayList<>();
        // Until a choice is stored, the app's languages are all selected; empty entries are
        // skipped, so "fr,ar" gives [fr, ar] and "" an empty list.
        for (String language : preferences.getString(PREF_LANGUAGES, app.getLanguages()).split(",")) {
            if (language.length() > 0) list.add(language);
        }
        return list;
    }

    /** Changes the selection, forgets the posts fetched for the old one and sends languages_updated. */
    public void setLanguageSelected(String language, boolean selected) {
        ArrayList<String> list = getSelectedLanguages();
        // Removing first keeps the language once; a reselected one moves to the end, e.g. [fr, ar,
        // en] with fr selected gives [ar, en, fr].
        list.remove(language);
        if (selected) list.add(language);
        preferences.edit().putString(PREF_LANGUAGES, TextUtils.join(",", list)).apply();
        // The categories' posts depend on the languages sent with each request, so all of them
        // become due for reload.
        categoryPostsTime.clear();
        sendBroadcast("languages_updated");
    }

    // Favourite channels, saved posts, reward

    public ArrayList<PressChannel> getFavoriteChannels() {
        ArrayList<PressChannel> list = new ArrayList<>();
        // Empty entries and nums of channels absent from the current configuration are skipped.
        for (String num : getFavoriteNums().split(",")) {
            PressChannel channel = num.length() > 0 ? config.getChannelWithNum(Integer.parseInt(num)) : null;
            if (channel != null) list.add(channel);
        }
        return list;
    }

    public boolean isFavoriteChannel(PressChannel channel) {
        // The commas on both sides keep num 1 from matching 12: ",12,3," does not contain ",1,".
        return ("," + getFavoriteNums() + ",").contains("," + channel.getNum() + ",");
    }

    /** Adds or removes the channel from the favourites; the pushed posts are then fetched again. */
    public void setFavoriteChannel(PressChannel channel, boolean favorite) {
        // The list is rebuilt from getFavoriteChannels, so nums absent from the current
        // configuration are dropped on save; the channel is removed first and, if favourite,
        // appended at the end, never twice.
        StringBuilder nums = new StringBuilder();
        for (PressChannel fav : getFavoriteChannels()) {
            if (fav.getNum() != channel.getNum()) nums.append(nums.length() > 0 ? "," : "").append(fav.getNum());
        }
        if (favorite) nums.append(nums.length() > 0 ? "," : "").append(channel.getNum());
        preferences.edit().putString(PREF_FAVORITES, nums.toString()).apply();
        // Makes shouldReloadPushedPosts true; the old pushed posts stay until the next fetch.
        pushedPostsTime = 0;
    }

    private String getFavoriteNums() {
        return preferences.getString(PREF_FAVORITES, "");
    }

    public ArrayList<PressPost> getSavedPosts() {
        ArrayList<PressPost> list = new ArrayList<>();
        try {
            // The whole list is parsed on each call; an element that cannot be read stops parsing,
            // and the posts read before it are returned.
            JSONArray array = new JSONArray(preferences.getString(PREF_SAVED_POSTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(PressPost.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    public boolean isSavedPost(PressPost post) {
        for (PressPost saved : getSavedPosts()) {
            // Posts are matched by id only.
            if (saved.getId() == post.getId()) return true;
        }
        return false;
    }

    /** Saves the post first in the list, or removes it, and sends saved_posts_updated. */
    public void setSavedPost(PressPost post, boolean save) {
        JSONArray array = new JSONArray();
        try {
            // The post goes first and any copy with its id is skipped, so saving it again moves it
            // to the top.
            if (save) array.put(post.toJson());
            for (PressPost saved : getSavedPosts()) {
                if (saved.getId() != post.getId()) array.put(saved.toJson());
            }
        } catch (JSONException ignored) {
        }
        preferences.edit().putString(PREF_SAVED_POSTS, array.toString()).apply();
        sendBroadcast("saved_posts_updated");
    }

    public boolean haveValidReward() {
        // With no stored time (0) there is no reward; 40 minutes after setRewardNow it is valid,
        // 61 minutes after it is not.
        return System.currentTimeMillis() - preferences.getLong(PREF_REWARD_TIME, 0) < REWARD_DURATION;
    }

    public boolean isRewardDisabled() {
        // Rewards are off unless the app manages them and has a non-empty reward id.
        return !app.isManagingReward() || app.getRewardId() == null || app.getRewardId().length() == 0;
    }

    public void setRewardNow() {
        preferences.edit().putLong(PREF_REWARD_TIME, System.currentTimeMillis()).apply();
    }

    // API

    public void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        // Limited to this package, so only the app's own receivers get the broadcast.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Runs an API request on the background thread and hands its posts to the main thread. */
    private void fetchPosts(final String path, final String params, final ListPosts_Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // posts stays null on any failure, a missing "posts" array included, which the
                // callback reports as hasUpdated false.
                ArrayList<PressPost> posts = null;
                boolean noMore = false;
                try {
                    JSONObject json = request(path, params);
                    posts = parsePosts(json.getJSONArray("posts"));
                    noMore = json.optBoolean("no_more");
                } catch (IOException | JSONException ignored) {
                }
                final ArrayList<PressPost> result = posts;
                final boolean fNoMore = noMore;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every callback runs on the main thread, failures included.
                        callback.onCompleted(result != null, result, fNoMore);
                    }
                });
            }
        });
    }

    private static ArrayList<PressPost> parsePosts(JSONArray array) throws JSONException {
        ArrayList<PressPost> posts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            posts.add(PressPost.fromJson(array.getJSONObject(i)));
        }
        return posts;
    }

    private static HashMap<Integer, PressPost> parseLastPosts(JSONObject json) throws JSONException {
        HashMap<Integer, PressPost> map = new HashMap<>();
        for (PressPost post : parsePosts(json.getJSONArray("posts"))) {
            // One post per channel: if the answer has several for a channel, the last one wins.
            map.put(post.getChannelId(), post);
        }
        return map;
    }

    /** GET on the API with the app's id, build, country and sub-domain; the answer is JSON. */
    private JSONObject request(String path, String params) throws IOException, JSONException {
        // The selected country's code is sent when there is one, otherwise the app's fixed
        // country.
        String country = selectedCountry != null ? selectedCountry.getCode() : app.getAppCountry();
        // params is appended after the query, so it must begin with "&", e.g. "&category=sport".
        URL url = new URL(context.getString(R.string.api_url) + path + "?app_id=" + app.getAppId()
                + "&build=" + app.getBuild() + "&country=" + country + "&sub_domain=" + app.getSubDomain()
                + (app.isManagingLanguages() ? "&languages=" + TextUtils.join(",", getSelectedLanguages()) : "") + params);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 becomes an IOException, so callers treat it like a network
            // failure.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream; the body is decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // The connection is closed on success and on every failure.
            connection.disconnect();
        }
    }
}
