package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's consent SDK, which is not served. It holds the consent status (UNKNOWN,
 * since nothing here sets another) and answers requests on the main thread. No location service
 * is here, so the location counts as unknown.
 */
public class ConsentInformation {

    private static ConsentInformation instance;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {}

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    // Test devices only change the real SDK's debug location; nothing here depends on it.
    public void addTestDevice(String hashedDeviceId) {
    }

    /**
     * Answers with the held status without a network call; Google's SDK asks its server.
     */
    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String id : publisherIds) {
                    if (id == null || id.isEmpty()) {
                        listener.onFailedToUpdateConsentInfo("Missing publisher id");
                        return;
                    }
                }
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }

    /**
     * Always true here; Google's SDK takes this from its server's answer.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public boolean isTaggedForUnderAgeOfConsent() {
        return false;
    }
}
