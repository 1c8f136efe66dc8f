package com.google.ads.consent;

/**
 * Stand-in for Google's consent SDK, which is not served: the answer to a consent info request.
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
