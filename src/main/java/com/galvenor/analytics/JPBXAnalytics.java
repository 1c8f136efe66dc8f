/*
 * Lazily created singleton that buffers gameplay and ad events as a compact text log and uploads
 * it through DataSenderService. Init loads persisted state from SharedPreferences, bumps the
 * session counter and, when no user ID is stored, fetches the advertising ID in the background.
 * Event methods append to an in-memory buffer; OnPause moves that buffer into the pending log,
 * persists it and, if sending is enabled, starts an upload with header fields prepended. dataSent,
 * called from the service thread, clears or keeps the pending log according to the result, so
 * unsent logs survive restarts and join the next pause's upload.
 */
package com.galvenor.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JPBXAnalytics
{

	public static String TAG = "BxAnalytics";

	private JPBXAnalytics()
	{

	}

	public void setSendMethod(String sendMethod)
	{
		this.sendMethod = sendMethod;
	}

	public void setSecuredURL(boolean securedURL)
	{
		this.securedURL = securedURL;
	}

	/**
	 * Dropping INSTANCE makes the next getInstance build a fresh object, which needs Init again.
	 */
	public void OnDestroy()
	{
		_activity = null;
		INSTANCE = null;
	}

	public void setServerUrl(String url)
	{
		serverUrl = url;
	}

	public static JPBXAnalytics createAnalyticsInstance(Activity activity)
	{
		JPBXAnalytics analytics = JPBXAnalytics.getInstance();
		analytics.Init(activity);
		return analytics;
	}

	public static JPBXAnalytics getInstance()
	{
		if(INSTANCE == null)
		{
			INSTANCE = new JPBXAnalytics();
		}
		return INSTANCE;
	}

	public void Init(Activity activity)
	{
		// Any second call returns here, even when passed a different activity.
		if(hasInitialized) // avoid initialization twice
			return;
		
		final SharedPreferences settings = activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		_settings = settings;

		this._sb = new StringBuilder();

		Calendar c = Calendar.getInstance();

		_continueSession = false;
		// Start time is the origin for the seconds offset appended to each event.
		_lastTime = c.getTime();
		_startTime = c.getTime();


			_sessionNumber = settings.getInt("SessionNumber", 0);
			_experiment_id = settings.getString("ExperimentId", "default");
			_idUser = settings.getString("IdUser", "UNKNOWN");
			_postedLastSession = settings.getBoolean("PostedLastSession", true);
			_lastsSessionLog = settings.getString("LastsSessionLog", null);
			_gpsSpender = settings.getInt("GPSSpender", -1);
			_sendLog = settings.getBoolean("SendLog", false);
			_country = settings.getString("Country", "XX");

			// The stored counter defaults to 0, so the first launch becomes session 1.
			_sessionNumber++;
			SaveSetting("SessionNumber", _sessionNumber);

		_activity = activity;

		// "UNKNOWN" is the default when no IdUser is stored. A failed lookup passes null to
		// SetIdUser, and storing a null string removes the key, so the next Init tries again.
		if(_idUser.equals("UNKNOWN"))
		{

				AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void... params)
					{
						AdvertisingIdClient.Info adInfo = null;
						try
						{
							adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_activity.getApplicationContext());
						}
						catch (GooglePlayServicesNotAvailableException e)
						{
							e.printStackTrace();
						}
						catch (GooglePlayServicesRepairableException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						String id = null;
						if(adInfo != null)
							id = adInfo.getId();
						return id;
					}

					@Override
					protected void onPostExecute(String id)
					{
						SetIdUser(id);
					}
				};

				task.execute();
		}
		hasInitialized = true;
	}

	public void SetSendLog(boolean value)
	{
		// Preferences are written only on change; like every setter here, it relies on Init having
		// set _settings.
		if(value != _sendLog)
		{
			SaveSetting("SendLog", value);
			_sendLog = value;
		}
	}

	public void SetCountry(String value)
	{
		if(!value.equals(_country))
		{
			_country = value;
			SaveSetting("Country", value);
		}
	}

	public void SetGPSSpender(int value)
	{
		if(value != _gpsSpender)
		{
			_gpsSpender = value;
			SaveSetting("GPSSpender", value);
		}
	}

	/**
	 * Flushes when the previous session was not posted, or when a pending log exists and the last
	 * flush was not restricted to the last session.
	 */
	private void CheckIfPostedLastSession()
	{
		if(!_postedLastSession || (!_flushOnlyLastSession && _lastsSessionLog != null))
		{
			Flush(true);
		}
	}

	private void SaveSetting(String key, boolean value)
	{
		// apply updates the in-memory preferences at once and writes to disk asynchronously.
		_settings.edit().putBoolean(key, value).apply();
	}

	private void SaveSetting(String key, int value)
	{
		_settings.edit().putInt(key, value).apply();
	}

	private void SaveSetting(String key, String value)
	{
		_settings.edit().putString(key, value).apply();
	}

	public void SetIdUser(String idUser)
	{
		_idUser = idUser;
		SaveSetting("IdUser", idUser);
	}

	public void SetExperimentId(String id)
	{
		_experiment_id = id;
		SaveSetting("ExperimentId", id);
	}

	/**
	 * Synchronized with dataSent, since both replace the pending log from different threads.
	 */
	public synchronized void OnPause()
	{
		report("OnPause");
		_goOnPause = true;
		_postedLastSession = false;
		if(_lastsSessionLog == null)
		{
			// E.g. pending "A*3#" from a failed upload plus buffer "B*9#" gives "A*3#B*9#".
			_lastsSessionLog = _sb.toString();
		}
		else
		{
			_lastsSessionLog += _sb.toString();
		}
		// A new buffer keeps the moved events from being sent twice.
		_sb = new StringBuilder();
		SharedPreferences.Editor e = _settings.edit();
		e.putBoolean("PostedLastSession", false);
		e.putString("LastsSessionLog", _lastsSessionLog);
		e.apply();
		Flush(false);
	}

	public void OnResume()
	{
		// The first call only sets the flag, so the resume that follows onCreate is not logged;
		// later resumes after a pause mark the session as continued.
		if(!_hasInit)
		{
			_hasInit=true;
		}
		else
		{
			if(_goOnPause)
			{
				_goOnPause = false;
				_continueSession = true;
				_postedLastSession = true;
			}
			report("OnResume", String.valueOf(_sessionNumber));
		}

	}

	public void LevelStart(String level)
	{
		report("LevelStart", level);
	}

	public void LevelDie(String level)
	{
		report("LevelDie", level);
	}

	public void LevelRevive(String level, String reviveType)
	{
		report("LevelRevive", level, reviveType);
	}

	public void RequestingRewarded(String placement)
	{
		report("RequestingRewarded", placement);
	}

	public void RequestingInterstitial(String placement)
	{
		report("RequestingInterstitial", placement);
	}


	public void ShowAdRewarded(String idNetwork, String placement)
	{
		report("ShowAdRewarded", idNetwork, placement);
	}

	public void ShowAdInterstitial(String idNetwork, String placement)
	{
		report("ShowAdInterstitial", idNetwork, placement);
	}

	public void CloseAd()
	{
		report("CloseAd");
	}

	public void LevelComplete(String level)
	{
		report("LevelComplete", level);
	}

	public void ButtonPress(String button)
	{
		report("ButtonPress", button);
	}

	public void BackButtonPress()
	{
		report("BackButtonPress");
	}

	public void EnterScreen(String screenName)
	{
		report("EnterScreen", screenName);
	}

	public void ItemBuy(String item, int numItems, String moneyUsed)
	{
		report("ItemBuy", item, String.valueOf(numItems), moneyUsed);
	}

	public void ItemWin(String item, int numItems)
	{
		report("ItemWin", item, String.valueOf(numItems));
	}

	public void ItemSpend(String item, int numItems)
	{
		report("ItemSpend", item, String.valueOf(numItems));
	}

	public void ItemEquip(String item)
	{
		report("ItemEquip", item);
	}

	public void InAppItemBuy(String item, int numItems, String moneyUsed)
	{
		report("InAppItemBuy", item, String.valueOf(numItems), moneyUsed);
	}

	// Appends the values, each followed by "*", then the seconds since start and "#"
	private void report(String... params)
	{
		// E.g. report("LevelStart", "3") 42 seconds after Init appends "LevelStart*3*42#".
		for(String val : params)
		{
			_sb.append(val);
			_sb.append("*");
		}
		_sb.append(GetTimeDifference());
		_sb.append("#");
	}

	public void InAppItemTryBuy(String item, int numItems, String moneyUsed)
	{
		report("InAppItemTryBuy", item, String.valueOf(numItems), moneyUsed);
	}
	private int GetTimeDifference()
	{
		Calendar c = Calendar.getInstance();
		// E.g. 125000 ms after Init gives 125.
		long diff = c.getTime().getTime() - _startTime.getTime();
		_lastTime = c.getTime();
		return (int)diff / 1000;
	}
	public void StartSession(String userId)
	{
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// GMT keeps the timestamp independent of the device time zone.
		sdfDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date now = new Date();
		String strDate = sdfDate.format(now);

		report("StartSession", String.valueOf(_sessionNumber), strDate);
	}
	public void EndSession()
	{
	}

	private void Flush(boolean flushOnlyLastSession)
	{
		_flushOnlyLastSession = flushOnlyLastSession;
		// With sending off, the pending log just stays stored for a later flush.
		if(_sendLog) ConnectToAdsServer();
	}

	private void ConnectToAdsServer()
	{
		DataSenderIntent dataSenderIntent = new DataSenderIntent(_activity, "DataSender", PREFERENCE, serverUrl, sendMethod, securedURL, 10000, 15000);
		String rawLine = "";
		try
		{
			PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			int verCode = pInfo.versionCode;
			// The body is the pending log, not the live buffer; OnPause moves the buffer there
			// before flushing.
			rawLine = _lastsSessionLog;
			StringBuilder aux = new StringBuilder();
			// Each insert goes to position 0, so the fields end in reverse order:
			// "UserId=u&Package=p&BxVersion=2&...&GPSSpender=-1&SessionLog=" then the raw log.
			aux.insert(0, "SessionLog=");
			aux.insert(0, "GPSSpender=" + _gpsSpender + "&");
			aux.insert(0, "Language=" + Locale.getDefault().getDisplayLanguage() + "&");
			aux.insert(0, "Country=" + _country + "&");
			aux.insert(0, "AppVersion=" + verCode + "&");
			aux.insert(0, "ExperimentId=" + _experiment_id + "&");
			aux.insert(0, "ContinueSession=" + _continueSession + "&");
			aux.insert(0, "BxVersion=2&");
			aux.insert(0, "Package=" + _activity.getPackageName() + "&");
			aux.insert(0, "UserId=" + _idUser + "&");
			aux.insert( aux.toString().length(),rawLine);
			dataSenderIntent.setDataToSend(aux.toString());		
			// The result returns later through dataSent on the service's worker thread.
			_activity.startService(dataSenderIntent);
		}

		catch (Exception e)
		{
			// Any failure while building the request keeps the pending log stored and marked
			// unposted.
			_postedLastSession = false;
			SharedPreferences.Editor e2 = _settings.edit();
			e2.putBoolean("PostedLastSession", false);
			e2.putString("LastsSessionLog", rawLine);
			e2.apply();
		}
	}

	/**
	 * Called from DataSenderService's worker thread. On success the stored log is cleared; on
	 * failure the raw log after "SessionLog=" becomes the pending log, so the next upload adds the
	 * header fields once.
	 */
	public synchronized void dataSent(boolean sended, String rawBxData)
	{
		SharedPreferences.Editor e = _settings.edit();
		e.putBoolean("PostedLastSession", sended);
		if(sended)
		{
			// Also clears the in-memory pending log when it is assigned at the end.
			rawBxData = null;
			e.putString("LastsSessionLog", null);
			_postedLastSession = true;
		}
		else
		{
			// Strips the header at the first "SessionLog=", e.g. "UserId=u&...&SessionLog=A*3#"
			// leaves "A*3#".
			rawBxData = rawBxData.substring(rawBxData.indexOf("SessionLog=") + "SessionLog=".length());
			e.putString("LastsSessionLog", rawBxData);
			_postedLastSession = false;
		}
		e.apply();
		_lastsSessionLog = rawBxData;
	}

	private Activity _activity;
	private String _idUser;
	private String _experiment_id;
	/**
	 * Log awaiting acknowledgement, persisted as "LastsSessionLog"; null when nothing is pending.
	 */
	private String _lastsSessionLog;
	private boolean _continueSession;
	private boolean _postedLastSession;
	private Date _lastTime;
	private Date _startTime;
	/**
	 * Events since the last pause, not yet in the pending log.
	 */
	private StringBuilder _sb;
	private int _sessionNumber;
	private SharedPreferences _settings;
	/**
	 * Host and path only; the service adds the scheme from securedURL.
	 */
	private String serverUrl = "203.0.113.10/web_services/LogSession.aspx";
	private String PREFERENCE = "BXAnalyticss";
	/**
	 * Tracks the first OnResume, separately from the Init guard.
	 */
	private boolean _hasInit = false;
	private boolean _sendLog = false;
	private String _country = "XX";
	private boolean _goOnPause = false;
	private boolean _flushOnlyLastSession = false;
	private int _gpsSpender = -1;
	private static JPBXAnalytics INSTANCE = null;
	private boolean hasInitialized = false;
	private String sendMethod = "POST";
	private boolean securedURL = false;

}
