/*
 * presentPostPager chooses the route by onTablet, which ParentActivity.onCreate sets.
 * closePostPager and onBackPressed undo only the tablet route, removing the fragment hosted in
 * view_post_layout and hiding that view.
 */
package com.torlano.library.views;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;

/**
 * An activity that opens posts: on tablets in the view_post_layout overlay of its layout, which back
 * closes; on phones in PostActivity.
 */
public abstract class ActivityWithPostPager extends ParentActivity implements PostPagerInterface {

    @Override
    public void presentPostPager(ArrayList<PressPost> posts, PressChannel channel, int pos, boolean more, boolean saved) {
        if (!onTablet) {
            Intent intent = new Intent(this, PostActivity.class);
            // The posts travel as a Serializable extra, which PressPost supports; the channel's
            // country, editor and ident codes are added only when a channel is given.
            intent.putExtra("listPosts", posts);
            if (channel != null) {
                intent.putExtra("country", channel.getCountry());
                intent.putExtra("editor", channel.getEditor());
                intent.putExtra("channel", channel.getIdent());
            }
            intent.putExtra("pos", pos);
            intent.putExtra("more", more);
            intent.putExtra("saved", saved);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
            return;
        }
        findViewById(R.id.view_post_layout).setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets the pager open or close even after state is saved, at the
        // cost of the change being lost if the activity is later restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.view_post_layout, PostPagerFragment.newInstance(posts, pos, more))
                .commitAllowingStateLoss();
    }

    public void closePostPager() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.view_post_layout);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        findViewById(R.id.view_post_layout).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        View viewPostLayout = findViewById(R.id.view_post_layout);
        // The null check covers layouts without view_post_layout, where back falls through to the
        // default behaviour.
        if (viewPostLayout != null && viewPostLayout.getVisibility() == View.VISIBLE) {
            closePostPager();
        } else {
            super.onBackPressed();
        }
    }
}
