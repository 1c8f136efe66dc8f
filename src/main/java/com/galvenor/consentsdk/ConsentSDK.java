/*
 * Decides at start-up whether the game may continue or the consent form must be shown, and keeps
 * the consent flags in SharedPreferences. initialize loads the stored flags and then takes one of
 * three paths: it continues at once, it starts a timed Google consent lookup through
 * CheckConsentWithTimeOut (which calls back onConsentResult or onConsentRequestFailed), or it
 * falls back to the stored state. GDPRActivity reads and writes the same singleton: its Yes button
 * sets the flags and calls popupClosed, and its onDestroy calls popupRemoved. initialize must run
 * first, because the callbacks and showConsent use the activity, URLs and flow listener it stores.
 */
package com.galvenor.consentsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ConsentSDK implements iConsentResult {

    //region CONSENT KETS AND SINGLETON
    public static ConsentSDK getInstance()
    {
        if (instance == null)
            instance  = new ConsentSDK();
        return instance;

    }
    //region CONSTANTS


    private static ConsentSDK instance = null;

    private iContinueWithGameCallback flowListener;
    private ConsentSDKAdmob admobConsentAPI;
    /**
     * Request code passed to startActivityForResult and exposed through getConsentResultCode.
     */
    private int CONSENT_FORM_RESULT_CODE  = 1234;
    private String publisherID;
    private boolean shouldConsent = false;
    private boolean hasConsented = false;
    private boolean consentAccepted = false;
    private boolean isUnderAge = false;
    private String gameShortName, privacyURL, gameWebUrl;
    private Activity activityContext;
    /**
     * Set to true once the Google lookup has given an answer. It is persisted so that later starts
     * can decide without a new lookup.
     */
    private boolean currentStateKnow = false;
    private boolean hasConsentedBefore = false;
    private boolean consentShownRecently = false;
    private long timeout = 3500;
    //endregion

    //region INITIALIZE
    public void initialize(Activity context, boolean hasBeenAccepted, boolean useGoogleSDK, long timeOut, String publisherID, String privacyURL, String game_short_name, String webURL, iContinueWithGameCallback flowlistener  )
    {
        this.activityContext = context;
        // The stored flags are loaded before the hasBeenAccepted argument is merged in. Either a
        // stored acceptance or the caller's flag is enough, and neither can clear the other.
        load(context);
        this.publisherID = publisherID;
        this.hasConsentedBefore = hasBeenAccepted;
        consentAccepted = this.hasConsentedBefore || consentAccepted;
        this.flowListener = flowlistener;
        this.timeout =timeOut;

        this.publisherID = publisherID;
        this.privacyURL = privacyURL;
        
        this.gameShortName = game_short_name;
        this.gameWebUrl = webURL;

        // An accepted consent skips everything else: no network call and no form.
        if (consentAccepted)
        {
            //Has acepted some point in the past, we dont need to ask him again.
            flowListener.continueWithGameCallback();
        }
        else {
            
            // The Google lookup runs only when it is requested and the device reports a
            // connection. Otherwise the stored flags alone decide; for example, a first start
            // while offline has currentStateKnow false and so shows the form.
            if (useGoogleSDK && NetworkUtils.isInternetOn(context)) {
                try {
                    // The last argument is passed as the test device hash, which ConsentSDKAdmob
                    // registers before each request.
                    admobConsentAPI = new ConsentSDKAdmob(activityContext.getApplicationContext(), this, publisherID, "105B82E929EF42F2949F13BF18BCE164");
                    new CheckConsentWithTimeOut(timeOut, admobConsentAPI).execute();
                } catch (Exception e) {
                    // If building the wrapper or starting the task throws, the stored state
                    // decides instead.
                    Log.e("Consent", String.valueOf(e.getMessage()));
                    verifyConsentState();
                }
            } else {
                //No consent was available via GDPR.
                //We detected that we hadn't accepted yet.
                verifyConsentState();
            }
        }

    }

    /**
     * Decides from the stored flags. The game continues if consent was accepted, or if a past
     * lookup said no consent is needed. In every other case (not accepted, and the state is either
     * unknown or consent is required) the form is shown.
     */
    private void verifyConsentState() {
        



        if ((isConsentAccepted() || (currentStateKnow && !shouldConsent))) {
            flowListener.continueWithGameCallback();
        }
        else {
            if ((!isConsentAccepted() && currentStateKnow && shouldConsent) || !currentStateKnow) {
                showConsent();
            }
        }



    }
    //endregion

    //region GETS and SETS
    public boolean isShouldConsent() {
        return shouldConsent;
    }

    public void setShoudConsent(boolean shoudConsent) {
        shouldConsent = shoudConsent;
    }

    public boolean isHasConsented() {
        return hasConsented;
    }

    public void setHasConsented(boolean hasConsented) {
        this.hasConsented = hasConsented;
    }

    public boolean isConsentAccepted() {
        return consentAccepted;
    }

    public void setConsentAccepted(boolean consentAccepted) {
        this.consentAccepted = consentAccepted;
    }
    //endregion

    //region SAVE LOAD PREFS
    public void save(Context appContext) {

        // Uses the same preference file name as load, and the keys are the enum constant names.
        SharedPreferences prefs = appContext.getSharedPreferences("ConsentSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(consentKeys.shouldConsent.toString(),shouldConsent);
        editor.putBoolean(consentKeys.hasConsented.toString(), hasConsented);
        editor.putBoolean(consentKeys.consentAccepted.toString(), consentAccepted);
        editor.putBoolean(consentKeys.currentStateKnow.toString(), currentStateKnow);
        // commit writes synchronously, so the flags are on disk before the caller continues.
        editor.commit();


    }

    public void load(Context appContext) {
        SharedPreferences prefs = appContext.getSharedPreferences("ConsentSDK", Context.MODE_PRIVATE);
        // Each field's current value serves as the default, so a missing key leaves that field
        // unchanged.
        shouldConsent = prefs.getBoolean(consentKeys.shouldConsent.toString(), shouldConsent);
        hasConsented = prefs.getBoolean(consentKeys.hasConsented.toString(), hasConsented);
        consentAccepted = prefs.getBoolean(consentKeys.consentAccepted.toString(), consentAccepted);
        currentStateKnow = prefs.getBoolean(consentKeys.currentStateKnow.toString(), currentStateKnow);
    }
    //endregion

    //region GDPR
    public int getConsentResultCode()
    {
        return CONSENT_FORM_RESULT_CODE;
    }

    public void showConsent()
    {
        // The extras carry the base dialog URL, the privacy URL and the game short name. The
        // blocker flag set to true makes GDPRActivity ignore Back.
        Intent gdprActivity = new Intent(activityContext, GDPRActivity.class);
        gdprActivity.putExtra(GDPRActivity.constantKeys.GDPR_web_url.toString(),gameWebUrl);
        gdprActivity.putExtra(GDPRActivity.constantKeys.GDPR_blockerVariable.toString(),true);
        gdprActivity.putExtra(GDPRActivity.constantKeys.GDPR_Privacy_URL.toString(),privacyURL);
        gdprActivity.putExtra(GDPRActivity.constantKeys.GDPR_game_short_name.toString(),gameShortName);

        // startActivityForResult needs an Activity, so this depends on the Activity that was given
        // to initialize.
        activityContext.startActivityForResult(gdprActivity, CONSENT_FORM_RESULT_CODE);
    }
    //endregion

    //region CONSENT RESULT
    @Override
    public void onConsentResult(boolean should_consent, boolean result, boolean under_age) {
        // Any answer from the lookup makes the state known.
        currentStateKnow = true;
        shouldConsent = should_consent;
        Log.i("CONSENT","onConsentResult");
        // The OR keeps an earlier acceptance, so a NON_PERSONALIZED or UNKNOWN result never turns
        // consentAccepted back to false.
        consentAccepted = consentAccepted || result;
        isUnderAge = under_age;
        // The flags are saved before branching, so the lookup result is kept even if the form is
        // shown and the app is then closed.
        save(activityContext);
        // Example: in the EEA with UNKNOWN status and nothing accepted, should_consent is true and
        // result is false, so the form opens. Outside the EEA, should_consent is false and the
        // game continues.
        if (shouldConsent && !consentAccepted)
        {
            showConsent();
        }
        else
            flowListener.continueWithGameCallback();
    }

    @Override
    public void onConsentRequestFailed()
    {

        Log.i("CONSENT","onConsentRequestFailed");

        // On a timeout or a lookup error, the stored flags decide, using the cases in
        // verifyConsentState.
        verifyConsentState();
    }
    //endregion

    //region HELPER FUNCTIONS
    public boolean wasConsentShowedRecently()
    {
        return consentShownRecently;
    }
    /**
     * Called from the form's Yes button after the flags have been saved. It resumes the game flow
     * and marks the form as recently shown.
     */
    public void popupClosed() {
        setHasConsented(true);
        consentShownRecently = true;
        this.flowListener.continueWithGameCallback();
    }

    public void popupRemoved() {
        // Called when GDPRActivity is destroyed. If consent is still not accepted, the form opens
        // again. After Yes, consentAccepted is already true, so nothing happens.
        if (!ConsentSDK.getInstance().isConsentAccepted())
        {
            showConsent();
        }
    }
    //endregion

    public enum consentKeys {
        shouldConsent,
        hasConsented,
        consentAccepted,
        age,
        currentStateKnow
    }

    //private constructor
    private ConsentSDK() {}

}
