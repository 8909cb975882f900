/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served, so an AdView only ever calls onAdFailedToLoad; onAdOpened never comes.
 */
package com.google.android.gms.ads;

/**
 * Only two of the real listener's callbacks are here; onAdLoaded, onAdClosed and the others are
 * absent.
 */
public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
