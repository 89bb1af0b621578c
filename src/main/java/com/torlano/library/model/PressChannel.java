/*
 * A channel read from the configuration: its num (the id posts and favourites use), its editor and
 * country, its language, flags and the category codes it is listed in.
 */
package com.torlano.library.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A channel (feed) of an editor, listed in one or more categories.
 */
public class PressChannel implements Serializable {
    private int num;
    private String ident;
    private String editor;
    private String country;
    private String name = "";
    private String lang = "";
    private boolean video;
    private boolean nouveau;
    /** Where a local channel (gps category) is; NaN elsewhere. */
    private double lat;
    private double lon;
    private final ArrayList<String> categories = new ArrayList<>();

    static PressChannel fromJson(JSONObject json) {
        PressChannel channel = new PressChannel();
        // Missing keys give 0 for num, "" for strings, false for flags and NaN for lat and lon, as
        // optDouble returns NaN when a key is absent.
        channel.num = json.optInt("num");
        channel.ident = json.optString("ident");
        channel.editor = json.optString("editor");
        channel.country = json.optString("country");
        channel.name = json.optString("name");
        channel.lang = json.optString("lang");
        channel.video = json.optBoolean("video");
        channel.nouveau = json.optBoolean("nouveau");
        channel.lat = json.optDouble("lat");
        channel.lon = json.optDouble("lon");
        JSONArray codes = json.optJSONArray("categories");
        // A missing categories array leaves the channel in no category.
        for (int i = 0; codes != null && i < codes.length(); i++) {
            channel.categories.add(codes.optString(i));
        }
        return channel;
    }

    public int getNum() { return num; }
    public String getIdent() { return ident; }
    public String getEditor() { return editor; }
    public String getCountry() { return country; }
    public String getLang() { return lang; }
    public boolean isVideo() { return video; }
    public boolean isNouveau() { return nouveau; }
    public String getPrintableName() { return name; }
    public double getLat() { return lat; }
    public double getLon() { return lon; }

    public boolean isInCategory(PressCategory category) {
        // Both the code and the country must match, since the code alone would also match a
        // category with that code in another country.
        return categories.contains(category.getCode()) && category.getCountry().equals(country);
    }
}
