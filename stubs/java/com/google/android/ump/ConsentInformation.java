/* Stand-in for Google UMP consent (not served by the registries here): only the members the app calls. */
package com.google.android.ump;

import android.app.Activity;

/**
 * The status starts UNKNOWN; an update sets it to statusAfterUpdate (NOT_REQUIRED unless a test
 * sets it) and a shown form makes it OBTAINED.
 */
public class ConsentInformation {
    public static int statusAfterUpdate = ConsentStatus.NOT_REQUIRED;
    int status = ConsentStatus.UNKNOWN;

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public int getConsentStatus() {
        return status;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        status = statusAfterUpdate;
        success.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }
}
