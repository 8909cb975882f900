/*
 * Plain stand-in for the ads consent SDK, written from the app's calls only.
 * Consent is never personalised unless a test sets it: nothing is asked over the network. The
 * status lives in the app's private preferences (file "consent_stand_in"), so it lasts as long
 * as the app's data does.
 *   status:   UNKNOWN until the ConsentForm stores NON_PERSONALIZED or a test calls
 *             setConsentStatus; reset() sets it back to UNKNOWN.
 *   location: nothing asks where the device is, so isRequestLocationInEeaOrUnknown() is
 *             always true (unknown).
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS = "consent_stand_in";
    private static final String KEY_STATUS = "status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object on every call, unlike the real singleton; separate objects share the status
        // only through the preferences file.
        return new ConsentInformation(context);
    }

    /** Answers on the main thread with the stored status. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // The publisher IDs are ignored and never checked, whereas the real SDK sends them to its
        // server to look up the status.
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_STATUS, consentStatus.name()).commit();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Forgets the stored consent status. */
    public void reset() {
        prefs.edit().remove(KEY_STATUS).commit();
    }
}
