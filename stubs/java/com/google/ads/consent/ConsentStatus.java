/*
 * Plain stand-in for the ads consent SDK, written from the app's calls only.
 * Consent is never personalised unless a test sets PERSONALIZED itself.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
