package com.torlano.library.views;

/**
 * A pager page that is told when it comes on screen and when it leaves it.
 */
public interface FragmentVisibilityInterface {
    void fragmentBecomeVisible();
    void fragmentBecomeHidden();
}
