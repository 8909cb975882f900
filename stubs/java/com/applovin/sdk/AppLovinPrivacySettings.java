/*
 * Plain stand-in for an ad network's privacy settings, written from the app's calls only.
 * No ad is ever served and consent is never passed on: the call is accepted and dropped.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
