/*
 * Plain stand-in for the mobile ads SDK, written from the app's calls only.
 * No ad is ever served, so a request holds nothing; the extras (e.g. "npa") are dropped.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
