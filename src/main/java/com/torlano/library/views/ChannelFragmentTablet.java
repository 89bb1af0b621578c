package com.torlano.library.views;

/**
 * A page of ChannelActivity on a tablet: the same page as on a phone.
 */
public class ChannelFragmentTablet extends ChannelFragment {

    public static ChannelFragmentTablet newInstance(String country, String editor, String channel, int pos, int count) {
        return withArguments(new ChannelFragmentTablet(), country, editor, channel, pos, count);
    }
}
