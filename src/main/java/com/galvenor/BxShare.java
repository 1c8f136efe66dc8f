/*
 * Initialize must run before Share, since Share starts the chooser from the stored activity. The
 * subject goes both into the send intent and into the chooser's title.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a text through the system share sheet.
 */
public class BxShare
{
	private static Activity _activity;

	public static void Initialize(Activity activity)
	{
		_activity = activity;
	}

	public static void Share(String subject, String message)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		_activity.startActivity(Intent.createChooser(intent, subject));
	}
}
