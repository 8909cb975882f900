/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served: load() always reports "No fill", so no InterstitialAd object is ever made.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    /** Calls onAdFailedToLoad on the main thread with code 3, "No fill". */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        if (loadCallback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(3));
            }
        });
    }

    /**
     * Only two of the real ad's abstract methods; getAdUnitId, getResponseInfo and the others are
     * absent.
     */
    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
