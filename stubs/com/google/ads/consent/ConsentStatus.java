package com.google.ads.consent;

/**
 * Stand-in for Google's consent SDK, which is not served: the user's consent status.
 */
public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
