/*
 * Races a consent-status request against a timer so that the caller gets one answer. onPreExecute
 * starts the clock and posts a delayed runnable that cancels the task. doInBackground asks
 * ConsentSDKAdmob to request the status, with this object as the listener. The first of the timer,
 * the success callback or the failure callback to win checkSetTaskFinished forwards its outcome to
 * the admob wrapper's iConsentResult, and any later ones are dropped.
 */
package com.galvenor.consentsdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class CheckConsentWithTimeOut extends AsyncTask <Void, Void, Void> implements ConsentInfoUpdateListener {

    private long startTimeMillis =0L;
    private long maxTime = 2000;
    private ConsentInformation consentInformation;
    private Handler stopperHandler;
    private boolean taskFinished = false;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private ConsentSDKAdmob admobSDK;
    private CheckConsentWithTimeOut reference;
    private Handler checkConsentHandler;

    public CheckConsentWithTimeOut(long maxtime, ConsentSDKAdmob admob)
    {
        maxTime = maxtime;
        consentInformation = admob.getConsentInformation();
        admobSDK = admob;
    }

    /**
     * Claims completion atomically. It returns true only for the first caller and false after
     * that, so at most one result reaches the listener. It is synchronized so that two callers
     * cannot both see the flag unset.
     */
    public synchronized boolean checkSetTaskFinished()
    {
        boolean result = true;
        if (!taskFinished) {
            taskFinished = true;
        }
        else
            result = false;
        return result;
    }

    @Override
    protected void onPreExecute ()
    {
        startTimeMillis = System.currentTimeMillis();
        // The Handler is created here, on the thread that calls execute, so the timeout runnable
        // runs on that thread's looper.
        stopperHandler = new Handler();
        reference = this;
        // Define the code block to be executed
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                Log.d("Consent","Cancel task");
                // The task is cancelled before completion is claimed, and if a consent callback
                // has already claimed it, nothing more is sent. Example: with maxTime 2000 and an
                // answer at 1500 ms, the timer at 2000 ms finds the flag set and stays silent.
                reference.cancel(true);
                if (checkSetTaskFinished()) {
                    admobSDK.getConsentListener().onConsentRequestFailed();
                }
            }
        };
        // Start the initial runnable task by posting through the handler
        stopperHandler.postDelayed(runnableCode, maxTime);
    }

    @Override
    protected Void doInBackground (Void... params)
    {
        Log.d("Consent","doInBackground");
        // This only issues the request. The answer comes later through onConsentInfoUpdated or
        // onFailedToUpdateConsentInfo, so the task itself can finish before any result arrives.
        admobSDK.requestConsentInformation(this);
        return null;
    }

    @Override
    protected void onCancelled (Void result)
    {
        Log.d("Consent","onCancelled");
    }

    @Override
    protected void onPostExecute (Void result)
    {
        Log.d("Consent","onPostExcecute");
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        // User's consent status successfully updated.
        Log.d("ConsentSdk", "Consent status:" +consentStatus.toString() + " - User in EU: " + consentInformation.isRequestLocationInEeaOrUnknown());
        if (checkSetTaskFinished())
        {
            this.consentStatus = consentStatus;
            // The form is wanted only when the user is in the EEA (or the location is unknown) and
            // no status has been given yet. For example, EEA with NON_PERSONALIZED gives false,
            // and outside the EEA with UNKNOWN also gives false. Only PERSONALIZED counts as
            // accepted.
            boolean shouldShowForm = consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus.equals(ConsentStatus.UNKNOWN);
            admobSDK.getConsentListener().onConsentResult(shouldShowForm,consentStatus.equals(ConsentStatus.PERSONALIZED),consentInformation.isTaggedForUnderAgeOfConsent());
        }
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // User's consent status failed to update.
        Log.i("CONSENT","ConsentStatus Failed to update");
        // A failure that arrives after the timer or a success has already claimed the task is
        // ignored.
        if (checkSetTaskFinished()) {
            admobSDK.getConsentListener().onConsentRequestFailed();
        }
    }
}
