/*
 * Parses an editor from a JSON object in fromJson and hands its fields out through getters. The
 * colour is kept as the raw string and is turned into a colour int only when getParseColor is
 * called.
 */
package com.torlano.library.model;

import android.graphics.Color;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An editor (newspaper, site, channel group) with its banner and colour.
 */
public class PressEditor implements Serializable {
    private String ident;
    private String country;
    private String localName = "";
    private String banner = "";
    private String banner2x = "";
    private String color = "";
    private boolean nouveau;

    static PressEditor fromJson(JSONObject json) {
        PressEditor editor = new PressEditor();
        editor.ident = json.optString("ident");
        editor.country = json.optString("country");
        editor.localName = json.optString("local_name");
        editor.banner = json.optString("banner");
        // A missing banner2x key falls back to the single-size banner, so the high-density banner
        // is that banner rather than empty.
        editor.banner2x = json.optString("banner2x", editor.banner);
        editor.color = json.optString("color");
        editor.nouveau = json.optBoolean("nouveau");
        return editor;
    }

    public String getIdent() { return ident; }
    public String getCountry() { return country; }
    public String getLocalName() { return localName; }
    public String getBanner() { return banner; }
    public String getBanner2x() { return banner2x; }
    public boolean isNouveau() { return nouveau; }

    /** The editor's colour, grey when it has none or it does not parse. */
    public int getParseColor() {
        try {
            // A colour string that parseColor rejects with IllegalArgumentException yields grey
            // instead of failing the caller.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }
}
