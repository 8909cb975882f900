/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served: initialize() only reports back that it is done.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    /** Calls the listener back on the main thread, as a finished start-up. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // Without a listener nothing happens at all, whereas the real call still starts the SDK.
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }
}
