/*
 * Plain stand-in for the ads consent SDK, written from the app's calls only.
 * Consent is never personalised unless a test sets it; the update never fails.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
