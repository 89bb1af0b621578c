/*
 * Shows one main-menu category as a masonry grid of blocs in a scroll view: post blocs for pushed
 * favourites, saved posts or the posts segment, or editor blocs with their channels' latest posts
 * for the other segments. Lists come from the inherited model, through API callbacks and
 * broadcasts, and each rebuild goes through addPostBlocsAsync or addChannelBlocsAsync, which fill
 * a detached layout and swap it in only if no newer rebuild was requested. Images load lazily as
 * blocs scroll into view, an ad bloc may be slotted into post grids, and visibility callbacks
 * defer reloads while the tab is hidden.
 */
package com.torlano.library.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressEditorWithChannels;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the visibility interface so the host can report when this tab is shown or hidden. The
 * fields model, isRTL and isStarted and the screen-size helpers are used here without being
 * declared in this class, so they come from ParentFragment.
 */
public class MainFragmentTablet extends ParentFragment implements FragmentVisibilityInterface {

    /**
     * Grid blocs get ids from BASE_ID, so the post or editor at index n has id 1000 + n. Because
     * every bloc id is at least 1000, a zero in the columnsLastId arrays can safely mark an empty
     * column. The ad bloc and the more bloc use the fixed ids 2001 and 2002, which updateBlocs and
     * getAdBloc search for.
     */
    private static final int BASE_ID = 1000;
    private static final int PUB_ID = BASE_ID + 1001;
    private static final int MORE_ID = BASE_ID + 1002;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate and onCreateView when
     * the fragment is recreated.
     */
    private static final String STATE_POS_MENU = "pos_menu";
    private static final String STATE_LAST_SCROLL_Y = "lastScrollY";

    /**
     * Column count of the grid last laid out; updateBlocs compares the new count against it and
     * does nothing when they match. Zero means no grid has been laid out, and onDestroyView and
     * removeBlocs reset it to zero.
     */
    private int lastNbCol = 0;
    /**
     * Index into model.categories after RTL mirroring and clamping; it selects the category and
     * decides which header arrows exist.
     */
    private int posMenu;
    private PressCategory category;
    /**
     * These four flags are set once in onCreate from the category code. Favoris and saved switch
     * to single-list post modes without segments, location adds an extra broadcast action and a
     * location request, and video only changes labels and empty text.
     */
    private boolean isCategoryFavoris;
    private boolean isCategoryLocation;
    private boolean isCategorySaved;
    private boolean isCategoryVideo;

    private ImageLoader imageLoader;

    /**
     * Blocs and lazily loaded image views of the grid currently on screen. Both lists are replaced
     * together when a rebuild is applied, updateBlocImages scans images, and updateBlocs re-places
     * blocs in list order.
     */
    private ArrayList<RelativeLayout> blocs;
    private ArrayList<ImageView> images;
    /**
     * Scroll offset in pixels at the last image refresh. It is also saved across recreation and
     * rescaled by the column ratio when a rotation changes the number of columns.
     */
    private int lastScrollY = 0;
    /**
     * Each receiver is created and registered on the activity in onCreateView only while its field
     * is null, and onDestroyView unregisters and nulls it, so a view never holds two registrations
     * of the same receiver.
     */
    private BroadcastReceiver modelLoadedReceiver = null;
    private BroadcastReceiver listChannelsUpdatedReceiver = null;
    private BroadcastReceiver favoritesUpdatedReceiver = null;
    private BroadcastReceiver pushReceiver = null;
    private BroadcastReceiver savedPostsUpdatedReceiver = null;
    /**
     * Set when a push or a favourites change arrives while the tab is hidden or stopped; onStart
     * and setMenuVisibility consume it by calling updatePushedPosts, which clears it after a
     * successful update.
     */
    private boolean shouldUpdatePushedPosts = false;
    /**
     * Time in milliseconds of the last push-triggered reload; the push receiver allows at most one
     * such reload per 60 seconds.
     */
    private long lastPushTime = 0;
    /**
     * True between the end of onCreateView and onDestroyView; the model-loaded receiver checks it
     * before touching views.
     */
    private boolean viewCreated = false;

    /**
     * requestedUpdateCycle is incremented by each rebuild request, and a background build stops
     * and its result is discarded once the value it captured no longer matches. activeUpdateCycle
     * records the last cycle actually applied, so a mismatch seen in onConfigurationChanged means
     * the latest requested rebuild has not reached the screen.
     */
    private int requestedUpdateCycle = 0;
    private int activeUpdateCycle = 0;

    /**
     * content is the RelativeLayout holding the blocs; every applied rebuild replaces it with a
     * new instance inside the same parent, so a reference to an older content points at a view no
     * longer shown.
     */
    private RelativeLayout content;
    private ScrollView scroll;

    /**
     * Listeners shared by every bloc. The bloc listeners are set in all modes, while the editor,
     * channel and post listeners are only created for multi categories, which are the only ones
     * that build channel blocs.
     */
    private View.OnClickListener blocOnClickListener;
    private View.OnLongClickListener blocOnLongClickListener;
    private View.OnClickListener postOnClickListener;
    private View.OnLongClickListener postOnLongClickListener;
    private View.OnClickListener editorOnClickListener;
    private View.OnClickListener channelOnClickListener;

    /**
     * The segment views stay null for favoris and saved categories, which hide the segment bar.
     * more_button and loading_progress point into the most recently built more bloc and stay null
     * until one has been built.
     */
    private TextView emptyText;
    private TextView segment_editor;
    private TextView segment_channel;
    private TextView segment_post;
    private SwipeRefreshLayout swipe_refresh;
    private TextView more_button;
    private ProgressBar loading_progress;

    /**
     * groups feeds the editor and channel segments and posts feeds the post modes. Appending a
     * page replaces posts with a new list instead of adding to it, so a list already passed to the
     * pager is left as it was.
     */
    private ArrayList<PressEditorWithChannels> groups;
    private ArrayList<PressPost> posts;
    /**
     * 0 is the editors segment, 1 the channels segment and 2 the posts segment. It is loaded from
     * preferences for multi categories and stays 0 for favoris and saved.
     */
    private int segmentValue = 0;
    /**
     * isLoadingMorePosts blocks overlapping page requests; noMorePosts, once set, keeps the more
     * bloc out of the next post grid.
     */
    private boolean isLoadingMorePosts = false;
    private boolean noMorePosts = false;
    private boolean haveLoadedMorePostsOnce = false;

    /**
     * The single ad view, kept across rebuilds by moving it into the new ad bloc; onDestroyView
     * and removeBlocs detach, destroy and null it.
     */
    private AdView adViewBloc;
    /**
     * Mirrors the last value passed to setMenuVisibility; image loading after a build, favourites
     * reloads and immediate push reloads all depend on it.
     */
    private boolean fragmentVisible = false;

    /**
     * Registered in onCreate only when the app manages rewards; the more bloc whose button
     * launches it is likewise only built in that case, so the launch never meets a null field.
     */
    private ActivityResultLauncher<Intent> rewardActivityResultLauncher;

    // factory
    public static MainFragmentTablet newInstance(int pos) {
        // The raw menu position goes into the arguments so it survives recreation; onCreate
        // mirrors it for RTL layouts.
        MainFragmentTablet newFragment = new MainFragmentTablet();
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // current position in the main menu
        if (savedInstanceState != null) {
            // A restored position was already mirrored and clamped before it was saved, so only a
            // fresh position from the arguments is mirrored. Example with 5 categories in RTL:
            // argument 1 becomes (5 - 1) - 1 = 3.
            posMenu = savedInstanceState.getInt(STATE_POS_MENU, 0);
        } else {
            posMenu = getArguments().getInt("pos");
            if (isRTL && model.categories.size() > 0) {
                posMenu = (model.categories.size() - 1) - posMenu;
            }
        }
        // Clamps into range: a saved 6 with 5 categories becomes 4 and a negative value becomes 0.
        // The lookup below needs at least one category to exist.
        if (posMenu >= model.categories.size() && model.categories.size() > 0) {
            posMenu = model.categories.size() - 1;
        }
        if (posMenu < 0) posMenu = 0;

        // The category chosen here is fixed for the fragment's lifetime; segment keys, posts,
        // groups and header titles all derive from it.
        category = model.categories.get(posMenu);

        // The codes are compared by calling equals on the literal, so a null code leaves every
        // flag false and the category is handled as a multi category.
        isCategoryFavoris = "favoris".equals(category.getCode());
        isCategoryLocation = "gps".equals(category.getCode());
        isCategorySaved = "saved".equals(category.getCode());
        isCategoryVideo = "video".equals(category.getCode());

        // registerForActivityResult has to be called while the fragment is being created, before
        // it is started, which is why the launcher is built here rather than when the more button
        // is tapped.
        if (model.app.isManagingReward()) {
            // reward result manager
            rewardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult activityResult) {
                            // Called when the RewardActivity finish
                            if (activityResult.getResultCode() == Activity.RESULT_OK && isAdded()) {
                                // Only a RESULT_OK return to a still attached fragment continues.
                                // The toast appears when the model now reports a valid reward, and
                                // the next page is requested in both cases, with loadMorePosts
                                // applying its own guards.
                                if (model.haveValidReward()) {
                                    Toast.makeText(getActivity(), R.string.reward_toast, Toast.LENGTH_SHORT).show();
                                }
                                loadMorePosts();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_main_tablet, container, false);

        scroll = rootView.findViewById(R.id.main_scroll);
        // Bottom padding of (banner height + 10) times density, for example (50 + 10) × 2 = 120
        // px, lets the last bloc scroll clear of the banner. Each rebuild copies this padding onto
        // the new content, and onConfigurationChanged recomputes it.
        content = rootView.findViewById(R.id.news_content);

        // force a padding so that the publicity get full scroll
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int) ((((MainActivity) getActivity()).getAdmobHeight() + 10) * getScreenDensity()));

