/*
 * onCreateView inflates the layout and either shows the post at once or, when its title is empty,
 * first fetches it by id through the model and replaces it with the first result. showPost fills
 * every view from the current post and looks up its channel and editor through the model; the save
 * and more buttons act on that post and channel. rootView keeps the layout so showPost can run
 * later from the callback.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.util.ArrayList;

/**
 * One post: title, editor, date, image and the article in a WebView, with the save toggle and, when
 * more is set, a button to the post's channel. A post that carries only its id is fetched first.
 */
public class PostFragment extends ParentFragment {

    /**
     * Replaced by the fetched post when the argument lacked a title; the save toggle acts on
     * whichever is current.
     */
    private PressPost post;
    private View rootView;

    static PostFragment newInstance(PressPost post, boolean more) {
        PostFragment fragment = new PostFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("post", post);
        bundle.putBoolean("more", more);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_post, container, false);
        post = (PressPost) requireArguments().getSerializable("post");
        // An empty title is the test for a post that still needs fetching; until the reply the
        // layout shows no content.
        if (post.getTitle().length() == 0) {
            model.get_post_api(post.getId(), new Model.ListPosts_Callback() {
                @Override
                public void onCompleted(boolean hasUpdated, ArrayList<PressPost> posts, boolean noMore) {
                    // The reply may come after the fragment is detached; nothing is touched then.
                    if (!isAdded()) return;
                    // Only the first returned post is used; a failed call or an empty result shows
                    // the error alert instead and leaves the layout unfilled.
                    if (hasUpdated && posts.size() > 0) {
                        post = posts.get(0);
                        showPost();
                    } else {
                        dialogAlert(R.string.search_error_title, R.string.search_error_text);
                    }
                }
            });
        } else {
            showPost();
        }
        return rootView;
    }

    private void showPost() {
        // The channel may be null, in which case the more button stays hidden; a null editor
        // leaves the editor line empty.
        final PressChannel channel = model.getChannelFromPost(post);
        PressEditor editor = model.getEditorOfChannel(channel);
        ((TextView) rootView.findViewById(R.id.post_title)).setText(post.getTitle());
        ((TextView) rootView.findViewById(R.id.post_editor)).setText(editor != null ? editor.getLocalName() : "");
        ((TextView) rootView.findViewById(R.id.post_date)).setText(model.getFormattedDate(post));
        ImageView image = rootView.findViewById(R.id.post_image);
        // Visibility and loading share one test, so a post without an image has the view hidden
        // and nothing fetched; an image that arrives fades in.
        image.setVisibility(post.getImg().length() > 0 ? View.VISIBLE : View.GONE);
        if (post.getImg().length() > 0) {
            new ImageLoader(getActivity()).DisplayImage(post.getImg(), image, true, null);
        }
        ((WebView) rootView.findViewById(R.id.post_web)).loadUrl(post.getLink());

        final Button save = rootView.findViewById(R.id.post_save);
        save.setText(model.isSavedPost(post) ? R.string.unsave_post : R.string.save_post);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved state is read from the model at each tap, and the label then shows the
                // action that would undo it, e.g. unsave_post once saved.
                boolean saved = !model.isSavedPost(post);
                model.setSavedPost(post, saved);
                save.setText(saved ? R.string.unsave_post : R.string.save_post);
            }
        });

        View more = rootView.findViewById(R.id.post_more);
        // The button shows only with the more argument and a known channel, which keeps channel
        // non-null when the click handler reads its codes.
        more.setVisibility(requireArguments().getBoolean("more") && channel != null ? View.VISIBLE : View.GONE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the channel's page keyed by country, editor and channel codes, the same
                // three that ChannelFragment's lookup takes.
                Intent intent = new Intent(getActivity(), ChannelActivity.class);
                intent.putExtra(ChannelActivity.EXTRA_COUNTRY, channel.getCountry());
                intent.putExtra(ChannelActivity.EXTRA_EDITOR, channel.getEditor());
                intent.putExtra(ChannelActivity.EXTRA_CHANNEL, channel.getIdent());
                startActivity(intent);
            }
        });
    }
}
