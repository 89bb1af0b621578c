/*
 * Builds a pager of posts from the arguments that newInstance stores: the list, the start position
 * and a flag that is passed on to every page. onCreateView reads them back and gives the pager a
 * state adapter that makes one PostFragment per post. It jumps to the start position only on a
 * fresh creation. The close button hands the closing to the hosting activity.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.R;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;

/**
 * The posts in a pager, one PostFragment a page, with a close button; shared by the tablet overlay
 * and PostActivity.
 */
public class PostPagerFragment extends ParentFragment {

    /**
     * The list is copied into a new ArrayList, so later changes to the caller's list do not reach
     * the arguments or the pages.
     */
    static PostPagerFragment newInstance(ArrayList<PressPost> posts, int pos, boolean more) {
        PostPagerFragment fragment = new PostPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("posts", new ArrayList<>(posts));
        bundle.putInt("pos", pos);
        bundle.putBoolean("more", more);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_pager, container, false);
        final ArrayList<PressPost> posts = (ArrayList<PressPost>) requireArguments().getSerializable("posts");
        final boolean more = requireArguments().getBoolean("more");
        ViewPager pager = rootView.findViewById(R.id.post_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed; the
        // neighbours that the pager keeps are only started.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return posts.size();
            }

            @Override
            public Fragment getItem(int position) {
                return PostFragment.newInstance(posts.get(position), more);
            }
        });
        // Only on first creation: after a restore the pager brings back its own current item, and
        // forcing pos again would send the user back to the opening post.
        if (savedInstanceState == null) {
            pager.setCurrentItem(requireArguments().getInt("pos"), false);
        }
        // The cast throws ClassCastException if the host activity is not an ActivityWithPostPager.
        rootView.findViewById(R.id.post_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityWithPostPager) requireActivity()).closePostPager();
            }
        });
        return rootView;
    }
}
