/*
 * Each request ends in one of these calls; CheckConsentWithTimeOut reports only whichever of the
 * answer and its time-out comes first.
 */
package com.galvenor.consentsdk;

/**
 * Receives the outcome of a consent request: the SDK's answer, or its failure or time-out.
 */
public interface iConsentResult {
    void onConsentResult(boolean should_consent, boolean result, boolean under_age);

    void onConsentRequestFailed();
}
