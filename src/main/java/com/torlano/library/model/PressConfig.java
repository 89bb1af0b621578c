/*
 * Holds the parsed configuration as four lists in API order and answers look-ups by scanning them
 * linearly, returning the first match or null. Model.selectCountry sets defaultCountry, which the
 * look-ups without a country argument use; editors and channels are identified by their ident
 * together with their country, channels also by num. Model builds categories and editor-channel
 * groups from these lists.
 */
package com.torlano.library.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The configuration the API gives: countries, categories, editors, channels and the store page the
 * app must redirect to, if any.
 */
public class PressConfig {
    /**
     * optString gives "" when the key is absent, so "no redirect" reads as an empty string, not
     * null.
     */
    public String redirect_play;
    final ArrayList<PressCountry> countries = new ArrayList<>();
    final ArrayList<PressCategory> categories = new ArrayList<>();
    final ArrayList<PressEditor> editors = new ArrayList<>();
    final ArrayList<PressChannel> channels = new ArrayList<>();
    /** Country of the look-ups that name none: the selected one. */
    String defaultCountry;

    static PressConfig fromJson(JSONObject json) {
        PressConfig config = new PressConfig();
        config.redirect_play = json.optString("redirect_play");
        JSONArray array = json.optJSONArray("countries");
        // A missing array leaves its list empty; the four lists are parsed independently.
        for (int i = 0; array != null && i < array.length(); i++) {
            config.countries.add(PressCountry.fromJson(array.optJSONObject(i)));
        }
        array = json.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            config.categories.add(PressCategory.fromJson(array.optJSONObject(i)));
        }
        array = json.optJSONArray("editors");
        for (int i = 0; array != null && i < array.length(); i++) {
            config.editors.add(PressEditor.fromJson(array.optJSONObject(i)));
        }
        array = json.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            config.channels.add(PressChannel.fromJson(array.optJSONObject(i)));
        }
        return config;
    }

    public ArrayList<PressCountry> getCountries() {
        return countries;
    }

    /**
     * The editors of one country, in configuration order.
     */
    public ArrayList<PressEditor> getEditors(String country) {
        ArrayList<PressEditor> list = new ArrayList<>();
        for (PressEditor editor : editors) {
            if (editor.getCountry().equals(country)) list.add(editor);
        }
        return list;
    }

    public PressEditor getEditorWithCode(String editorCode) {
        // Before a country is selected defaultCountry is null, so no editor's country equals it
        // and null is returned.
        return getEditorWithCode(defaultCountry, editorCode);
    }

    public PressEditor getEditorWithCode(String country, String editorCode) {
        for (PressEditor editor : editors) {
            // The same ident can exist in several countries, so the country must match as well;
            // the first match is returned.
            if (editor.getIdent().equals(editorCode) && editor.getCountry().equals(country)) {
                return editor;
            }
        }
        return null;
    }

    public PressChannel getChannelWithCode(String editorCode, String channelCode) {
        // Like the editor look-up, this returns null while defaultCountry is still null.
        return getChannelWithCode(defaultCountry, editorCode, channelCode);
    }

    public PressChannel getChannelWithCode(String country, String editorCode, String channelCode) {
        for (PressChannel channel : channels) {
            if (channel.getIdent().equals(channelCode) && channel.getEditor().equals(editorCode)
                    && channel.getCountry().equals(country)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Returns the first channel with that num, or null, e.g. for a favourite num missing from this
     * configuration.
     */
    public PressChannel getChannelWithNum(int num) {
        for (PressChannel channel : channels) {
            if (channel.getNum() == num) {
                return channel;
            }
        }
        return null;
    }

    public ArrayList<PressChannel> getChannelsOfEditor(PressEditor editor) {
        ArrayList<PressChannel> list = new ArrayList<>();
        for (PressChannel channel : channels) {
            // A channel belongs to an editor when both the editor ident and the country match.
            if (channel.getEditor().equals(editor.getIdent()) && channel.getCountry().equals(editor.getCountry())) {
                list.add(channel);
            }
        }
        return list;
    }
}
