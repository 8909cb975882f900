/*
 * Plain stand-in for the ads SDK's mediation adapter, written from the app's calls only.
 * No ad is ever served. The app uses this class only as the key of its request extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
