/* Stand-in for Google Mobile Ads (not served by the registries here): only the members the app calls. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
