/*
 * Plain stand-in for the ads consent SDK, written from the app's calls only.
 * Consent is never personalised: the form always closes with NON_PERSONALIZED and no ad-free wish.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
