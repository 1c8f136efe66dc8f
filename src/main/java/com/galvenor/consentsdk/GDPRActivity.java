/*
 * Shows the consent dialog as a full-screen web page and records the user's acceptance. onCreate
 * reads the URLs and game name from the launching intent, picks a supported language, then lays
 * out the views and wires the buttons. The WebView first shows the bundled asset page while
 * NetworkUtils checks the remote dialog URL in the background. The check's callback then switches
 * to the remote page or reloads the local one. The Yes button writes acceptance into the
 * ConsentSDK singleton and finishes the activity, and onDestroy asks ConsentSDK to reopen the form
 * if consent is still missing.
 */
package com.galvenor.consentsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvenor.R;

public class GDPRActivity extends Activity implements iNetworkEventListener {

    /**
     * Log tag that DummyConsentResult also uses.
     */
    public static String TAG = "GDPRActivity";
    private WebView webView;
    private boolean btnBlocker;
    private TextView tvYes, tvPrivacy;
    private String privacyPolicyURL = "https://games.example/BR/privacy-policy/";
    private String language = "en";
    private String gameName = "BR";
    private String webViewURL;
    /**
     * Language codes accepted in the dialog URL; any other device language becomes en.
     */
    private String[] supportedLanguages = {"en", "es", "ru", "fr", "it", "pt", "de"};

    public enum constantKeys {
        GDPR_blockerVariable,
        GDPR_titleVariable,
        GDPR_restartVariable,
        GDPR_web_url,
        GDPR_Privacy_URL,
        GDPR_game_short_name,
        GDPR_show_URL_timeout,
        GDPR_need_facebook
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied whenever the window regains focus, for example after
        // returning from the privacy page opened in another app.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // Shows the system bars by removing all the flags
    // except for the ones that make the content appear under the system bars.
    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        // When the blocker is set, Back cannot dismiss the form. The blocker is on by default when
        // the extra is absent, and ConsentSDK passes true.
        if (!btnBlocker)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        btnBlocker = getIntent().getBooleanExtra(constantKeys.GDPR_blockerVariable.toString(), true);
        // The intent extras overwrite the field defaults here.
        privacyPolicyURL = getIntent().getStringExtra(constantKeys.GDPR_Privacy_URL.toString());
        gameName = getIntent().getStringExtra(constantKeys.GDPR_game_short_name.toString());
        webViewURL = getIntent().getStringExtra(constantKeys.GDPR_web_url.toString());

        Log.d("GDPRActivity", "webViewBaseURL: " + privacyPolicyURL);
        // load the device LANGUAJE
        language = getResources().getConfiguration().locale.getLanguage().split("_")[0];
        // A linear scan of the supported codes. For example, a device set to Japanese gives ja,
        // which matches nothing and becomes en.
        boolean languageSupported = false;
        for (int i = 0; i <supportedLanguages.length ; i++) {

            if (language.equals(supportedLanguages[i]))
                languageSupported = true;
        }

        if (!languageSupported)
            language = "en";

        // initViews must run before prepareGDPR, because prepareGDPR attaches click listeners to
        // the views that initViews finds.
        initViews();
        prepareGDPR();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("GDPRActivity", "onPause");
    }

    private String getConsentDialogURL() {

        // Example: base W, game G and a Spanish device give W/G/es/dialog.
        return webViewURL + "/" + gameName +"/" + language + "/dialog";

    }

    public void initViews() {
        setContentView(R.layout.activity_gdpr_webview);
        webView = findViewById(R.id.web_view);
        tvYes = findViewById(R.id.tv_yes);
        tvPrivacy = findViewById(R.id.tv_privacy);

        // refresh needs webView, so it runs after the views have been looked up.
        refresh();
    }

    public void prepareGDPR() {

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are set and saved before popupClosed resumes the game. finish then
                // triggers onDestroy, where popupRemoved sees consent accepted and does not reopen
                // the form.
                ConsentSDK.getInstance().setConsentAccepted(true);
                ConsentSDK.getInstance().setHasConsented(true);
                ConsentSDK.getInstance().save(GDPRActivity.this);
                ConsentSDK.getInstance().popupClosed();
                finish();
            }
        });

        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy in whichever app handles the URL.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(privacyPolicyURL));
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("GDPRActivity", "onResume");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is torn down and dropped before ConsentSDK is notified, because ConsentSDK
        // may start a new GDPRActivity.
        webView.removeAllViewsInLayout();
        webView.removeAllViews();
        webView.destroy();
        webView = null;

        Log.d("GDPRActivity", "onDestroy");
        ConsentSDK.getInstance().popupRemoved();

    }

    private void refresh() {
        // The cache is cleared so that the remote dialog is fetched fresh.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {

            boolean timer = true;
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Any load error, including one on the remote page, falls back to the bundled
                // asset page.
                webView.loadUrl("file:///android_asset/dialog/index.html");

                Log.i("GDPRActivity", description);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("GDPRActivity","onPageStarted");


            }


            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("GDPRActivity","onPageFinished");


            }

        });

        // JavaScript is enabled before the first load so that the dialog page's scripts run.
        webView.getSettings().setJavaScriptEnabled(true);
        // The local page is shown at once, and the connection check below may replace it.
        webView.loadUrl("file:///android_asset/dialog/index.html");
        NetworkUtils.checkConnectionTo(getConsentDialogURL(), this, this);


    }

    @Override
    public void onNetworkConnectionDetected() {
        Log.d(TAG, "webViewURL: " + getConsentDialogURL());
        // This runs on the UI thread from CheckServer.onPostExecute, so touching the WebView here
        // is allowed.
        webView.loadUrl(getConsentDialogURL());
    }

    @Override
    public void onNetworkDisconnected() {
        webView.loadUrl("file:///android_asset/dialog/index.html");
    }
}
