/*
 * Robolectric tests that launch BxActivity and check, through preferences, intents and shadows,
 * what it does on start, pause, resume, destroy, back, share and a language change. JPBXAnalytics
 * is a process-wide singleton, so freshAnalytics ends it before each test, and each launch then
 * starts its own session. The session log is read back from the "BXAnalyticss" file under
 * "LastsSessionLog". Events in it are separated by '#' and their fields by '*'.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galvenor.analytics.DataSenderIntent;
import com.galvenor.analytics.JPBXAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import LanveRo.LanveRo_2;

@RunWith(RobolectricTestRunner.class)
public class BxActivityTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshAnalytics()
	{
		JPBXAnalytics.getInstance().OnDestroy();
	}

	private SharedPreferences prefs(String name)
	{
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private String keptLog()
	{
		// Gives an empty string when nothing is kept, so the startsWith and matches checks fail
		// instead of throwing.
		return prefs("BXAnalyticss").getString("LastsSessionLog", "");
	}

	@Test
	public void startShowsThePlayerFullscreenAndStartsTheSession()
	{
		// A notification is posted before launch; the size check below expects starting the
		// activity to clear it.
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		notifications.notify(1, new Notification.Builder(app, "news").setSmallIcon(android.R.drawable.ic_dialog_info).build());

		ActivityController<BxActivity> controller = Robolectric.buildActivity(BxActivity.class).setup();
		BxActivity activity = controller.get();

		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(BxActivity.isAppRunning());
		assertEquals(0, shadowOf(notifications).size());
		// These are the values expected when "BxAds" holds no country and no experiment id.
		assertEquals("not_setted", prefs("BXAnalyticss").getString("Country", null));
		assertEquals("default", prefs("BXAnalyticss").getString("ExperimentId", null));
		// The log is read only after a pause, which adds an OnPause event and leaves the log in
		// preferences.
		controller.pause();
		assertTrue(keptLog().startsWith("StartSession*1*"));
	}

	@Test
	public void aPauseUploadsTheLogOnlyWhenSendLogIsOne()
	{
		// With no send_log stored, a pause starts no upload service.
		Robolectric.buildActivity(BxActivity.class).setup().pause();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Ends the first launch's analytics, so the second launch counts session 2 and reads the
		// values committed next.
		JPBXAnalytics.getInstance().OnDestroy();
		// commit() writes synchronously, so the values are stored before the activity reads them.
		prefs("BxAds").edit().putInt("send_log", 1).putString("country", "ES").putString("experiment_id", "B").commit();
		Robolectric.buildActivity(BxActivity.class).setup().pause();
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		String payload = upload.getStringExtra(DataSenderIntent.getDataKey());
		// The payload is key=value pairs joined by '&' and ending with SessionLog. Country "ES"
		// and experiment "B", stored in BxAds as country and experiment_id, come out as Country=ES
		// and ExperimentId=B. The first launch's log was never uploaded, so the leading .* allows
		// it. It is followed by this launch's StartSession*2* and the OnPause that started the
		// upload.
		assertTrue(payload, payload.matches("UserId=[^&]*&Package=com.galvenor&BxVersion=2&ContinueSession=false&ExperimentId=B&"
				+ "AppVersion=1&Country=ES&Language=[^&]*&GPSSpender=-1&SessionLog=.*StartSession\\*2\\*[^#]*#OnPause\\*\\d+#"));
	}

	@Test
	public void lifecycle()
	{
		ActivityController<BxActivity> controller = Robolectric.buildActivity(BxActivity.class).setup();
		// A back press is swallowed, so the activity stays open.
		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());

		controller.pause().resume().pause();
		// The start event comes first, then one event per pause and resume in call order, each
		// ending in digits.
		assertTrue(keptLog(), keptLog().matches("StartSession\\*1\\*[^#]*#OnPause\\*\\d+#OnResume\\*1\\*\\d+#OnPause\\*\\d+#"));

		controller.stop().destroy();
		assertFalse(BxActivity.isAppRunning());
	}

	@Test
	public void shareOpensTheShareSheet()
	{
		BxActivity activity = Robolectric.buildActivity(BxActivity.class).setup().get();
		// LanveRo_2 is driven as the game drives it: Initialize with the activity, then Share.
		LanveRo_2 share = new LanveRo_2();
		share.Initialize(activity);
		share.Share("New record", "1200 points");

		// Robolectric records started activities instead of opening them, so the chooser is read
		// back from the shadow.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("New record", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("1200 points", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theStoredLanguageIsAppliedChangedAndKeptOnAConfigurationChange()
	{
		// The language is stored before launch, so starting the activity applies "es" instead of
		// the device language.
		prefs("BxLanguage").edit().putString("language", "es").commit();
		ActivityController<BxActivity> controller = Robolectric.buildActivity(BxActivity.class).setup();
		assertEquals("es", Locale.getDefault().getLanguage());

		BxLanguage.setDefaultLanguage("it");
		assertEquals("it", prefs("BxLanguage").getString("language", null));
		assertEquals("it", Locale.getDefault().getLanguage());
		assertEquals("it", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

		// Imitates the system switching to French: both the configuration and the default locale
		// change.
		Configuration french = new Configuration(controller.get().getResources().getConfiguration());
		french.setLocale(Locale.FRENCH);
		Locale.setDefault(Locale.FRENCH);
		controller.configurationChange(french);
		// The stored "it" wins over the new configuration, so a configuration change re-applies
		// the stored language.
		assertEquals("it", Locale.getDefault().getLanguage());
	}
}
