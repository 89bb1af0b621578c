package com.torlano.library.views;

import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;

/**
 * A screen that shows posts in a pager: the post view over the screen on tablets, PostActivity on
 * phones.
 */
public interface PostPagerInterface {
    void presentPostPager(ArrayList<PressPost> posts, PressChannel channel, int pos, boolean more, boolean saved);
}
