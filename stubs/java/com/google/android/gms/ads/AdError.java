/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served. An error with a code.
 */
package com.google.android.gms.ads;

/**
 * Holds only a code, where the real error also carries a message and a domain.
 */
public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
