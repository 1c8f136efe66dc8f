/*
 * Initialize must come first: it stores the activity, which both preferences() and apply()
 * dereference, and then applies the stored language or the device's. setDefaultLanguage saves the
 * code and applies it at once, so the stored value, the process-wide default locale and the
 * activity's resources change together.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The game's language: stored in the "BxLanguage" preferences (the device's language until one is
 * stored) and applied to the app's locale and the activity's resources.
 */
public class BxLanguage
{
	private static Activity _activity;

	public static void Initialize(Activity activity)
	{
		_activity = activity;
		apply(getDefaultLanguage());
	}

	// A language code such as "es".
	public static String getDefaultLanguage()
	{
		return preferences().getString("language", Locale.getDefault().getLanguage());
	}

	public static void setDefaultLanguage(String language)
	{
		// apply() writes to disk in the background, but later reads in this process already see
		// the new value.
		preferences().edit().putString("language", language).apply();
		apply(language);
	}

	private static SharedPreferences preferences()
	{
		return _activity.getSharedPreferences("BxLanguage", Context.MODE_PRIVATE);
	}

	private static void apply(String language)
	{
		// Only a language is given, so for example "es" yields a locale with no country part.
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources resources = _activity.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
