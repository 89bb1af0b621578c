/*
 * Reads the posts, start position and more flag from the intent built by ActivityWithPostPager and
 * fills the whole content with one PostPagerFragment; closing the pager finishes the activity with
 * the reverse scale animation.
 */
package com.torlano.library.views;

import android.os.Bundle;

import com.torlano.library.R;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;

/**
 * The post view on phones: the posts of the extra listPosts in a pager, opened at pos.
 */
public class PostActivity extends ActivityWithPostPager {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<PressPost> posts = (ArrayList<PressPost>) getIntent().getSerializableExtra("listPosts");
        // Without the extra there is nothing to show, so the activity closes at once.
        if (posts == null) {
            finish();
            return;
        }
        // On recreation the fragment manager restores the pager itself, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, PostPagerFragment.newInstance(posts, getIntent().getIntExtra("pos", 0),
                            getIntent().getBooleanExtra("more", false)))
                    .commit();
        }
    }

    @Override
    public void closePostPager() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the back animation replaces the default exit, matching the
        // scale-in used when opening.
        overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);
    }
}
