/*
 * A page of the main screen: a category code of one country with its titles, read from the API's
 * configuration.
 */
package com.torlano.library.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A category of the press of one country: a page of the main screen.
 */
public class PressCategory implements Serializable {
    private String code;
    private String country;
    private String title;
    private String shortTitle;
    private String localName;

    static PressCategory fromJson(JSONObject json) {
        PressCategory category = new PressCategory();
        category.code = json.optString("code");
        category.country = json.optString("country");
        category.title = json.optString("title");
        // The short title and local name fall back to the title when the JSON lacks them;
        // optString gives "" for other missing keys.
        category.shortTitle = json.optString("short_title", category.title);
        category.localName = json.optString("local_name", category.title);
        return category;
    }

    public String getCode() { return code; }
    public String getCountry() { return country; }
    public String getTitle() { return title; }
    public String getShortTitle() { return shortTitle; }
    public String getLocalName() { return localName; }
}
