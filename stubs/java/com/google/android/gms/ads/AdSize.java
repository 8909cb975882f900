/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served. Only the banner size that the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the real BANNER of 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
