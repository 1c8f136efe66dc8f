/*
 * Unity host activity that sets up the player view on create, then wires in BxAds, BxLanguage and
 * the JPBXAnalytics singleton, clears the app's notifications and opens an analytics session.
 * Pause, resume and destroy are forwarded to BxAds, and to the analytics object only when BxAds
 * reports analytics as available. The static running flag turns true in onCreate and false in
 * onDestroy. Each resume reapplies the language and sticky immersive full-screen mode. A
 * configuration change re-sets the stored default language when the locale's language part no
 * longer matches it.
 */
package com.galvenor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.galvenor.analytics.JPBXAnalytics;
import com.google.firebase.MessagingUnityPlayerActivity;

import java.util.Locale;

public class BxActivity extends MessagingUnityPlayerActivity
{
	JPBXAnalytics _bxAnalytics = JPBXAnalytics.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The setting defaults to true, so full-screen applies unless "hide_status_bar" is
		// explicitly false.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Falls back to mode 1 when "gles_mode" is absent.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		final View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		
		_isAppRunning = true;


		BxAds.OnCreate(this, mUnityPlayer, _bxAnalytics);
		BxLanguage.Initialize(this);
		// Removes every notification this app has shown, each time the activity is created.
		NotificationManager notif=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		notif.cancelAll();
		// Init must come before the setters that follow, because they write to the
		// SharedPreferences that Init opens; later Init calls return at once.
		_bxAnalytics.Init(this);
		_bxAnalytics.SetSendLog(BxAds.GetIntProperty("send_log", 0) == 1);
		_bxAnalytics.SetCountry(BxAds.GetCountry("not_setted"));
		_bxAnalytics.SetExperimentId(BxAds.GetStringProperty("experiment_id", "default"));
		// The session entry records the session number counted in Init plus the current GMT time.
		_bxAnalytics.StartSession("id1");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		BxAds.OnDestroy();
		_isAppRunning = false;
		if(BxAds.isBxAnalyticsAvailable())_bxAnalytics.EndSession();
	}

	// Disabled back button.
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		BxAds.OnPause();

		if (BxAds.isBxAnalyticsAvailable())
			_bxAnalytics.OnPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		BxLanguage.Initialize(this);
		BxAds.OnResume();

		if (BxAds.isBxAnalyticsAvailable())
			_bxAnalytics.OnResume();
		
		// The immersive sticky flag only exists from API 19, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			View decorView = findViewById(android.R.id.content);
			decorView.setSystemUiVisibility(flags);
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
	    super.onActivityResult(requestCode, resultCode, data); 
	    // Resumes the Unity player whenever a started activity returns a result.
	    mUnityPlayer.resume();
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(Locale.getDefault().toString() != null){
			// Keeps only the language part of the locale, e.g. "en_US" gives "en", to compare with
			// the stored default.
			String[] language = Locale.getDefault().toString().split("_");
			Log.v("BxActivity", "onConfigurationChanged - locale: " + Locale.getDefault().toString());
			Log.v("BxActivity", "onConfigurationChanged - getDefaultLanguage: " + BxLanguage.getDefaultLanguage());
			if(!language[0].equals(BxLanguage.getDefaultLanguage())){
				Log.v("BxActivity", "Setting default language again...");
				// Passes the stored value back in, so the saved language is applied again over the
				// new system locale.
				BxLanguage.setDefaultLanguage(BxLanguage.getDefaultLanguage());
			}
		}else{
			Log.v("BxActivity", "onConfigurationChanged - locale: NULL"); 
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}
	
	public static boolean isAppRunning(){
		return _isAppRunning;
	}
	
	/**
	 * Static, so isAppRunning can be read without an activity instance.
	 */
	private static boolean _isAppRunning = false;
}
