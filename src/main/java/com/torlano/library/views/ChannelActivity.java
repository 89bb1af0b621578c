/*
 * Shows the channels of one press editor as swipeable pages, one fragment per channel, and tells
 * those fragments when they become visible or hidden. onCreate resolves the editor from saved
 * state or the launch intent and loads its channel list. It finishes the activity if any of these
 * is missing; otherwise it installs the pager adapter and picks the start page. Page changes come
 * from swipes (scroll state idle) and from the left and right buttons. Both paths go through
 * selectPage, which compares against lastPosition, the shared record of the page last shown, and
 * after 100 ms notifies the new and previous fragments. lastPosition is saved in instance state
 * and reapplied after configuration changes, and finish sends app-local broadcasts.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;

import java.util.ArrayList;

public final class ChannelActivity extends ActivityWithPostPager implements PostPagerInterface {

    /**
     * Keeps a map from pager position to the live fragment, so the activity can reach the fragment
     * shown at a position; only positions instantiated and not yet destroyed are present.
     */
    private class ChannelPagerAdapter extends FragmentPagerAdapter {
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        private ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Fragment getItem(int pos) {

            // In right-to-left mode pages are mirrored: with 5 channels, pager position 0 shows
            // channel 4 and position 4 shows channel 0. The fragment receives the channel index,
            // not the pager position.
            if (isRTL) {
                pos = channels.size() - 1 - pos;
            }

            PressChannel channel = channels.get(pos);

            if (onTablet) {
                return ChannelFragmentTablet.newInstance(channel.getCountry(),
                        channel.getEditor(), channel.getIdent(), pos, channels.size());
            } else {
                return ChannelFragment.newInstance(channel.getCountry(), channel.getEditor(), channel.getIdent(),
                        pos, channels.size());
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // super.instantiateItem can hand back a fragment the manager already holds, so the map
            // is refilled after the activity is recreated too.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position whose fragment is not currently instantiated.
         */
        private Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
    public static final String EXTRA_COUNTRY = "country";
    public static final String EXTRA_EDITOR = "editor";
    public static final String EXTRA_CHANNEL = "channel";
    private static final String STATE_COUNTRY = "country";
    private static final String STATE_EDITOR = "editor";
    private static final String STATE_LAST_POSITION = "channel_last_position";
    private PressEditor editor;
    private ArrayList<PressChannel> channels;
    private int lastPosition = 0;
    private boolean didChangeSelection = false;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The config lookups below need a loaded model, so this blocks until it is ready.
        if (!model.isLoaded()) {
            model.waitUntilLoaded();
        }


        String country = null;
        String editorSlug;
        String channelSlug = null;
        // Saved state never carries a channel slug, so a restored activity relies on the saved
        // position instead.
        if (savedInstanceState != null) {
            country = savedInstanceState.getString(STATE_COUNTRY, null);
            editorSlug = savedInstanceState.getString(STATE_EDITOR);
        } else {
            country = getIntent().getStringExtra(EXTRA_COUNTRY);
            editorSlug = getIntent().getStringExtra(EXTRA_EDITOR);
            channelSlug = getIntent().getStringExtra(EXTRA_CHANNEL);
        }
        // Every early exit here happens before setContentView, so mPager stays null, which
        // onDestroy checks.
        if (editorSlug == null) {
            finish();
            return;
        }

        // A known country narrows the editor lookup; without one the lookup uses the editor code
        // alone.
        if (country != null) {
            editor = model.getConfig().getEditorWithCode(country, editorSlug);
        } else {
            editor = model.getConfig().getEditorWithCode(editorSlug);
        }

        if (editor == null) {
            finish();
            return;
        }

        channels = model.getConfig().getChannelsOfEditor(editor);
        if (channels == null || channels.size() == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_channel);

        mPager = findViewById(R.id.viewPager);
        mPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager()));
        // Converts 10 density-independent pixels to pixels; for example, density 2.0 gives a 20 px
        // margin.
        mPager.setPageMargin((int)(getScreenDensity() * 10));
        mPager.setPageMarginDrawable(R.color.page_margin_color);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // After a button press lastPosition already matches, so selectPage returns early
                // and the page is not notified twice.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentPos = mPager.getCurrentItem();
                    selectPage(currentPos);
                    lastPosition = currentPos;
                }
            }
        });

        if (savedInstanceState != null) {
            // If the key is absent, the default is the first page on screen: the last index in
            // right-to-left mode, otherwise 0.
            lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION, isRTL ? channels.size() - 1 : 0);
        }
        else {
            // If no channel has the given slug, or no slug was passed, the first channel is used.
            lastPosition = 0;

            // calculate current pos
            if (channelSlug != null) {

                // obtain last position
                for (int x = 0; x < channels.size(); x++) {
                    PressChannel channel = channels.get(x);
                    if (channelSlug.equals(channel.getIdent())) {
                        lastPosition = x;
                        break;
                    }
                }
            }

            // Converts the channel index to a pager position; with 5 channels, channel 1 becomes
            // position 3.
            if (isRTL) {
                lastPosition = channels.size() - lastPosition - 1;
            }
        }

        // normalize last position
        if (lastPosition >= channels.size()) {
            lastPosition = channels.size() - 1;
        }
        if (lastPosition < 0) {
            lastPosition = 0;
        }

        // Position 0 is already the pager's default, so only other positions need to be set.
        if (lastPosition > 0) {
            mPager.setCurrentItem(lastPosition);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After 100 ms, tells the fragment at lastPosition that it is visible. If the pager has
        // not instantiated that fragment by then, no notification is sent.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPager != null && mPager.getAdapter() != null) {
                    Fragment fragment = ((ChannelPagerAdapter) mPager.getAdapter()).getRegisteredFragment(lastPosition);
                    if (fragment != null)
                        ((FragmentVisibilityInterface) fragment).fragmentBecomeVisible();
                }
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClickClose(View v) {
        finish();
    }

    /**
     * Returns early when position equals lastPosition, so callers must call this before updating
     * lastPosition. previousPos is captured now because the caller overwrites lastPosition before
     * the delayed runnable runs.
     */
    private void selectPage(final int position) {

        // if position changed, notify the fragment
        if (mPager != null) {
            if (position == lastPosition) return;

            final int previousPos = lastPosition;
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null && mPager.getAdapter() != null) {
                        Fragment fragment = ((ChannelPagerAdapter) mPager.getAdapter()).getRegisteredFragment(position);
                        if (fragment != null)
                            ((FragmentVisibilityInterface) fragment).fragmentBecomeVisible();

                        Fragment previousFragment = ((ChannelPagerAdapter) mPager.getAdapter()).getRegisteredFragment(previousPos);
                        // The previous fragment is notified only while still attached; a destroyed
                        // page has already been dropped from the map.
                        if (previousFragment != null && previousFragment.isAdded())
                            ((FragmentVisibilityInterface) previousFragment).fragmentBecomeHidden();
                    }
                }
            }, 100);
        }
    }

    /**
     * In right-to-left mode the left button moves to a higher pager position because pages are
     * mirrored; at either end nothing happens.
     */
    public void onClickLeftButton(View v) {
        int pos = mPager.getCurrentItem();
        if (isRTL) {
            if (pos < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(pos + 1, true);
                selectPage(pos + 1);
                lastPosition = pos + 1;
            }
        } else {
            if (pos > 0) {
                mPager.setCurrentItem(pos - 1, true);
                selectPage(pos - 1);
                lastPosition = pos - 1;
            }
        }
    }

    /**
     * Mirror of onClickLeftButton: in right-to-left mode it moves to a lower position, otherwise
     * to a higher one, and stops at the ends.
     */
    public void onClickRightButton(View v) {
        int pos = mPager.getCurrentItem();
        if (isRTL) {
            if (pos > 0) {
                mPager.setCurrentItem(pos - 1, true);
                selectPage(pos - 1);
                lastPosition = pos - 1;
            }
        } else {
            if (pos < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(pos + 1, true);
                selectPage(pos + 1);
                lastPosition = pos + 1;
            }
        }
    }

    /**
     * After 100 ms, puts the pager back on lastPosition without animation and forces a scroll
     * recompute, so the layout change leaves the same page in view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mPager != null) {
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null) {
                        mPager.setCurrentItem(lastPosition, false);
                        mPager.computeScroll();
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The country is stored only when the editor has one, so on restore the editor-only lookup
        // is used otherwise. The position is stored as a pager position, which is already mirrored
        // in right-to-left mode.
        if (editor != null) {
            if (editor.getCountry() != null)
                savedInstanceState.putString(STATE_COUNTRY, editor.getCountry());
            savedInstanceState.putString(STATE_EDITOR, editor.getIdent());
        }
        savedInstanceState.putInt(STATE_LAST_POSITION, lastPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sets the flag that finish reads to decide whether to announce a favorites change.
     */
    public void didChangeSelection() {
        didChangeSelection = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Sends "favorites_updated", limited to the app's own package, only when
        // didChangeSelection was called during this activity's life.
        if (didChangeSelection) {
            Intent intent = new Intent();
            intent.setAction("favorites_updated");
            intent.setPackage(model.getAppContext().getPackageName());
            model.getAppContext().sendBroadcast(intent);
        }

        super.finish();

        // Plays the scale-back animation pair for the exit transition.
        overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);

        // Sends "present_interstitial" on every finish, including the early finishes in onCreate.
        Intent intent = new Intent();
        intent.setAction("present_interstitial");
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter and nulling mPager makes any still-pending delayed runnable see
        // null and skip its work.
        if (mPager != null) {
            mPager.setAdapter(null);
            mPager = null;
        }

        super.onDestroy();
    }

}
