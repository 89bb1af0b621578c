/*
 * Builds a country from JSON through fromJson and exposes its code and display name read-only;
 * only fromJson sets the fields.
 */
package com.torlano.library.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A country whose press the app can show.
 */
public class PressCountry implements Serializable {
    private String code;
    private String localName;

    static PressCountry fromJson(JSONObject json) {
        PressCountry country = new PressCountry();
        country.code = json.optString("code");
        // A missing local_name key falls back to the code, so {"code":"fr"} gives the display name
        // "fr".
        country.localName = json.optString("local_name", country.code);
        return country;
    }

    public String getCode() { return code; }
    public String getLocalName() { return localName; }
}