        // long click on a post bloc to share via email, sms, messenger, appname, etc.
        blocOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                try {
                    // Post blocs carry a BlocInfo with a post. Ad and more blocs carry a BlocInfo
                    // without one, so a long press on them returns false and is not consumed; a
                    // wrong tag type lands in the catch and also returns false.
                    BlocInfo infos = (BlocInfo)v.getTag();
                    if (infos != null && infos.post != null) {
                        sharePost(infos.post);
                        return true;
                    }
                }
                catch (Exception e) {

                }
                return false;
            }
        };

        // long click on the last post of a channel to share via email, sms, messenger, appname, etc.
        postOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                try {
                    // Channel rows carry a PostTag whose post is null when the channel has no last
                    // post; such rows fall through and return false.
                    PostTag tag = (PostTag)v.getTag();
                    if (tag != null && tag.post != null) {
                        sharePost(tag.post);
                        return true;
                    }
                }
                catch (Exception e) {

                }
                return false;
            }
        };

        // Favoris mode: a single list of pushed posts with no segment bar. When the model is not
        // loaded yet, nothing is fetched here and the model-loaded receiver registered below
        // performs the same fetch later.
        if (isCategoryFavoris) {
            // category Mes alertes mobiles (push notifications favorites)
            rootView.findViewById(R.id.segment_layout).setVisibility(View.GONE);

            blocOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        BlocInfo infos = (BlocInfo)v.getTag();
                        // infos.pos is the bloc's index into posts, so the pager opens on the
                        // whole current list at the tapped post.
                        if (infos != null && infos.post != null && isAdded()) {
                            ((MainActivity)getActivity()).presentPostPager(posts, null, infos.pos, !isCategorySaved, isCategorySaved);
                        }
                    }
                    catch (Exception e) {

                    }
                }
            };

            // recupere les posts des push
            if (model.isLoaded()) {
                // The model first serves the pushed posts it already has and the grid is built
                // from them. A network refresh follows when that list is null or the model reports
                // it stale, and the refresh rebuilds the grid again through updatePushedPosts.
                model.getPushedPosts(new Model.PostArrayCompletion() {

                    @Override
                    public void onComplete(ArrayList<PressPost> alPosts) {

                        posts = alPosts;

                        updateEmptyText();

                        addPostBlocsAsync(posts);

                        if (posts == null || model.shouldReloadPushedPosts()) {
                            updatePushedPosts();
                        }
                    }
                });
            }
        } else if (isCategorySaved) {
            // category Mes articles sauvés
            rootView.findViewById(R.id.segment_layout).setVisibility(View.GONE);

            blocOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        BlocInfo infos = (BlocInfo)v.getTag();
                        if (infos != null && infos.post != null && isAdded()) {
                            ((MainActivity)getActivity()).presentPostPager(posts, null, infos.pos, !isCategorySaved, isCategorySaved);
                        }
                    }
                    catch (Exception e) {

                    }
                }
            };

            // recupere les posts qui ont ete sauves
            if (model.isLoaded()) {

                // Saved mode reads its list synchronously from the model; swipe refresh is
                // disabled for it further down, and the saved-posts receiver rebuilds the grid
                // whenever the saved list changes.
                posts = model.getSavedPosts();

                addPostBlocsAsync(posts);
            }
        } else {
            // category multiple
            segmentValue = getSavedSegmentValue();

            // click on the segment Chaines (editors tab)
            segment_editor = rootView.findViewById(R.id.segment_editor);
            // The stored segment for this category was read just above, defaulting to 1. The
            // editors and channels handlers below differ only in their segment value and swipe
            // state, since both build editor blocs and only segment 1 adds channel rows.
            segment_editor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps on the segment already selected are ignored; otherwise the new value is
                    // painted and written to preferences before the grid is rebuilt, so the
                    // fragment reopens on it.
                    if (segmentValue != 0) {
                        segmentValue = 0;

                        updateSegment();

                        saveSegmentValue();

                        emptyText.setText(R.string.aucune_source);

                        // no swipe to refresh on the editors tab
                        swipe_refresh.setEnabled(false);

                        // groups is fetched once and kept across segment switches, because
                        // segments 0 and 1 show the same groups and differ only in whether channel
                        // rows are built.
                        if (groups == null) {
                            groups = model.getEditorsAndChannelsOfCategory(category);
                        }

                        updateEmptyText();

                        addChannelBlocsAsync(groups);
                    }
                }
            });

            // click on the segment Chaines (channels tab)
            segment_channel = rootView.findViewById(R.id.segment_channel);
            segment_channel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (segmentValue != 1) {
                        segmentValue = 1;

                        updateSegment();

                        saveSegmentValue();

                        emptyText.setText(R.string.aucune_source);

                        // enable swipe to refresh
                        swipe_refresh.setEnabled(true);

                        if (groups == null) {
                            groups = model.getEditorsAndChannelsOfCategory(category);
                        }

                        updateEmptyText();

                        addChannelBlocsAsync(groups);
                    }
                }
            });

            // click on the segment Articles (posts tab)
            segment_post = rootView.findViewById(R.id.segment_post);
            // Video categories label this segment with the video string instead of the posts
            // string; the matching empty text is chosen in the click handler and in
            // updateEmptyText.
            segment_post.setText(isCategoryVideo ? R.string.segment_videos : R.string.segment_posts);

            segment_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (segmentValue != 2) {
                        segmentValue = 2;

                        updateSegment();

                        saveSegmentValue();

                        emptyText.setText(isCategoryVideo ? R.string.aucune_video : R.string.aucun_article);

                        // enable swipe to refresh
                        swipe_refresh.setEnabled(true);

                        // recupere les posts
                        posts = model.getPostsOfCategory(category);

                        updateEmptyText();

                        addPostBlocsAsync(posts);

                        // Posts are re-read from the model on every switch to this segment instead
                        // of reusing posts, then refreshed from the API when the model flags them
                        // stale; that refresh rebuilds the grid a second time.
                        if (model.shouldReloadPostsOfCategory(category)) {
                            updateCategoryPosts();
                        }
                    }
                }
            });

            // Paints the restored segment. updateSegment needs all three segment views, which only
            // exist in this branch.
            updateSegment();

            // click on an editor
            editorOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Editor blocs are tagged with their PressEditorWithChannels. The channel
                        // activity receives the editor's country when present, its ident, and the
                        // first channel's ident when the editor has at least one channel.
                        PressEditorWithChannels tag = (PressEditorWithChannels)v.getTag();
                        if (tag != null) {
                            PressEditor editor = tag.getEditor();

                            if (editor != null && isAdded()) {
                                Intent intent = new Intent(getActivity(), ChannelActivity.class);
                                if (editor.getCountry() != null) {
                                    intent.putExtra("country", editor.getCountry());
                                }
                                intent.putExtra("editor", editor.getIdent());
                                if (tag.getListChannel() != null && tag.getListChannel().size() > 0) {
                                    intent.putExtra("channel", tag.getListChannel().get(0).getIdent());
                                }
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                            }
                        }
                    }
                    catch (Exception e) {

                    }
                }
            };

            // click on a channel
            channelOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Channel headers are tagged with the PressChannel itself rather than a
                        // PostTag, so this listener must only be attached to those headers.
                        PressChannel channel = (PressChannel)v.getTag();
                        if (channel != null && isAdded()) {
                            Intent intent = new Intent(getActivity(), ChannelActivity.class);
                            if (channel.getCountry() != null) {
                                intent.putExtra("country", channel.getCountry());
                            }
                            intent.putExtra("editor", channel.getEditor());
                            intent.putExtra("channel", channel.getIdent());
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                        }
                    }
                    catch (Exception e) {

                    }
                }
            };

            // click on a single post (channel or category)
            postOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        PostTag tag = (PostTag)v.getTag();
                        if (tag != null) {
                            // A row with a post opens the pager on a one-element list together
                            // with the row's channel. A row without a post opens the channel
                            // activity with the same extras as a channel tap.
                            if (tag.post != null) {
                                if (isAdded()) {
                                    // tab on a post of a channel, or a post on a category view -> picker on post
                                    ArrayList<PressPost> p = new ArrayList<PressPost>();
                                    p.add(tag.post);
                                    ((MainActivity) getActivity()).presentPostPager(p, tag.channel, 0, !isCategorySaved, isCategorySaved);
                                }
                            }
                            else if (tag.channel != null) {
                                if (isAdded()) {
                                    // tab on a channel with no post
                                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                                    if (tag.channel.getCountry() != null) {
                                        intent.putExtra("country", tag.channel.getCountry());
                                    }
                                    intent.putExtra("editor", tag.channel.getEditor());
                                    intent.putExtra("channel", tag.channel.getIdent());
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                                }
                            }
                        }
                    }
                    catch (Exception e) {

                    }
                }
            };

            // click on a post of an category
            blocOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        BlocInfo infos = (BlocInfo)v.getTag();
                        if (infos != null && infos.post != null && isAdded()) {
                            ((MainActivity)getActivity()).presentPostPager(posts, null, infos.pos, !isCategorySaved, isCategorySaved);
                        }
                    }
                    catch (Exception e) {

                    }
                }
            };

            // recuperer les chaines et editeurs
            if (model.isLoaded()) {
                // Initial fill when the model is already loaded: segment 2 builds post blocs and
                // may trigger an API refresh, while segments 0 and 1 build editor blocs from the
                // category's groups.
                if (segmentValue == 2) {
                    posts = model.getPostsOfCategory(category);

                    addPostBlocsAsync(posts);

                    if (model.shouldReloadPostsOfCategory(category)) {
                        updateCategoryPosts();
                    }
                } else {
                    groups = model.getEditorsAndChannelsOfCategory(category);

                    addChannelBlocsAsync(groups);
                }
            }
        }

        // recuperer la position du scroll avant la rotation de l'appareil
        if (savedInstanceState != null) {
            // The saved offset is applied immediately, before the asynchronous build has filled
            // the grid.
            lastScrollY = savedInstanceState.getInt(STATE_LAST_SCROLL_Y, 0);
        }
        if (lastScrollY > 0) {
            scroll.scrollTo(0, lastScrollY);
        }

        // Image refresh runs once the scroll has moved more than 20 dp since the last refresh, for
        // example 40 px at density 2. lastScrollY only moves when the threshold is crossed, so
        // slow scrolling accumulates until it passes.
        final float density = this.getScreenDensity();

        // je n'ai pas trouve la methode onScrollStopped(), dont j'aurais besoin pour mettre a jour les images au scroll, alors scroll listener
        final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            public void onScrollChanged() {
                int y = scroll.getScrollY();
                // Compares against the offset of the last refresh, not the previous scroll event,
                // which keeps updateBlocImages from running on every pixel of movement.
                if (Math.abs(y - lastScrollY) > (int)(20*density)) {
                    updateBlocImages();
                    lastScrollY = y;
                }
            }
        };

        scroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        // widgets dans le header
        TextView textView = rootView.findViewById(R.id.appName);
        textView.setText(model.getAppName().toUpperCase());

        textView = rootView.findViewById(R.id.catName);
        textView.setText(category.getTitle());

        textView = rootView.findViewById(R.id.leftArrow);
        TextView leftTitle = rootView.findViewById(R.id.leftTitle);
        // On the first category the left header button shows the modify text with the arrow
        // emptied and opens channel selection; on any other it shows the previous category's short
        // title and steps back.
        if (posMenu == 0) {
            textView.setText("");
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
            leftTitle.setText(R.string.modify);
            leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {
            leftTitle.setText(model.categories.get(posMenu - 1).getShortTitle());
        }

        // left button header
        final View.OnClickListener leftBtnListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (posMenu == 0) {
                    ((MainActivity) getActivity()).openSelectChannel(true);
                } else {
                    ((MainActivity) getActivity()).onClickLeftButton(v);
                }
            }
        };
        textView.setOnClickListener(leftBtnListener);
        leftTitle.setOnClickListener(leftBtnListener);

        // right button header
        textView = rootView.findViewById(R.id.rightArrow);
        TextView rightTitle = rootView.findViewById(R.id.rightTitle);
        // The right button only exists when a next category follows; on the last category both
        // views are hidden and no listener is attached.
        if (posMenu < model.categories.size() - 1) {
            rightTitle.setText(model.categories.get(posMenu + 1).getShortTitle());

            final View.OnClickListener rightBtnListener = new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity) getActivity()).onClickRightButton(v);
                }
            };
            textView.setOnClickListener(rightBtnListener);
            rightTitle.setOnClickListener(rightBtnListener);
        } else {
            textView.setVisibility(View.GONE);
            rightTitle.setVisibility(View.GONE);
        }

        // On a first creation emptyText is only found now, so any updateEmptyText call made
        // earlier in this method returned at its null check; this call sets the initial empty
        // state.
        emptyText = rootView.findViewById(R.id.empty_text);

        updateEmptyText();

        // activates the swipe to refresh
        swipe_refresh = rootView.findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Favoris and the posts segment refetch their own lists, and those callbacks stop
                // the spinner. The remaining case is segment 1, because segment 0 disables the
                // swipe.
                if (isCategoryFavoris) {
                    updatePushedPosts();
                }
                else if (segmentValue == 2) {
                    updateCategoryPosts();
                }
                else {
                    // Segment 1 only asks the model for fresh last posts and stops the spinner;
                    // any grid rebuild is left to the listChannelsUpdatedReceiver registered
                    // below.
                    model.get_last_posts_api(new Model.Generic_Callback() {
                        @Override
                        public void onCompleted(boolean hasUpdated) {
                            if (isAdded() && swipe_refresh != null) {
                                swipe_refresh.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });

        // measure(0, 0) gives the progress circle a size before layout. The spinner then starts
        // hidden above the top and rests centred in a 50 dp band, for example with an 80 px circle
        // at density 2 it moves from -80 to (100 - 80) / 2 = 10 px. Without a size it falls back
        // to -40 dp and 5 dp.
        swipe_refresh.measure(0, 0);
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50 * this.getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
        } else {
            swipe_refresh.setProgressViewOffset(false, (int)(-40*this.getScreenDensity()), (int)(5*this.getScreenDensity()));
        }
        // Swipe stays off for saved posts and for the editors segment; the segment click handlers
        // turn it on or off afterwards.
        if ((!isCategoryFavoris && !isCategorySaved && segmentValue == 0) || isCategorySaved) {
            swipe_refresh.setEnabled(false);
        }

        viewCreated = true;

        // load the data when the model loaded message is received
        if (!model.isLoaded() && modelLoadedReceiver == null) {
            // Only registered when the model was not loaded at view creation. On model_loaded it
            // repeats the initial fill chosen by category and current segment, and finally
            // refreshes the empty text so the loading message goes away.
            modelLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // the model is now loaded
                    if (intent.getAction().equals("model_loaded") && isAdded() && viewCreated) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isCategoryFavoris) {
                                    model.getPushedPosts(new Model.PostArrayCompletion() {

                                        @Override
                                        public void onComplete(ArrayList<PressPost> alPosts) {

                                            posts = alPosts;

                                            updateEmptyText();

                                            addPostBlocsAsync(posts);

                                            if (posts == null || model.shouldReloadPushedPosts()) {
                                                updatePushedPosts();
                                            }
                                        }
                                    });
                                } else if (isCategorySaved) {
                                    posts = model.getSavedPosts();

                                    updateEmptyText();

                                    addPostBlocsAsync(posts);
                                } else if (segmentValue == 2) {
                                    posts = model.getPostsOfCategory(category);

                                    addPostBlocsAsync(posts);

                                    updateEmptyText();

                                    if (posts == null || model.shouldReloadPostsOfCategory(category)) {
                                        updateCategoryPosts();
                                    }
                                } else {
                                    groups = model.getEditorsAndChannelsOfCategory(category);

                                    addChannelBlocsAsync(groups);
                                }

                                updateEmptyText();
                            }
                        });
                    }
                }
            };
            IntentFilter filter = new IntentFilter("model_loaded");
            ContextCompat.registerReceiver(getActivity(), modelLoadedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // if the channel list of this category or the last posts are updated
        if (!isCategoryFavoris && !isCategorySaved && listChannelsUpdatedReceiver == null) {
            // Multi categories rebuild on channel list, last post and language changes, and the
            // gps category also on location changes, because only its filter includes that action.
            listChannelsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // the list of channels is updated
                    if ((intent.getAction().equals("list_channels_updated") || intent.getAction().equals("last_posts_updated") || intent.getAction().equals("languages_updated") || intent.getAction().equals("user_location_updated")) && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // In the posts segment only a language change matters: posts are
                                // re-read and refreshed from the API when stale, and the other
                                // actions are ignored.
                                if (segmentValue == 2) {
                                    if (intent.getAction().equals("languages_updated")) {
                                        // recupere les posts
                                        posts = model.getPostsOfCategory(category);

                                        updateEmptyText();

                                        if (model.shouldReloadPostsOfCategory(category)) {
                                            updateCategoryPosts();
                                        }
                                    }
                                } else {
                                    // In the channel segments, last_posts_updated keeps the same
                                    // groups and only rebuilds the blocs so rows pick up each
                                    // channel's latest post; every other action re-queries the
                                    // groups first.
                                    if (!intent.getAction().equals("last_posts_updated")) {
                                        groups = model.getEditorsAndChannelsOfCategory(category);

                                        updateEmptyText();
                                    }

                                    addChannelBlocsAsync(groups);
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter filter = new IntentFilter("list_channels_updated");
            filter.addAction("last_posts_updated");
            filter.addAction("languages_updated");
            // Location updates are only meaningful for the gps category, so other categories never
            // receive them.
            if (isCategoryLocation) {
               filter.addAction("user_location_updated");
            }
            ContextCompat.registerReceiver(getActivity(), listChannelsUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }


        // if the favorites are updated, refresh the list of pushed posts
        if (isCategoryFavoris && favoritesUpdatedReceiver == null) {
            favoritesUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // the favorites are updated
                    if (intent.getAction().equals("favorites_updated") && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A visible tab reloads at once; a hidden one only sets the flag,
                                // which onStart or setMenuVisibility consumes later.
                                if (fragmentVisible) {
                                    updatePushedPosts();
                                } else {
                                    shouldUpdatePushedPosts = true;
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter filter = new IntentFilter("favorites_updated");
            ContextCompat.registerReceiver(getActivity(), favoritesUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // if the saved posts are updated, refresh the list of saved posts
        if (isCategorySaved && savedPostsUpdatedReceiver == null) {
            savedPostsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // the saved posts are updated
                    if (intent.getAction().equals("saved_posts_updated") && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                posts = model.getSavedPosts();

                                updateEmptyText();

                                addPostBlocsAsync(posts);
                            }
                        });
                    }
                }
            };
            IntentFilter filter = new IntentFilter("saved_posts_updated");
            ContextCompat.registerReceiver(getActivity(), savedPostsUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // if recieve push, refresh the list of pushed posts
        if (isCategoryFavoris && pushReceiver == null) {
            pushReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // a push was received
                    if (intent.getAction().equals("push_received") && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = intent.getExtras();
                                if (bundle != null) {
                                    String channel = bundle.getString("channel");
                                    String editor = bundle.getString("editor");
                                    // Only pushes naming both a channel and an editor count. A
                                    // hidden or unstarted tab defers through the flag.
                                    if (channel != null && channel.length() > 0
                                            && editor != null && editor.length() > 0) {
                                        if (!fragmentVisible || !isStarted) {
                                            shouldUpdatePushedPosts = true;
                                        } else {
                                            long time = new Date().getTime();
                                            // A visible tab reloads at most once a minute: pushes
                                            // at 0 s and 30 s give one reload, the second being
                                            // dropped without setting the flag, and a push at 61 s
                                            // reloads again.
                                            if (time > lastPushTime + 60 * 1000) {
                                                lastPushTime = time;

                                                updatePushedPosts();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter filter = new IntentFilter("push_received");
            ContextCompat.registerReceiver(getActivity(), pushReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The ad view lives inside the content being torn down, so it is detached, stripped of its
        // listener and destroyed here; the next applied build requests a new one.
        if (adViewBloc != null) {
            // avoid the webview to rememorize the ad buttons
            adViewBloc.setAdListener(null);

            if (adViewBloc.getParent() != null) {
                ((RelativeLayout)adViewBloc.getParent()).removeView(adViewBloc);
            }

            // destroy the webview or cause memory leak
            try {
                adViewBloc.destroy();
            } catch (Exception e) {
            }

            adViewBloc = null;
        }
        // Resetting lastNbCol and viewCreated marks that no grid exists for this view. Every
        // receiver is unregistered from the same activity it was registered on.
        lastNbCol = 0;
        viewCreated = false;
        if (modelLoadedReceiver != null) {
            getActivity().unregisterReceiver(modelLoadedReceiver);
            modelLoadedReceiver = null;
        }
        if (listChannelsUpdatedReceiver != null) {
            getActivity().unregisterReceiver(listChannelsUpdatedReceiver);
            listChannelsUpdatedReceiver = null;
        }
        if (favoritesUpdatedReceiver != null) {
            getActivity().unregisterReceiver(favoritesUpdatedReceiver);
            favoritesUpdatedReceiver = null;
        }
        if (pushReceiver != null) {
            getActivity().unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
        if (savedPostsUpdatedReceiver != null) {
            getActivity().unregisterReceiver(savedPostsUpdatedReceiver);
            savedPostsUpdatedReceiver = null;
        }

        super.onDestroyView();
    }

    /**
     * The empty message follows the list shown: posts for favoris, saved and the posts segment,
     * groups otherwise.
     */
    private void updateEmptyText() {
        if (emptyText == null) return;

        // Until the model loads, the loading text is always shown; after that a null or empty list
        // shows the empty text and a non-empty one hides it.
        if (model.isLoaded()) {
            // Video categories get R.string.aucune_video, except in saved mode which always uses
            // R.string.aucun_article.
            if (isCategoryFavoris || isCategorySaved || (segmentValue == 2)) {
                emptyText.setText(isCategorySaved ? R.string.aucun_article : (isCategoryVideo ? R.string.aucune_video : R.string.aucun_article));
                emptyText.setVisibility(posts == null || posts.size() <= 0 ? View.VISIBLE : View.GONE);
            } else {
                emptyText.setText(R.string.aucune_source);
                emptyText.setVisibility(groups == null || groups.size() <= 0 ? View.VISIBLE : View.GONE);
            }
        }
        else {
            emptyText.setText(R.string.loading_in_progress);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the pushed posts from the API and, when the fragment is still attached, rebuilds the
     * grid from them and stops the swipe spinner.
     */
    private void updatePushedPosts() {
        model.get_pushed_posts_api(new Model.ListPosts_Callback() {
            @Override
            public void onCompleted(boolean hasUpdated, ArrayList<PressPost> arrayList, boolean noMore) {
                if (isAdded()) {
                    // Only a successful update with a list replaces posts, takes noMorePosts from
                    // the server and clears the deferred flag; the spinner stops in every attached
                    // case, including failures, and a detached fragment ignores the result.
                    if (hasUpdated && arrayList != null) {
                        posts = arrayList;
                        noMorePosts = noMore;

                        updateEmptyText();

                        addPostBlocsAsync(posts);
                        shouldUpdatePushedPosts = false;
                    }
                    if (swipe_refresh != null) {
                        swipe_refresh.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Same flow as updatePushedPosts for the category's posts, without touching the deferred push
     * flag.
     */
    private void updateCategoryPosts() {
        model.get_category_posts_api(category, new Model.ListPosts_Callback() {
            @Override
            public void onCompleted(boolean hasUpdated, ArrayList<PressPost> arrayList, boolean noMore) {
                if (isAdded()) {
                    // The result is also dropped when the user left the posts segment while the
                    // request ran, so a late response cannot replace the channel grid.
                    if (hasUpdated && arrayList != null && segmentValue == 2) {
                        posts = arrayList;
                        noMorePosts = noMore;

                        updateEmptyText();

                        addPostBlocsAsync(posts);
                    }
                    if (swipe_refresh != null) {
                        swipe_refresh.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Appends the next page of posts in favoris mode or in the posts segment; saved posts and the
     * channel segments do nothing here.
     */
    private void loadMorePosts() {
        if (!isLoadingMorePosts && isAdded()) {

            // Pages are keyed by the id of the last shown post, or 0 when there are none, and
            // requested 20 at a time.
            int lastId = posts != null && posts.size() > 0 ? posts.get(posts.size()-1).getId() : 0;

            if (isCategoryFavoris) {
                if (more_button != null) more_button.setVisibility(View.INVISIBLE);
                if (loading_progress != null) loading_progress.setVisibility(View.VISIBLE);

                // The flag is set before the request and cleared first in the callback, even when
                // the fragment is gone, so a later call is never blocked by a finished request.
                isLoadingMorePosts = true;

                model.get_more_pushed_posts_api(lastId, 20, new Model.ListPosts_Callback() {
                    @Override
                    public void onCompleted(boolean hasUpdated, ArrayList<PressPost> alPosts, boolean noMore) {

                        isLoadingMorePosts = false;

                        if (isAdded()) {
                            if (hasUpdated) {
                                // A non-empty page is appended to a copy and rebuilt, which also
                                // produces a fresh more bloc. An empty successful page sets
                                // noMorePosts, so the rebuild leaves the more bloc out. On failure
                                // the old button returns, the spinner hides and an alert is shown.
                                if (alPosts != null && alPosts.size() > 0) {
                                    ArrayList<PressPost> list = posts != null ? new ArrayList<PressPost>(posts) : new ArrayList<PressPost>();
                                    list.addAll(alPosts);
                                    // replace the list instead of modifying it
                                    posts = list;

                                    noMorePosts = noMore;

                                    updateEmptyText();

                                    addPostBlocsAsync(posts);
                                } else {
                                    // no more posts
                                    noMorePosts = true;

                                    addPostBlocsAsync(posts);
                                }
                            } else {
                                if (more_button != null) more_button.setVisibility(View.VISIBLE);
                                if (loading_progress != null) loading_progress.setVisibility(View.GONE);

                                dialogAlert(R.string.search_error_title, R.string.search_error_text);
                            }
                        }
                    }
                });
            }
            else if (!isCategorySaved && segmentValue == 2) {
                if (more_button != null) more_button.setVisibility(View.INVISIBLE);
                if (loading_progress != null) loading_progress.setVisibility(View.VISIBLE);

                isLoadingMorePosts = true;

                model.get_more_category_posts_api(category, lastId, 20, new Model.ListPosts_Callback() {
                    @Override
                    public void onCompleted(boolean hasUpdated, ArrayList<PressPost> alPosts, boolean noMore) {

                        // Cleared before the segment check, so a page dropped below still releases
                        // the lock.
                        isLoadingMorePosts = false;

                        // A page that arrives after the user left the posts tab is dropped, so it
                        // cannot replace the channel grid.
                        if (isAdded() && segmentValue == 2) {
                            if (hasUpdated) {
                                if (alPosts != null && alPosts.size() > 0) {
                                    ArrayList<PressPost> list = posts != null ? new ArrayList<PressPost>(posts) : new ArrayList<PressPost>();
                                    list.addAll(alPosts);
                                    // replace the list instead of modifying it
                                    posts = list;

                                    noMorePosts = noMore;

                                    updateEmptyText();

                                    addPostBlocsAsync(posts);
                                } else {
                                    // no more posts
                                    noMorePosts = true;

                                    addPostBlocsAsync(posts);
                                }
                            } else {
                                if (more_button != null) more_button.setVisibility(View.VISIBLE);
                                if (loading_progress != null) loading_progress.setVisibility(View.GONE);

                                dialogAlert(R.string.search_error_title, R.string.search_error_text);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Paints exactly one segment with the active background and text colour.
     */
    private void updateSegment() {

        // Bails out when detached, since getActivity would be null for the colour lookups.
        if (!isAdded()) {
            return;
        }

        // selected background
        if (segmentValue == 0) {
            segment_editor.setBackgroundResource(R.drawable.segment_left_active);
            segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));
            segment_channel.setBackgroundResource(R.drawable.segment_center);
            segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
            segment_post.setBackgroundResource(R.drawable.segment_right);
            segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
        } else if (segmentValue == 1) {
            segment_editor.setBackgroundResource(R.drawable.segment_left);
            segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
            segment_channel.setBackgroundResource(R.drawable.segment_center_active);
            segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));
            segment_post.setBackgroundResource(R.drawable.segment_right);
            segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
        } else {
            segment_editor.setBackgroundResource(R.drawable.segment_left);
            segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
            segment_channel.setBackgroundResource(R.drawable.segment_center);
            segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
            segment_post.setBackgroundResource(R.drawable.segment_right_active);
            segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));
        }
    }

    /**
     * Multi-country apps include the category's country in the key, so the same category code in
     * two countries keeps separate segment choices.
     */
    private String getSegmentKey() {
        return model.app.isMultiCountry() ? ("segment-" + category.getCountry() + "-" + category.getCode()) : ("segment-" + category.getCode());
    }

    // get the stored segement value for this category
    private int getSavedSegmentValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        int segment = preferences.getInt(getSegmentKey(), 1);
        // A missing key defaults to 1, the channels segment; stored values are clamped to 0..2, so
        // 5 reads as 2 and -1 as 0.
        if (segment < 0) segment = 0;
        if (segment > 2) segment = 2;
        return segment;
    }

    // save the stored segement value for this category
    private void saveSegmentValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getSegmentKey(), segmentValue);
        // apply writes in the background; segmentValue already holds the value, so nothing waits
        // for the disk write.
        editor.apply();
    }


    // addPostBlocs wrapped in an asynchronous task avoiding to block the UI thread
    private void addPostBlocsAsync(final ArrayList<PressPost> newPostsArray) {
        // The counter is bumped before the attached check, so even a dropped request cancels any
        // build in flight; onConfigurationChanged later sees activeUpdateCycle lagging and
        // rebuilds.
        requestedUpdateCycle++;
        if (!isAdded()) {
            return;
        }

        ((MainActivity)getActivity()).startLoading();

        new AsyncTask<Void, Void, String>() {

            int localUpdateCycle;
            ArrayList<RelativeLayout> blocsArray;
            ArrayList<ImageView> imagesArray;
            ArrayList<PressPost> postsArray;
            RelativeLayout relative;
            Activity activity;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread and snapshots the cycle that this build
                // belongs to.
                localUpdateCycle = requestedUpdateCycle;

                blocsArray = new ArrayList<RelativeLayout>();
                imagesArray = new ArrayList<ImageView>();
                // The list is copied so later assignments to posts cannot reach the build; a null
                // list builds an empty grid.
                postsArray = newPostsArray != null ? new ArrayList<PressPost>(newPostsArray) : new ArrayList<PressPost>();

                // Blocs go into this detached layout, not into the displayed content, which stays
                // untouched until the swap.
                relative = new RelativeLayout(getActivity());

                activity = getActivity();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Returns early when a newer cycle is requested, leaving a partial layout that
                // onPostExecute then discards.
                addPostBlocs(localUpdateCycle, postsArray, relative, blocsArray, imagesArray);

                return null;
            }

            // stopLoading runs whether or not the result is applied, matching this request's
            // startLoading; the activity was captured in onPreExecute because getActivity may be
            // null by now.
            @Override
            protected void onPostExecute(final String result) {
                // Only the latest build for an attached fragment is shown.
                if (isAdded() && localUpdateCycle == requestedUpdateCycle) {
                    // The new layout inherits the old content's padding and LinearLayout params
                    // and takes its place in the same parent; content, blocs and images then
                    // switch together so they always describe the same grid.
                    relative.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)content.getLayoutParams();

                    ViewGroup parent = (ViewGroup)content.getParent();
                    parent.removeView(content);
                    content = null;

                    parent.addView(relative, params);

                    content = relative;
                    blocs = blocsArray;
                    images = imagesArray;

                    activeUpdateCycle = localUpdateCycle;

                    if (fragmentVisible) {
                        updateBlocImagesAsync();
                    }

                    // re add the bloc pub if further
                    if (adViewBloc != null) {
                        // An ad already shown in the old grid is moved into the new PUB_ID bloc,
                        // or left detached if the new grid has none. An ad still loading has no
                        // parent and is placed by its onAdLoaded.
                        if (adViewBloc.getParent() != null) {
                            ((RelativeLayout) adViewBloc.getParent()).removeView(adViewBloc);
                            RelativeLayout bloc = getAdBloc();
                            if (bloc != null) {
                                bloc.removeAllViews();
                                bloc.addView(adViewBloc);
                                ViewGroup.LayoutParams layoutparam = adViewBloc.getLayoutParams();
                                layoutparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                layoutparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                bloc.requestLayout();
                            }
                        }
                    }
                    else if (getSmallestWidthInPoints() > 600) {
                        // With no ad view yet, one is requested only when the smallest screen
                        // width exceeds 600.
                        requestAdMobBloc();
                    }
                }

                ((MainActivity)activity).stopLoading();
            }
        }.execute();
    }

    // display the post of channels
    private void addPostBlocs(final int updateCycle, ArrayList<PressPost> posts, RelativeLayout content, ArrayList<RelativeLayout> blocs, ArrayList<ImageView> images) {

        // Runs on the task's worker thread with the task's own list, layout and output lists; ids,
        // tags and listeners are set here so the grid is complete when swapped in. A null activity
        // means detached, and nothing is built.
        ParentActivity activity = (ParentActivity) getActivity();

        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            // Widths come in dp from the activity; smallestWidth only gates the ad bloc.
            int width = activity.getScreenWidthInPoints();
            int smallestWidth = activity.getSmallestWidthInPoints();
            float density = activity.getScreenDensity();

            // 280 dp blocs at exactly 600 dp wide, otherwise 300 dp.
            int BLOC_WIDTH = width == 600 ? 280 : 300;

            // For example 960 dp gives 3 columns and gaps of (960 - 900) / 4 = 15 dp, while 600 dp
            // gives 2 columns and (600 - 560) / 3 = 13 dp.
            int nbCol = width / BLOC_WIDTH;
            int padding = (width - nbCol * BLOC_WIDTH) / (nbCol + 1);

            // Per column, the id of its bottom bloc (0 while empty) and the sum of its estimated
            // heights in dp; the heights come from the layout type, not from measuring.
            int[] columnsLastId = new int[nbCol];
            int[] columnsHeight = new int[nbCol];
            for (int col = 0; col < nbCol; col++) {
                columnsLastId[col] = 0;
                columnsHeight[col] = 0;
            }

            // place the publicity in the middle of the screen on smallest dimension (bottom on mobile)
            for (int pos = 0; pos < posts.size(); pos++) {

                // stop if a newer update was requested
                if (updateCycle != requestedUpdateCycle) return;

                // look for shortest column
                int iMinHeight = 9999;
                // Each bloc goes into the column with the smallest estimated height, ties going to
                // the lowest index: heights 180, 50, 50 pick column 1.
                int shortestCol = 0;
                for (int col = 0; col < nbCol; col++) {
                    if (columnsHeight[col] < iMinHeight) {
                        shortestCol = col;
                        iMinHeight = columnsHeight[col];
                    }
                }

                PressPost post = posts.get(pos);

                // The channel is resolved from the post and the editor from that channel.
                PressChannel channel = model.getChannelFromPost(post);
                PressEditor editor = model.getEditorOfChannel(channel);

                // Without a known channel, a blank channel and editor keep the lookups below
                // working, and the bloc shows an empty editor name.
                if (channel == null) {
                    channel = new PressChannel();
                    editor = new PressEditor();
                }

                // arabic channel: text aligned on the right
                boolean isArabic = channel != null && "ar".equals(channel.getLang());

                RelativeLayout layout;
                // The layout and estimate follow the post: no image 50 dp; an image at least 240
                // wide uses the large layout at 180 dp; narrower images 100 dp, with the image on
                // the right for Arabic channels and on the left otherwise.
                int blocHeight = 50;

                // inflate new post bloc from the post properties
                if (post.getImg().length() == 0) {
                    layout = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_text_only_tablet, null);

                    blocHeight = 50;
                } else {
                    if (post.getWidth() >= 240) {
                        layout = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_image_large_tablet, null);
                        blocHeight = 180;
                    } else if (isArabic) {
                        layout = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_image_right_tablet, null);
                        blocHeight = 100;
                    } else {
                        layout = (RelativeLayout) inflater.inflate(R.layout.item_post_editor_image_left_tablet, null);
                        blocHeight = 100;
                    }
                }

                RelativeLayout item = layout.findViewById(R.id.item_news);

                // The id lets later blocs anchor below or beside this one; the tag set further
                // down keeps the list index so a tap opens the pager at this post.
                item.setId(BASE_ID+pos);
                item.setOnClickListener(blocOnClickListener);
                item.setOnLongClickListener(blocOnLongClickListener);

                BlocInfo infos = new BlocInfo();
                infos.post = post;
                infos.pos = pos;

                // charge the image in the image view. Will be displayed during the scroll opr at the end
                if (post.getImg().length() > 0) {
                    // Images are only registered here, with their URL in an ImageViewInfo tag;
                    // updateBlocImages loads them once they scroll into view.
                    ImageView image = item.findViewById(R.id.item_news_img);
                    ImageViewInfo image_infos = new ImageViewInfo();
                    image_infos.url = post.getImg();
                    image.setTag(image_infos);
                    images.add(image);
                }

                // display date, title editor (favoris mobiles)
                TextView txtDate = item.findViewById(R.id.item_news_date);
                // The date shown is formatted by the model from the post.
                txtDate.setText(model.getFormattedDate(post));

                TextView txtTitle = item.findViewById(R.id.item_news_title);
                txtTitle.setText(post.getTitle());

                TextView txtEditor = item.findViewById(R.id.item_news_editor);
                txtEditor.setText(editor != null ? editor.getLocalName() : "");

                // Arabic posts right-align date and title and put the editor name on the left;
                // other posts only right-align the editor name.
                if (isArabic) {
                    txtDate.setGravity(Gravity.RIGHT);
                    txtTitle.setGravity(Gravity.RIGHT);
                    txtEditor.setGravity(Gravity.LEFT);
                } else {
                    // ltr
                    txtEditor.setGravity(Gravity.RIGHT);
                }

                // play icon for videos
                ImageView imgView = item.findViewById(R.id.item_news_play);
                // Only layouts with a play view get the half-transparent play icon for video
                // channels; the others skip this.
                if (imgView != null) {
                    if (channel != null && channel.isVideo()) {
                        imgView.setVisibility(View.VISIBLE);
                        imgView.setImageResource(R.drawable.play);
                        imgView.setAlpha(0.5f);
                    } else {
                        imgView.setVisibility(View.GONE);
                        imgView.setImageBitmap(null);
                    }
                }

                // force position of the relative layout
                RelativeLayout.LayoutParams paramsView = (RelativeLayout.LayoutParams) item.getLayoutParams();
                // rtl/ltr
                if (isRTL) paramsView.setMargins(0, (int) (10 * density), (int) (padding * density), 0);
                else paramsView.setMargins((int) (padding * density), (int) (10 * density), 0, 0);
                // Each bloc has a 10 dp top margin and the column gap on its leading side, left in
                // LTR and right in RTL. It stacks below its column's bottom bloc, or at the top
                // when the column is empty, and sits beside the bottom bloc of the previous
                // column, which the lowest-index tie rule keeps non-empty.
                paramsView.width = (int) (BLOC_WIDTH * density);
                if (columnsLastId[shortestCol] == 0) paramsView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                else paramsView.addRule(RelativeLayout.BELOW, columnsLastId[shortestCol]);
                // rtl/ltr
                if (shortestCol > 0) paramsView.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, columnsLastId[shortestCol-1]);

                // The item is detached from its inflated wrapper so it can be added straight into
                // content with the computed params.
                layout.removeView(item);
                content.addView(item, paramsView);
                infos.estimatedHeight = blocHeight;
                item.setTag(infos);

                blocs.add(item);


                // if shortestCol is next to last column and has no bloc, replace it with the publicity
                boolean firstBloc = columnsLastId[shortestCol] == 0;
                // firstBloc was read before this overwrite, because it decides the ad placement
                // below.
                columnsLastId[shortestCol] = BASE_ID+pos;
                columnsHeight[shortestCol] += blocHeight;

                // When this bloc is the first in the next-to-last column, the 250 dp ad bloc goes
                // to the top of the last column, provided there are at least two columns and the
                // smallest width exceeds 600. With 3 columns this happens on the second post, with
                // 2 columns on the first.
                if (nbCol > 1 && shortestCol == nbCol - 2 && firstBloc && smallestWidth > 600) {
                    layout = (RelativeLayout)inflater.inflate(R.layout.item_post_pub_tablet, null);
                    shortestCol = nbCol-1;
                    blocHeight = 250;

                    item = layout.findViewById(R.id.item_news);

                    item.setId(PUB_ID);

                    paramsView = (RelativeLayout.LayoutParams)item.getLayoutParams();
                    // rtl/ltr
                    if (isRTL) paramsView.setMargins(0, (int)(10*density), (int)(padding * density), 0);
                    else paramsView.setMargins((int)(padding*density), (int)(10*density), 0, 0);
                    paramsView.width = (int)(BLOC_WIDTH*density);
                    if (columnsLastId[shortestCol] == 0) paramsView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    else paramsView.addRule(RelativeLayout.BELOW, columnsLastId[shortestCol]);
                    // rtl/ltr
                    if (shortestCol > 0) paramsView.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, columnsLastId[shortestCol-1]);

                    layout.removeView(item);
                    content.addView(item, paramsView);
                    // The ad bloc's BlocInfo carries only its 250 dp height, which updateBlocs
                    // reuses when re-placing it.
                    infos = new BlocInfo();
                    infos.estimatedHeight = blocHeight;
                    item.setTag(infos);

                    blocs.add(item);

                    columnsLastId[shortestCol] = item.getId();
                    columnsHeight[shortestCol] += blocHeight;
                }
            }

            // A more bloc is appended only when the list is non-empty, rewards are managed, the
            // mode pages (favoris or the posts segment) and the server has not reported the end.
            if (posts.size() > 0 && model.app.isManagingReward() && (isCategoryFavoris || (!isCategorySaved && segmentValue == 2)) && !noMorePosts) {

                // look for shortest column
                int iMinHeight = 9999;
                // Same shortest-column search as for posts, so the more bloc lands under the
                // shortest column rather than at the very end of the list.
                int shortestCol = 0;
                for (int col = 0; col < nbCol; col++) {
                    if (columnsHeight[col] < iMinHeight) {
                        shortestCol = col;
                        iMinHeight = columnsHeight[col];
                    }
                }

                RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.item_post_more_tablet, null);

                RelativeLayout item = layout.findViewById(R.id.item_more);

                item.setId(MORE_ID);


                RelativeLayout.LayoutParams paramsView = (RelativeLayout.LayoutParams)item.getLayoutParams();
                // rtl/ltr
                if (isRTL) paramsView.setMargins(0, (int)(10*density), (int)(padding * density), 0);
                else paramsView.setMargins((int)(padding*density), (int)(10*density), 0, 0);
                paramsView.width = (int)(BLOC_WIDTH*density);
                if (columnsLastId[shortestCol] == 0) paramsView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                else paramsView.addRule(RelativeLayout.BELOW, columnsLastId[shortestCol]);
                // rtl/ltr
                if (shortestCol > 0) paramsView.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, columnsLastId[shortestCol-1]);

                // The fields are overwritten here, so they always refer to the newest more bloc
                // that loadMorePosts toggles while a page loads.
                loading_progress = layout.findViewById(R.id.loading_progress);
                loading_progress.setVisibility(View.GONE);

                more_button = layout.findViewById(R.id.more_button);
                more_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a valid reward, and unless rewards are disabled, a tap first
                        // goes through RewardActivity, whose OK result calls loadMorePosts;
                        // otherwise the page loads directly.
                        if (!model.haveValidReward() && !model.isRewardDisabled()) {
                            Intent intent = new Intent(getActivity(), RewardActivity.class);
                            rewardActivityResultLauncher.launch(intent);
                            getActivity().overridePendingTransition(R.anim.activity_fade_in, 0);
                        } else {
                            loadMorePosts();
                        }
                    }
                });

                layout.removeView(item);
                content.addView(item, paramsView);
                int blocHeight = 50;
                BlocInfo infos = new BlocInfo();
                infos.estimatedHeight = blocHeight;
                item.setTag(infos);

                blocs.add(item);

                columnsLastId[shortestCol] = item.getId();
                columnsHeight[shortestCol] += blocHeight;
            }

            // Records the column count this grid was built for, which updateBlocs compares against
            // after a rotation.
            lastNbCol = nbCol;
        }
    }

    // update display post in case of screen rotation
    private void updateBlocs() {
        // Re-places existing blocs for a new width without rebuilding them, rerunning the
        // shortest-column placement in list order with each bloc's stored estimatedHeight.
        if (blocs != null)
        {
            int width = getScreenWidthInPoints();

            int BLOC_WIDTH = width == 600 ? 280 : 300;

            float density = this.getScreenDensity();

            int nbCol = width / BLOC_WIDTH;

            // An unchanged column count, or a grid never built, leaves everything as it is.
            if (nbCol != lastNbCol) {
                int padding = (width - nbCol * BLOC_WIDTH) / (nbCol + 1);

                int columnsLastId[] = new int[nbCol];
                int columnsHeight[] = new int[nbCol];
                for (int col = 0; col < nbCol; col++) {
                    columnsLastId[col] = 0;
                    columnsHeight[col] = 0;
                }

                // look for the bloc publicity
                int ad = -1;
                // The ad bloc is found by id; the main pass skips it and re-inserts it right after
                // the bloc that becomes the first one in the next-to-last column.
                for (int b = 0; b < blocs.size(); b++) {
                    if (blocs.get(b).getId() == PUB_ID) {
                        ad = b;
                    }
                }

                // update every blocs
                for (int b = 0; b < blocs.size(); b++) {

                    // look for shortest column
                    int iMinHeight = 9999;
                    int shortestCol = 0;
                    for (int col = 0; col < nbCol; col++) {
                        if (columnsHeight[col] < iMinHeight) {
                            shortestCol = col;
                            iMinHeight = columnsHeight[col];
                        }
                    }

                    // Unlike addPostBlocs there is no smallest-width test here, since the ad bloc
                    // only exists when it passed that test at build time; channel grids have no ad
                    // bloc, so ad stays -1.
                    boolean addAd = false;

                    // for each bloc, excluding pub
                    if (blocs.get(b).getId() != PUB_ID) {
                        ViewGroup item = blocs.get(b);

                        BlocInfo infos = (BlocInfo) item.getTag();
                        // Untagged blocs count as 50 dp. The params still hold the old placement,
                        // so its rules are removed before new ones are added.
                        int blocHeight = infos != null ? infos.estimatedHeight : 50;

                        // force relative layout position
                        RelativeLayout.LayoutParams paramsView = (RelativeLayout.LayoutParams) item.getLayoutParams();
                        // rtl/ltr
                        if (isRTL) paramsView.setMargins(0, (int) (10 * density), (int) (padding * density), 0);
                        else paramsView.setMargins((int) (padding * density), (int) (10 * density), 0, 0);
                        paramsView.width = (int) (BLOC_WIDTH * density);
                        paramsView.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        paramsView.removeRule(RelativeLayout.BELOW);
                        // rtl/ltr
                        paramsView.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
                        if (columnsLastId[shortestCol] == 0) paramsView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        else paramsView.addRule(RelativeLayout.BELOW, columnsLastId[shortestCol]);
                        // rtl/ltr
                        if (shortestCol > 0) {
                            paramsView.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, columnsLastId[shortestCol - 1]);
                        }

                        item.setLayoutParams(paramsView);

                        // if shortestCol is next to last column and has no bloc, replace it with the publicity
                        addAd = nbCol > 1 && shortestCol == nbCol - 2 && columnsLastId[shortestCol] == 0;

                        // The more bloc is treated like any other bloc here, with its 50 dp
                        // estimate.
                        columnsLastId[shortestCol] = item.getId();
                        columnsHeight[shortestCol] += blocHeight;
                    }

                    // addAd -> if shortestCol is next to last column and has no bloc, replace it with the publicity
                    if (addAd && ad != -1) {
                        // The ad goes to the top of the last column, beside the bottom bloc of the
                        // next-to-last column, which was just filled.
                        shortestCol = nbCol - 1;
                        int blocHeight = 250;
                        ViewGroup item = blocs.get(ad);

                        // force position of the relative layout
                        RelativeLayout.LayoutParams paramsView = (RelativeLayout.LayoutParams) item.getLayoutParams();
                        // rtl/ltr
                        if (isRTL) paramsView.setMargins(0, (int) (10 * density), (int) (padding * density), 0);
                        else paramsView.setMargins((int) (padding * density), (int) (10 * density), 0, 0);
                        paramsView.width = (int) (BLOC_WIDTH * density);
                        paramsView.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        paramsView.removeRule(RelativeLayout.BELOW);
                        // rtl/ltr
                        paramsView.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
                        if (columnsLastId[shortestCol] == 0) paramsView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        else paramsView.addRule(RelativeLayout.BELOW, columnsLastId[shortestCol]);
                        // rtl/ltr
                        if (shortestCol > 0) {
                            paramsView.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, columnsLastId[nbCol - 2]);
                        }

                        item.setLayoutParams(paramsView);

                        columnsLastId[shortestCol] = item.getId();
                        columnsHeight[shortestCol] += blocHeight;
                    }
                }

                lastNbCol = nbCol;
            }
        }
    }

    /**
     * Drops the ad view and every bloc of the current content and resets the grid state, so the
     * next build starts from nothing.
     */
    private void removeBlocs() {

        if (adViewBloc != null) {
            // avoid the webview to rememorize the ad buttons
            adViewBloc.setAdListener(null);

            if (adViewBloc.getParent() != null) {
                ((RelativeLayout)adViewBloc.getParent()).removeView(adViewBloc);
            }

            // destroy the webview or cause memory leak
            try {
                adViewBloc.destroy();
            } catch (Exception e) {
            }

            adViewBloc = null;
        }

        // Removes the children without requesting a new layout pass.
        content.removeAllViewsInLayout();
        blocs = null;
        images = null;
        lastNbCol = 0;
    }

    // addChannelBlocs wrapped in an asynchronous task avoiding to block the UI thread
    private void addChannelBlocsAsync(final ArrayList<PressEditorWithChannels> newGroupsArray) {
        // Same cycle, copy and swap scheme as addPostBlocsAsync, applied to editor groups.
        requestedUpdateCycle++;
        if (!isAdded()) {
            return;
        }

        ((MainActivity)getActivity()).startLoading();

        new AsyncTask<Void, Void, String>() {

            int localUpdateCycle;
            ArrayList<RelativeLayout> blocsArray;
            ArrayList<ImageView> imagesArray;
            ArrayList<PressEditorWithChannels> groupsArray;
            RelativeLayout relative;
            Activity activity;

            @Override
            protected void onPreExecute() {
                localUpdateCycle = requestedUpdateCycle;

                blocsArray = new ArrayList<RelativeLayout>();
                imagesArray = new ArrayList<ImageView>();
                // The list is copied but its group objects are shared with groups, so the expand
                // state set by the plus buttons survives rebuilds.
                groupsArray = newGroupsArray != null ? new ArrayList<PressEditorWithChannels>(newGroupsArray) : new ArrayList<PressEditorWithChannels>();

                relative = new RelativeLayout(getActivity());

                activity = getActivity();
            }

            @Override
            protected String doInBackground(Void... params) {
                addChannelBlocs(localUpdateCycle, groupsArray, relative, blocsArray, imagesArray);

                return null;
            }

            @Override
            protected void onPostExecute(final String result) {
                // Only the latest build for an attached fragment replaces the content, exactly as
                // in addPostBlocsAsync.
                if (isAdded() && localUpdateCycle == requestedUpdateCycle) {
                    relative.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)content.getLayoutParams();

                    ViewGroup parent = (ViewGroup)content.getParent();
                    parent.removeView(content);
                    content = null;

                    parent.addView(relative, params);

                    content = relative;
                    blocs = blocsArray;
                    images = imagesArray;

                    activeUpdateCycle = localUpdateCycle;

                    if (fragmentVisible) {
                        updateBlocImagesAsync();
                    }

                    // re add the bloc pub if further
                    if (adViewBloc != null) {
                        // A channel grid has no ad bloc, so a shown ad is only detached here.
                        if (adViewBloc.getParent() != null) {
                            ((RelativeLayout) adViewBloc.getParent()).removeView(adViewBloc);
                            RelativeLayout bloc = getAdBloc();
                            if (bloc != null) {
                                bloc.removeAllViews();
                                bloc.addView(adViewBloc);
                                ViewGroup.LayoutParams layoutparam = adViewBloc.getLayoutParams();
                                layoutparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                layoutparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                bloc.requestLayout();
                            }
                        }
                    }
                    else if (getSmallestWidthInPoints() > 600) {
                        // A newly requested ad finds no bloc in a channel grid and stays detached
                        // after loading.
                        requestAdMobBloc();
                    }
                }

                ((MainActivity)activity).stopLoading();
            }
        }.execute();
    }

    // display the channels
    private void addChannelBlocs(final int updateCycle, ArrayList<PressEditorWithChannels> groups, RelativeLayout content, ArrayList<RelativeLayout> blocs, ArrayList<ImageView> images) {
        // Builds one editor bloc per group with the same column placement as addPostBlocs; in
        // segment 1 each bloc also holds channel rows from updateChannelBloc, while segment 0
        // shows only the banners.
        ParentActivity activity = (ParentActivity) getActivity();

        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            int width = activity.getScreenWidthInPoints();
            float density = activity.getScreenDensity();

            // Same widths as addPostBlocs written another way: 280 dp blocs only at exactly 600
            // dp, else 300 dp.
            int nbCol = width / 300;
            if (width == 600) nbCol = width / 280;

            int BLOC_WIDTH = 300;
            if (width == 600) BLOC_WIDTH = 280;

            // Gap per side between columns, in dp, as in the post grid.
            int padding = (width - nbCol * BLOC_WIDTH) / (nbCol + 1);

            int columnsLastId[] = new int[nbCol];
            int columnsHeight[] = new int[nbCol];
            for (int col = 0; col < nbCol; col++) {
                columnsLastId[col] = 0;
                columnsHeight[col] = 0;
            }
            for (int i = 0; i < groups.size(); i++) {

                // stop if a newer update was requested
                if (updateCycle != requestedUpdateCycle) return;

                // look for shortest column
                int iMinHeight = 9999;
                int shortestCol = 0;
                for (int col = 0; col < nbCol; col++) {
                    if (columnsHeight[col] < iMinHeight) {
                        shortestCol = col;
                        iMinHeight = columnsHeight[col];
                    }
                }

                PressEditorWithChannels group = groups.get(i);
                PressEditor editor = group.getEditor();

                // Each editor bloc comes from its own inflated wrapper and is detached from it
                // before being added to content.
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.item_category_tablet, null);
                RelativeLayout item = layout.findViewById(R.id.editor_relative);
                // Editor blocs reuse the BASE_ID + index scheme, so placement rules work the same
                // as for post blocs.
                item.setId(BASE_ID+i);

                BlocInfo infos = new BlocInfo();

                // frame that wraps the editor bloc
                RelativeLayout bannerParent = item.findViewById(R.id.bannerParrent);
                // editor's name in case its banner image fails to load
                ImageView bannerImage = item.findViewById(R.id.banner);
                TextView editorName = item.findViewById(R.id.editor_name);
                ImageView nouv_img = item.findViewById(R.id.nouv_img);

                // Local banners come from assets/banners, using the 2x file from density 2 up. Any
                // failure leaves bannerBitmap null and falls through to the network path.
                String banner = editor.getBanner();

                // Stays null on any failure, which switches to the name and network path below.
                Bitmap bannerBitmap = null;
                Context context = content.getContext();

                // editor banner from the local cache
                if (banner != null && banner.length() > 0) {

                    AssetManager assets = context.getAssets();
                    InputStream istr = null;

                    try {
                        // if the device uses a hight resolution, look for the 2x banner, else the 1x banner
                        istr = assets.open("banners/" + (density >= 2 ? editor.getBanner2x() : editor.getBanner()));
                        // At density 2 or more the 2x file name is opened; the stream is closed on
                        // success and after a Throwable.
                        bannerBitmap = BitmapFactory.decodeStream(istr);
                        istr.close();
                    }
                    catch(IOException ex)
                    {
                    } catch (Throwable t) {
                        // free memory after a failure such as an out of memory error
                        System.gc();
                        if (istr != null) try { istr.close(); } catch (IOException e) { }
                    }
                }

                // With a local banner the name is cleared, since a rebuilt layout after rotation
                // would otherwise show both; otherwise the name over the editor's colour shows
                // until a download succeeds.
                if (bannerBitmap != null)
                {
                    bannerImage.setImageBitmap(bannerBitmap);
                    // reinitializes the editor's name in case of rotation
                    editorName.setText("");
                }
                else
                {
                    bannerImage.setImageBitmap(null);
                    editorName.setText(editor.getLocalName());
                    bannerParent.setBackgroundColor(editor.getParseColor());

                    // if the banner could not be found in the cache, try Internet
                    if (banner != null && banner.length() > 0) {

                        // The loader is created on first need and shared with updateBlocImages.
                        if (imageLoader == null) imageLoader = new ImageLoader(content.getContext());

                        // The URL is the model's banner folder for this editor plus the same 1x or
                        // 2x file name.
                        String strURL = model.getBannerFolderURL(editor).concat(density >= 2 ? editor.getBanner2x() : editor.getBanner());
                        imageLoader.DisplayImage(strURL, bannerImage, false, new ImageLoader.Completion() {

                            @Override
                            public void onComplete(Bitmap bitmap) {
                                if (bitmap != null && isAdded()) {
                                    editorName.setText("");
                                    // On success the name is cleared and the frame takes the
                                    // colour of the bitmap pixel at (1, 1), so the bitmap must be
                                    // at least 2 by 2.
                                    int color = bitmap.getPixel(1, 1);
                                    bannerParent.setBackgroundColor(color);
                                }
                            }
                        });
                    }
                }

                // The editor's local name always becomes the banner's content description, whether
                // an image or a text fallback is shown.
                bannerImage.setContentDescription(editor.getLocalName());

                // The new badge follows the group's isNouveau flag and is cleared otherwise, since
                // layouts may reach this point with a previous image.
                if (group.isNouveau()) {
                    nouv_img.setVisibility(View.VISIBLE);
                    nouv_img.setImageResource(R.drawable.nouveau);
                } else {
                    nouv_img.setVisibility(View.GONE);
                    nouv_img.setImageBitmap(null);
                }

                // click on the editor bloc
                bannerParent.setTag(group);
                // The banner frame, not the whole bloc, is the editor tap target, tagged with the
                // group.
                bannerParent.setOnClickListener(editorOnClickListener);

                // affiche les channels quand on a clique sur le menu editeurs
                LinearLayout linearChannel = item.findViewById(R.id.list_channel);

                int blocHeight = 50;
                // An editor bloc counts 50 dp for its banner plus, in segment 1, the sum of its
                // channel row heights.
                if (segmentValue == 1) {
                    blocHeight += updateChannelBloc(activity, group, linearChannel, inflater, density, images);
                }


                // bouton plus
                final ImageView plus_button = item.findViewById(R.id.plus_button);
                // Only shown in segment 1 for editors with more than one channel; the icon
                // reflects the stored expand state.
                if (segmentValue == 1 && group.getListChannel().size() > 1) {
                    plus_button.setImageResource(group.isExpanded() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);

                    plus_button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {

                            // Reads the old estimate before the rows are rebuilt, for the scroll
                            // correction below.
                            int blocHeight = infos.estimatedHeight;

                            group.setExpanded(!group.isExpanded());

                            // Rows are rebuilt in place and the stored estimate updated, but other
                            // blocs are not re-placed here; they follow through their BELOW rules
                            // as the bloc changes size.
                            infos.estimatedHeight = updateChannelBloc(plus_button.getContext(), group, linearChannel, inflater, density, images) + 50;

                            plus_button.setImageResource(group.isExpanded() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);

                            // Newly built rows add new image views to images, so a refresh loads
                            // the ones now on screen.
                            updateBlocImagesAsync();

                            // recentre le scroll sur l'editeur
                            if (!group.isExpanded()) {
                                // Collapsing scrolls up by the old estimate plus 100 dp, for
                                // example 380 dp at density 2 scrolls up 960 px.
                                scroll.smoothScrollBy(0, -(int)((blocHeight+100)*density));
                            }

                        }
                    });
                } else {
                    plus_button.setVisibility(View.GONE);
                }

                // force position of the relative layout
                RelativeLayout.LayoutParams paramsView = (RelativeLayout.LayoutParams) item.getLayoutParams();
                // rtl/ltr
                if (isRTL) paramsView.setMargins(0, (int) (10 * density), (int) (padding * density), 0);
                else paramsView.setMargins((int) (padding * density), (int) (10 * density), 0, 0);
                paramsView.width = (int) (BLOC_WIDTH * density);
                if (columnsLastId[shortestCol] == 0) paramsView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                else paramsView.addRule(RelativeLayout.BELOW, columnsLastId[shortestCol]);
                // rtl/ltr
                if (shortestCol > 0) paramsView.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, columnsLastId[shortestCol-1]);

                // Detached from its wrapper before insertion, as for post blocs.
                layout.removeView(item);
                content.addView(item, paramsView);
                infos.estimatedHeight = blocHeight;
                infos.group = group;
                item.setTag(infos);

                blocs.add(item);

                // Same id-based column bookkeeping as the post grid; channel grids never get an ad
                // or more bloc.
                columnsLastId[shortestCol] = BASE_ID+i;
                columnsHeight[shortestCol] += blocHeight;
            }

            lastNbCol = nbCol;
        }
    }

    // add the channels row to the editor bloc
    private int updateChannelBloc(Context context, PressEditorWithChannels group, LinearLayout linearChannel, LayoutInflater inflater, float density, ArrayList<ImageView> images) {
        // Rows are rebuilt from scratch on every expand or collapse. The old rows' images leave
        // the list that updateBlocImages walks.
        for (int c = 0; c < linearChannel.getChildCount(); c++) {
            // Rows are rebuilt from scratch on every call, so the old rows' images are removed
            // from images first; otherwise updateBlocImages would keep scanning views no longer in
            // the bloc.
            images.remove(linearChannel.getChildAt(c).findViewById(R.id.item_news_img));
        }
        // Also drops the 20 dp bar added at the end of the previous build.
        linearChannel.removeAllViewsInLayout();

        int blocHeight = 0;
        int i = 0;
        // Collapsed groups show one row, the first channel; expanded groups show one row per
        // channel.
        int maxI = group.isExpanded() ? group.getListChannel().size() : 1;

        for (;i<maxI;i++) {
            PressChannel channel = group.getListChannel().get(i);

            // cherche le dernier post du chaine
            PressPost post = model.getLastPostOfChannel(channel);

            // Arabic channels get the right-image row and right-aligned text.
            boolean isArabic = channel != null && "ar".equals(channel.getLang());

            ViewGroup layout;
            int rowHeight;

            // A channel without a last post, or whose post has no image, uses the 50 dp text row;
            // images at least 240 wide take 180 dp, narrower ones 100 dp, by the same rules as
            // post blocs.
            if (post == null || post.getImg().length() == 0) {
                layout = (RelativeLayout)inflater.inflate(R.layout.item_category_text_only_tablet, null);

                rowHeight = 50;
            }
            else {
                if (post.getWidth() >= 240) {
                    layout = (RelativeLayout)inflater.inflate(R.layout.item_category_image_large_tablet, null);
                    rowHeight = 180;
                }
                else if (isArabic) {
                    layout = (RelativeLayout)inflater.inflate(R.layout.item_category_image_right_tablet, null);
                    rowHeight = 100;
                }
                else {
                    layout = (RelativeLayout)inflater.inflate(R.layout.item_category_image_left_tablet, null);
                    rowHeight = 100;
                }
            }

            RelativeLayout item = layout.findViewById(R.id.item_news);
            // Each row is tagged with its post and channel, so the post listener can open the
            // pager or, without a post, the channel.
            item.setTag(new PostTag(post, channel, 0));
            item.setOnClickListener(postOnClickListener);
            item.setOnLongClickListener(postOnLongClickListener);


            TextView channelName = layout.findViewById(R.id.catego_text);
            // The channel header is a separate tap target carrying the channel itself.
            channelName.setText(channel.getPrintableName());

            RelativeLayout channelLayout = layout.findViewById(R.id.catego_layout);
            // Tapping the header opens the channel even when the row below shows a post.
            channelLayout.setTag(channel);
            channelLayout.setOnClickListener(channelOnClickListener);

            ImageView nouv_img = layout.findViewById(R.id.nouv_img);
            // The corner badge marks channels the model flags as new.
            if (channel.isNouveau()) {
                nouv_img.setVisibility(View.VISIBLE);
                nouv_img.setImageResource(R.drawable.nouveau_top_right);
            } else {
                nouv_img.setVisibility(View.GONE);
                nouv_img.setImageBitmap(null);
            }


            ImageView image_view = layout.findViewById(R.id.item_news_img);
            TextView txtDate = layout.findViewById(R.id.item_news_date);
            TextView txtTitle = layout.findViewById(R.id.item_news_title);

            ImageView imgView = layout.findViewById(R.id.item_news_play);

            if (post != null) {
                // Rows with a post register their image for lazy loading and show the post's date
                // and title.
                if (post.getImg().length() > 0) {
                    // channel post image
                    ImageViewInfo image_infos = new ImageViewInfo();
                    image_infos.url = post.getImg();
                    image_view.setTag(image_infos);
                    images.add(image_view);
                }

                txtDate.setText(model.getFormattedDate(post));

                txtTitle.setText(post.getTitle());

                if (imgView != null) {
                    if (channel != null && channel.isVideo()) {
                        imgView.setVisibility(View.VISIBLE);
                        imgView.setImageResource(R.drawable.play);
                        imgView.setAlpha(0.5f);
                    } else {
                        imgView.setVisibility(View.GONE);
                        imgView.setImageBitmap(null);
                    }
                }
            }
            else {
                txtDate.setText("");
                txtDate.setVisibility(View.GONE);

                // Rows without a post hide the date and show an invitation chosen by the channel's
                // lang, Arabic, French or the English fallback, with video wording for video
                // channels, and give the title a 10 dp top margin.
                String lang = channel.getLang();

                if ("ar".equals(lang)) {
                    if (channel.isVideo()) txtTitle.setText(R.string.watch_videos_ar);
                    else txtTitle.setText(R.string.read_articles_ar);
                }
                else if ("fr".equals(lang)) {
                    if (channel.isVideo()) txtTitle.setText(R.string.watch_videos_fr);
                    else txtTitle.setText(R.string.read_articles_fr);
                }
                else {
                    if (channel.isVideo()) txtTitle.setText(R.string.watch_videos_en);
                    else txtTitle.setText(R.string.read_articles_en);
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtTitle.getLayoutParams();
                params.topMargin = (int)(10*density);
            }

            if (isArabic) {
                txtDate.setGravity(Gravity.RIGHT);
                txtTitle.setGravity(Gravity.RIGHT);
            }

            // ajoute 20 dp de padding au bas du dernier channel bloc s'il y a une barre en dessous
            if (i == maxI - 1) {
                // The padding is applied only to the last built row.
                if (group.getListChannel().size() > 1) {
                    layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), (int) (20 * density));
                }
                // pas de padding si l'editeur n'a qu'une chaine
                else {
                    layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), 0);
                }
            }

            linearChannel.addView(layout);
            blocHeight += rowHeight;
        }

        // barre horizontale grise affiche sous le bloc channel
        if (group.getListChannel().size() > 1) {
            // The bar is added after the rows, so it is not part of the returned height.
            FrameLayout frame = new FrameLayout(context);
            linearChannel.addView(frame);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)frame.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = (int)(20*density);
        }

        // The sum of row heights in dp, excluding the bar and padding: expanded rows of text,
        // large and left image return 50 + 180 + 100 = 330, and the caller adds 50 for the banner.
        return blocHeight;
    }


    // since this is a relative layout, get xy relative to the scroll view
    private int getRelativeLeft(View v) {
        // Sums left offsets up the parent chain until the parent is the root view.
        if (v.getParent() == v.getRootView()) {
            return v.getLeft();
        }
        else {
            return v.getLeft() + getRelativeLeft((View)v.getParent());
        }
    }
    /**
     * Same walk as getRelativeLeft, summing top offsets.
     */
    private int getRelativeTop(View v) {
        if (v.getParent() == v.getRootView()) {
            return v.getTop();
        }
        else {
            return v.getTop() + getRelativeTop((View)v.getParent());
        }
    }

    // relative top of the view in the parent
    private int getTopInView(View v, View parent) {

        // Sums top offsets from v up to parent, giving v's layout position inside parent; for the
        // scroll view this does not depend on the scroll offset, which is what updateBlocImages
        // compares against.
        if (v == parent) return 0;

        // If parent is not an ancestor, the walk stops at the root view instead.
        if (v.getParent() == v.getRootView()) {
            return v.getTop();
        }
        else {
            return v.getTop() + getTopInView((View)v.getParent(), parent);
        }
    }

    // display the images of the blocs in the screen
    private void updateBlocImagesAsync() {
        // The 100 ms delay lets a newly swapped grid be laid out, so image positions and heights
        // are real before visibility is tested.
        if (scroll != null) {

            // delay so the view can propagate its size
            scroll.postDelayed(new Runnable() {
                public void run() {

                    if (isAdded()) {
                        updateBlocImages();
                    }
                }
            }, 100);
        }
    }

    // display the images of the blocs in the screen
    private void updateBlocImages() {
        if (images != null)
        {
            // An image is requested when its top or its bottom lies strictly inside the visible
            // band from scrollY to scrollY + height. With scrollY 800 and height 1200, an image
            // spanning 1900 to 2100 qualifies by its top.
            final int scrollY = scroll.getScrollY();
            final int height = scroll.getHeight();

            for (int i = 0; i < images.size(); i++) {
                ImageView image = images.get(i);
                ImageViewInfo image_infos = (ImageViewInfo)image.getTag();

                // Images without a URL tag are skipped; channel rows only register images that
                // have one.
                if (image_infos != null && image_infos.url != null && image_infos.url.length() > 0) {
                    int y = getTopInView(image, scroll);
                    int bottom = y + image.getHeight();
                    // the top or the bottom of the ImageView is in the screen. Warning understand that ImageView is always visible in x axis.
                    if (((bottom > scrollY && bottom < scrollY + height) || (y > scrollY && y < scrollY + height))
                            && !image_infos.imageRequested) {
                        // Each image is requested once; the flag set just after keeps it from
                        // being requested again until removeBlocImages resets it.
                        if (imageLoader == null) imageLoader = new ImageLoader(getActivity());
                        imageLoader.DisplayImage(image_infos.url, image, true, null);

                        image_infos.imageRequested = true;
                    }
                }
            }
        }
    }

    // hide all pictures. They will be reloaded when returning to the onglet.
    private void removeBlocImages() {
        // Clearing the bitmaps and the requested flags means the next updateBlocImages loads the
        // visible images again.
        if (images != null)
        {
            for (int i = 0; i < images.size(); i++) {
                ImageView image = images.get(i);
                if (image != null) {
                    image.setImageBitmap(null);

                    ImageViewInfo image_infos = (ImageViewInfo) image.getTag();

                    if (image_infos != null)
                        image_infos.imageRequested = false;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Applies a pushed-posts reload deferred while the fragment was stopped or hidden.
        if (shouldUpdatePushedPosts) {
            updatePushedPosts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view follows the fragment's resume and pause.
        if (this.adViewBloc != null) {
            this.adViewBloc.resume();
        }
    }

    @Override
    public void onPause() {
        if (this.adViewBloc != null) {
            this.adViewBloc.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // recupere l'orientation
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        // Handles a configuration change in place without rebuilding, as long as the latest
        // rebuild was applied.
        super.onConfigurationChanged(config);

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Captured before updateBlocs changes lastNbCol; if nothing was re-laid the two
                // stay equal and the scroll is left as it is.
                int prevNbCol = lastNbCol;

                updateBlocs();

                // met a jour la position relative du scroll a la nouvelle orientation
                if (lastScrollY > 0 && lastNbCol > 0) {
                    // Scales the offset by the column ratio: 1200 px with 3 columns before and 4
                    // after becomes 1200 × 3 / 4 = 900 px.
                    lastScrollY = lastScrollY * prevNbCol / lastNbCol;
                    scroll.scrollTo(0, lastScrollY);
                }

                // A mismatch means the latest requested rebuild was dropped or is still running,
                // so the current list is rebuilt for the mode in use.
                if (activeUpdateCycle != requestedUpdateCycle) {

                    if (isCategoryFavoris || isCategorySaved) {
                        addPostBlocsAsync(posts);
                    } else {
                        if (segmentValue == 2) {
                            addPostBlocsAsync(posts);
                        } else {
                            addChannelBlocsAsync(groups);
                        }
                    }
                }

                // replace la publicite dans l'ecran
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int)((((MainActivity)getActivity()).getAdmobHeight()+10)*getScreenDensity()));

                // Block positions changed, so the images on screen are looked up again after
                // layout; the content's bottom padding was recomputed just above for the current
                // banner height.
                if (fragmentVisible) {
                    updateBlocImagesAsync();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // scroll to top
    public void scrollTop() {
        // Jumps at once; fragmentBecomeHidden uses it so the tab reopens at the top.
        if (scroll != null) scroll.scrollTo(0, 0);
    }
    /**
     * Animated variant of scrollTop for callers outside this class.
     */
    public void smoothScrollTop() {
        if (scroll != null) scroll.smoothScrollTo(0, 0);
    }

    // appeler si l'onglet est affiche
    @Override
    public void fragmentBecomeVisible() {
        // Loads the images now on screen.
        updateBlocImagesAsync();

        if (isCategoryLocation) {
            FragmentActivity activity = getActivity();
            // For the gps category, location is requested only when the host's class is exactly
            // MainActivity, not a subclass.
            if (activity != null && activity.getClass() == MainActivity.class) {
                ((MainActivity) activity).requestLocationIfNotGranted();
            }
        }
    }

    // appeler si l'onglet est cache
    @Override
    public void fragmentBecomeHidden() {
        // Resets the tab for its next showing: back to the top, bitmaps released, and in the
        // channel segments every expanded editor collapsed.
        if (!isAdded()) return;

        scrollTop();
        removeBlocImages();


        // A single rebuild is done only if at least one editor was open.
        boolean shouldUpdate = false;

        // ferme la colonne des chaines des editeurs ouvertes (sauf favoris mobiles)
        if (!isCategoryFavoris && (!isCategorySaved && segmentValue != 2) && groups != null) {
            // The expand state lives on the group objects, so collapsing them here also affects
            // the copy a running build works on.
            for (int i = 0; i < groups.size(); i++) {
                PressEditorWithChannels group = groups.get(i);
                if (group.isExpanded()) {
                    group.setExpanded(false);
                    shouldUpdate = true;
                }
            }

            if (shouldUpdate) {
                // rebuild the blocs with all editors closed
                addChannelBlocsAsync(groups);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Used as the visibility signal; fragmentVisible only changes on a real change.
        super.setMenuVisibility(visible);

        if (visible != fragmentVisible) {
            fragmentVisible = visible;

            // Becoming visible applies a pushed-posts reload deferred while hidden.
            if (fragmentVisible && shouldUpdatePushedPosts) {
                updatePushedPosts();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // posMenu is saved after mirroring, so onCreate does not mirror it again on restore;
        // lastScrollY is the offset at the last image refresh, within 20 dp of the real one.
        outState.putInt(STATE_POS_MENU, posMenu);
        outState.putInt(STATE_LAST_SCROLL_Y, lastScrollY);

        super.onSaveInstanceState(outState);
    }

    /**
     * Tag on every grid bloc: post and pos for post blocs, group for editor blocs, and
     * estimatedHeight in dp for all, which updateBlocs needs to re-place blocs after a rotation.
     */
    private static class BlocInfo {
        public int layoutId;
        public int pos;
        public int estimatedHeight;
        public PressEditorWithChannels group;
        public PressPost post;
    }

    /**
     * Tag on lazily loaded images: the URL to fetch and whether it has been requested since the
     * last reset.
     */
    private static class ImageViewInfo {
        public String url;
        public boolean imageRequested;
    }

    /**
     * Tag on channel rows; post is null for a channel with no last post, and pos is 0 where it is
     * built.
     */
    private static class PostTag {
        public PressChannel channel;
        public PressPost post;
        public int pos;

        public PostTag(PressPost post, PressChannel channel, int pos) {
            this.post = post;
            this.channel = channel;
            this.pos = pos;
        }
    }

    // sharePost dialog via email, sms, messenger, appname, etc.
    private void sharePost(final PressPost post) {
        // Shares the post's title as subject and its link as text through the system chooser; any
        // failure to start it is ignored.
        if (isAdded() && post != null) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());
                // The chooser title comes from R.string.msg_partage.
                getActivity().startActivity(Intent.createChooser(sendIntent, getString(R.string.msg_partage)));
            }
            catch (Exception e) {
            }
        }
    }

    private void requestAdMobBloc() {
        // Needs a non-empty banner id from the model; nothing is created without one, so the ad
        // request is repeated after the next applied build.
        String bannerId = model.getAdmobBannerID();

        if (bannerId != null && bannerId.length() > 0) {
            adViewBloc = new AdView(getActivity());
            adViewBloc.setAdUnitId(bannerId);

            // A medium rectangle is 300 by 250 dp, matching the 250 dp estimate of the ad bloc.
            adViewBloc.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adViewBloc.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    // Placement is skipped for a detached fragment; the ad view then stays
                    // detached.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout bloc = getAdBloc();
                                if (bloc != null) {
                                    // The ad is placed only when the current grid has an ad bloc.
                                    // Scaled to 0.92 it draws as 276 by 230 dp, inside the 280 dp
                                    // blocs used at 600 dp width.
                                    bloc.removeAllViews();

                                    // width & height = ad size * x
                                    adViewBloc.setScaleX(0.92f);
                                    adViewBloc.setScaleY(0.92f);

                                    bloc.addView(adViewBloc);
                                    ViewGroup.LayoutParams layoutparam = adViewBloc.getLayoutParams();
                                    layoutparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    layoutparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    bloc.invalidate();
                                    bloc.requestLayout();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdOpened() {
                }

            });

            // The background colour extra is passed through the AdMob adapter's extras bundle.
            Bundle extras = new Bundle();
            extras.putString("color_bg", getString(R.string.admob_background_color));

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            // Any Throwable from loadAd is ignored, leaving adViewBloc set but empty.
            try {
                adViewBloc.loadAd(builder.build());
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the bloc with PUB_ID from the current grid, or null when no grid exists or it holds
     * no ad bloc, as with every channel grid.
     */
    private RelativeLayout getAdBloc() {
        if (blocs != null) {
            for (int i=0; i<blocs.size(); i++) {

                RelativeLayout bloc = blocs.get(i);

                // Ids are unique within a grid, so the first match is the only ad bloc.
                if (bloc.getId() == PUB_ID) {
                    return bloc;
                }
            }
        }

        return null;
    }
}
