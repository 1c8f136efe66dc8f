/*
 * OnCreate must run before any getter, because _properties stays null until then and every read
 * goes through it. The analytics object is kept in a field, but no other method here uses it
 * except the availability check. OnPause and OnResume have empty bodies. OnDestroy clears only the
 * activity and the player, so the analytics reference and the preferences outlive it.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galvenor.analytics.JPBXAnalytics;
import com.unity3d.player.UnityPlayer;

/**
 * Holds what the game activity hands over and the ads properties kept in the "BxAds"
 * preferences. No ad network is linked, so the lifecycle calls have nothing to forward to.
 */
public class BxAds
{
	private static Activity _activity;
	private static UnityPlayer _unityPlayer;
	private static JPBXAnalytics _bxAnalytics;
	private static SharedPreferences _properties;

	public static void OnCreate(Activity activity, UnityPlayer unityPlayer, JPBXAnalytics bxAnalytics)
	{
		_activity = activity;
		_unityPlayer = unityPlayer;
		_bxAnalytics = bxAnalytics;
		// MODE_PRIVATE keeps the file to this app; keys such as send_log, country and
		// experiment_id are written into it elsewhere, as the tests do.
		_properties = activity.getSharedPreferences("BxAds", Context.MODE_PRIVATE);
	}

	public static int GetIntProperty(String key, int defaultValue)
	{
		// As with any SharedPreferences read, this throws ClassCastException if the key holds a
		// value that is not an int.
		return _properties.getInt(key, defaultValue);
	}

	public static String GetStringProperty(String key, String defaultValue)
	{
		return _properties.getString(key, defaultValue);
	}

	public static String GetCountry(String defaultValue)
	{
		// Gives defaultValue when no "country" string is stored.
		return GetStringProperty("country", defaultValue);
	}

	// Kept after OnDestroy: BxActivity asks right after it, to record the session end.
	public static boolean isBxAnalyticsAvailable()
	{
		return _bxAnalytics != null;
	}

	public static void OnPause()
	{
	}

	public static void OnResume()
	{
	}

	public static void OnDestroy()
	{
		_activity = null;
		_unityPlayer = null;
	}
}
