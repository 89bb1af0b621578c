package com.torlano.library.views;

/**
 * The category page on a phone: the tablet page, whose grid then holds one column.
 */
public class MainFragment extends MainFragmentTablet {

    public static MainFragment newInstance(int pos) {
        MainFragment fragment = new MainFragment();
        fragment.setArguments(MainFragmentTablet.newInstance(pos).getArguments());
        return fragment;
    }
}
