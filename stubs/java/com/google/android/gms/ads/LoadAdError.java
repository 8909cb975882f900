/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served: every load ends with this error (code 3, "No fill").
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * Takes only a code, unlike the real error, which also carries a message, a domain and
     * response info.
     */
    public LoadAdError(int code) {
        super(code);
    }
}
