package com.torlano.library.model;

/**
 * Fixed settings of one edition of the app (ad ids, country, flags), handed to the library's Model.
 */
public interface AppInterface {
    String getBannerId();
    String getInterstitialId();
    String getMediationId();
    String getRewardId();
    String getFlurryId();
    String getPushId();
    String getAppCountry();
    String getSubDomain();
    boolean isMultiCountry();
    boolean isManagingLives();
    boolean isManagingReward();
    boolean isManagingLocation();
    boolean isManagingNotificationImage();
    boolean isSupportingRTL();
    boolean isSupportingNightMode();
    boolean isUsingArabicNumbers();
    boolean isManagingLanguages();
    String getLanguages();
    String getFacebookId();
    String getBuild();
    int getAppId();
    String getFlavor();
}
