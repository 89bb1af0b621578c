/*
 * Builds one channel page from the arguments set by withArguments. onCreateView resolves the
 * channel through the configuration, wires the favourite button and the post list, then calls
 * loadPosts. loadPosts asks the model for the channel's posts and, on an update, swaps the posts
 * and rebuilds the adapter, so list rows and the posts handed to the post pager share positions.
 */
package com.torlano.library.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A page of ChannelActivity: the channel's name, its posts (pull to refresh; a post opens the post
 * view) and the toggle that makes it a favourite channel.
 */
public class ChannelFragment extends ParentFragment implements FragmentVisibilityInterface {

    private PressChannel channel;
    /**
     * Replaced as a whole on each update rather than changed in place; its order matches the list
     * rows.
     */
    private ArrayList<PressPost> posts = new ArrayList<>();
    private SwipeRefreshLayout refresh;
    private ListView list;

    public static ChannelFragment newInstance(String country, String editor, String channel, int pos, int count) {
        return withArguments(new ChannelFragment(), country, editor, channel, pos, count);
    }

    /**
     * Generic so ChannelFragmentTablet gets the same arguments under its own type; pos is
     * zero-based and count is the page total, shown for example as "3 / 7" for pos 2.
     */
    static <T extends ChannelFragment> T withArguments(T fragment, String country, String editor, String channel, int pos, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("country", country);
        bundle.putString("editor", editor);
        bundle.putString("channel", channel);
        bundle.putInt("pos", pos);
        bundle.putInt("count", count);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        Bundle args = requireArguments();
        // A non-null country selects the three-code lookup; without one the channel is looked up
        // by editor and channel codes alone.
        channel = args.getString("country") != null
                ? model.getConfig().getChannelWithCode(args.getString("country"), args.getString("editor"), args.getString("channel"))
                : model.getConfig().getChannelWithCode(args.getString("editor"), args.getString("channel"));
        // An unknown channel leaves the bare layout: no name, no button wiring and no loading,
        // with refresh and list left null.
        if (channel == null) {
            return rootView;
        }
        ((TextView) rootView.findViewById(R.id.channel_name)).setText(channel.getPrintableName());
        ((TextView) rootView.findViewById(R.id.channel_count)).setText((args.getInt("pos") + 1) + " / " + args.getInt("count"));

        final Button fav = rootView.findViewById(R.id.channel_fav);
        fav.setText(model.isFavoriteChannel(channel) ? R.string.fav_on : R.string.fav_off);
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read from the model at each tap rather than kept in the button, so
                // the toggle follows changes made elsewhere.
                boolean favorite = !model.isFavoriteChannel(channel);
                model.setFavoriteChannel(channel, favorite);
                // The label follows the new value, then the host is told of the change through a
                // cast that requires it to be a ChannelActivity.
                fav.setText(favorite ? R.string.fav_on : R.string.fav_off);
                ((ChannelActivity) requireActivity()).didChangeSelection();
            }
        });

        // Taps hand the current posts and the row position to the host's post pager with more and
        // saved both false; the host must implement PostPagerInterface.
        list = rootView.findViewById(R.id.channel_posts);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((PostPagerInterface) requireActivity()).presentPostPager(posts, channel, position, false, false);
            }
        });
        // A pull runs the same loadPosts as the first load.
        refresh = rootView.findViewById(R.id.channel_refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPosts();
            }
        });
        loadPosts();
        return rootView;
    }

    private void loadPosts() {
        model.get_channel_posts_api(channel, new Model.ListPosts_Callback() {
            @Override
            public void onCompleted(boolean hasUpdated, ArrayList<PressPost> newPosts, boolean noMore) {
                // The reply may come after the fragment is detached; returning then avoids
                // touching views or calling requireContext, which would throw.
                if (!isAdded()) return;
                // The spinner stops on every reply, updated or not.
                refresh.setRefreshing(false);
                // Without an update the old posts and adapter stay, so the list keeps its rows.
                if (hasUpdated) {
                    posts = newPosts;
                    list.setAdapter(postsAdapter(requireContext(), model, posts));
                }
            }
        });
    }

    /** Rows of the posts: title above date; the search screen lists its results the same way. */
    static SimpleAdapter postsAdapter(Context context, Model model, ArrayList<PressPost> posts) {
        // One row map per post in post order, so row i shows posts.get(i); the title and date keys
        // feed text1 and text2 of the platform two-line item.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (PressPost post : posts) {
            HashMap<String, String> row = new HashMap<>();
            row.put("title", post.getTitle());
            row.put("date", model.getFormattedDate(post));
            rows.add(row);
        }
        return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "date"}, new int[]{android.R.id.text1, android.R.id.text2});
    }

    /**
     * Both visibility hooks are empty, so the page does nothing when shown or hidden.
     */
    @Override
    public void fragmentBecomeVisible() {
    }

    @Override
    public void fragmentBecomeHidden() {
    }
}
