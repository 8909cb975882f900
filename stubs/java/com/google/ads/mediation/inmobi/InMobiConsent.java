/*
 * Plain stand-in for a mediation network's consent class, written from the app's calls only.
 * No ad is ever served and consent is never passed on: the call is accepted and dropped.
 */
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {

    private InMobiConsent() {
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
    }
}
