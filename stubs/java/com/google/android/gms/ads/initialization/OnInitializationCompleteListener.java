/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served. MobileAds.initialize calls this when it is done.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
