/*
 * Wraps the Google consent library's ConsentInformation. It holds the publisher id, an optional
 * test device hash, and the iConsentResult that CheckConsentWithTimeOut reports to. It sends the
 * status request with a listener supplied by the caller.
 */
package com.galvenor.consentsdk;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;

public class ConsentSDKAdmob {

    private iConsentResult consentListener;
    private ConsentInformation consentInformation;
    private Context context;
    private String publisherId;
    private String testDeviceHash;

    public ConsentSDKAdmob(Context c, iConsentResult result, String PubId, String testDeviceHashId)
    {
        consentListener = new DummyConsentResult();
        context = c;
        publisherId = PubId;
        consentListener = result;
        testDeviceHash = testDeviceHashId;
        createConsentInformation();
    }

    public iConsentResult getConsentListener() { return consentListener; }

    public ConsentInformation getConsentInformation() {
        return consentInformation;
    }

    public void createConsentInformation()
    {
        // getInstance returns the library's shared object for this context.
        consentInformation = ConsentInformation.getInstance(context);
    }

    public void requestConsentInformation (ConsentInfoUpdateListener listener)
    {

        // A null hash skips registering a test device.
        if (testDeviceHash != null) {
            consentInformation.addTestDevice(testDeviceHash);
        }
        // The library takes an array of publisher ids; this wrapper sends only one.
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, listener);
        Log.d("Consent","requestConsentInfoUpdate");

    }
}
