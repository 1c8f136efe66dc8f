/*
 * Placeholder iConsentResult that only logs the three result flags and ignores request failures.
 */
package com.galvenor.consentsdk;

import android.util.Log;

public class DummyConsentResult implements iConsentResult {
    @Override
    public void onConsentResult(boolean should_consent, boolean result, boolean under_age) {
        Log.i(GDPRActivity.TAG,"on consent result:(" + should_consent + "," + result + "," + under_age);
    }

    public void onConsentRequestFailed()
    {

    }
}
