package com.torlano.library.views;

/**
 * Search on a tablet: the same screen, whose results open in the post view overlay.
 */
public class SearchActivityTablet extends SearchActivity {
}
