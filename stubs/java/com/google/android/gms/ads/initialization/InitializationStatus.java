/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served. This is the empty status that MobileAds.initialize hands to its listener.
 */
package com.google.android.gms.ads.initialization;

/**
 * An empty class, where the real one is an interface that reports each adapter's status.
 */
public final class InitializationStatus {
}
