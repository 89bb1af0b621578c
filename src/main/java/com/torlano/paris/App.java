/*
 * Supplies fixed per-app settings through the AppInterface contract: ad unit, analytics, push and
 * Facebook identifiers, country and subdomain, feature switches, build, numeric app id and flavor.
 * Every getter returns a private static final constant or a literal, so its result cannot change
 * at runtime and the class holds no mutable state. Changing a setting means editing the constant
 * and rebuilding.
 */
package com.torlano.paris;

import com.torlano.library.model.AppInterface;

public final class App implements AppInterface {

    /**
     * Country and subdomain are separate constants with separate getters, so editing one leaves
     * the other unchanged.
     */
    private static final String APP_COUNTRY = "FR";
    private static final String SUB_DOMAIN = "fr";

    // admob ids
    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    private static final String MEDIATION_ID = "YOUR_MEDIATION_AD_UNIT_ID";

    private static final String ADMOB_ID = "YOUR_BANNER_AD_UNIT_ID";

    private static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private static final String REWARD_ID = "YOUR_REWARD_AD_UNIT_ID";

    // flurry
    private static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

    // push
    private static final String PUSH_ID = "YOUR_PUSH_SENDER_ID";

    // facebook
    private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Of the five MANAGE_ and MULTI_ switches declared here, only MANAGE_REWARD is true; each is
     * returned by its matching is... getter.
     */
    private static final boolean MULTI_COUNTRY = false;
    private static final boolean MANAGE_LIVES = false;
    private static final boolean MANAGE_REWARD = true;
    private static final boolean MANAGE_LOCATION = false;
    private static final boolean MANAGE_NOTIFICATION_IMAGE = false;

    private static final boolean SUPPORT_RTL = false;
    private static final boolean SUPPORT_NIGHT_MODE = true;

    private static final boolean USE_ARABIC_NUMBER = false;

    /**
     * getLanguages returns LANGUAGES as written whatever MANAGE_LANGUAGES holds; neither getter
     * checks the other.
     */
    private static final boolean MANAGE_LANGUAGES = false;
    private static final String LANGUAGES = "";

    @Override
    public String getBannerId() {
        return ADMOB_ID;
    }

    @Override
    public String getInterstitialId() {
        return INTERSTITIAL_ID;
    }

    @Override
    public String getMediationId() {
        return MEDIATION_ID;
    }

    @Override
    public String getRewardId() {
        return REWARD_ID;
    }

    @Override
    public String getFlurryId() {
        return FLURRY_ID;
    }

    @Override
    public String getPushId() {
        return PUSH_ID;
    }

    @Override
    public String getAppCountry() { return APP_COUNTRY; }

    @Override
    public String getSubDomain() {
        return SUB_DOMAIN;
    }

    @Override
    public boolean isMultiCountry() {
        return MULTI_COUNTRY;
    }

    @Override
    public boolean isManagingLives() { return MANAGE_LIVES; }

    @Override
    public boolean isManagingReward() { return MANAGE_REWARD; }

    @Override
    public boolean isManagingLocation() {
        return MANAGE_LOCATION;
    }

    @Override
    public boolean isManagingNotificationImage() {
        return MANAGE_NOTIFICATION_IMAGE;
    }

    @Override
    public boolean isSupportingRTL() {
        return SUPPORT_RTL;
    }

    @Override
    public boolean isSupportingNightMode() {
        return SUPPORT_NIGHT_MODE;
    }

    @Override
    public boolean isUsingArabicNumbers() {
        return USE_ARABIC_NUMBER;
    }

    @Override
    public boolean isManagingLanguages() {
        return MANAGE_LANGUAGES;
    }

    @Override
    public String getLanguages() {
        return LANGUAGES;
    }

    @Override
    public String getFacebookId() { return FB_APP_ID; }

    /**
     * The build comes back as a String literal written inside the method, unlike getAppId, which
     * returns an int.
     */
    @Override
    public String getBuild() { return "3929"; }

    // app id used by the api
    @Override
    public int getAppId() {
        return 8;
    }

    /**
     * The flavor is a literal inside this method rather than a field, so it must be changed here.
     */
    @Override
    public String getFlavor() {
        return "google";
    }
}
