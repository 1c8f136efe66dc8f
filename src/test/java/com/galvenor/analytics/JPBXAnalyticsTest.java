/*
 * Checks JPBXAnalytics against a live LocalServer and against an address where nothing listens.
 * The tests look at the event log kept in "BXAnalyticss", the upload intents a pause starts, and
 * what DataSenderService writes back after the server's answer. Robolectric never runs uploads on
 * its own: startedUpload fetches the service intent and upload() handles it synchronously, so each
 * test decides when delivery happens. init ends the shared instance, creates one for a fresh
 * activity and points it at the live server.
 */
package com.galvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvenor.AsyncTasks;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class JPBXAnalyticsTest
{
	private static final String LOG_PATH = "/web_services/LogSession.aspx";
	private static LocalServer server;
	private static String nowhere;

	private Activity activity;
	private JPBXAnalytics analytics;
	private SharedPreferences settings;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Starting and then stopping a server leaves an address with nothing listening, which
		// gives the unreachable case without mocks.
		LocalServer stopped = LocalServer.start(0);
		nowhere = stopped.address();
		stopped.stop();
		server = LocalServer.start(0);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Before
	public void init()
	{
		JPBXAnalytics.getInstance().OnDestroy();
		// One server serves the whole class, so logs received in earlier tests are dropped here.
		server.sessionLogs().clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Creating the instance also counts a new session, as the settings test checks through
		// SessionNumber.
		analytics = JPBXAnalytics.createAnalyticsInstance(activity);
		analytics.setServerUrl(server.address() + LOG_PATH);
		settings = activity.getSharedPreferences("BXAnalyticss", Context.MODE_PRIVATE);
	}

	private Intent startedUpload()
	{
		return shadowOf(activity.getApplication()).getNextStartedService();
	}

	private void upload(Intent intent)
	{
		Robolectric.buildIntentService(DataSenderService.class, intent).create().handleIntent();
	}

	private String kept()
	{
		return settings.getString("LastsSessionLog", null);
	}

	@Test
	public void eventsReachTheKeptLogInOrder()
	{
		analytics.LevelStart("3");
		analytics.ItemBuy("gem", 2, "coins");
		analytics.ItemSpend("gem", 1);
		analytics.InAppItemTryBuy("pack", 1, "1.99");
		analytics.OnPause();

		// Events are kept in call order as name*fields*time#. For example, ItemBuy("gem", 2,
		// "coins") becomes ItemBuy*gem*2*coins*<digits>#. The log is read after OnPause, which
		// adds its own event.
		assertTrue(kept(), kept().matches("LevelStart\\*3\\*\\d+#ItemBuy\\*gem\\*2\\*coins\\*\\d+#ItemSpend\\*gem\\*1\\*\\d+#"
				+ "InAppItemTryBuy\\*pack\\*1\\*1.99\\*\\d+#OnPause\\*\\d+#"));
	}

	@Test
	public void aDeliveredUploadClearsThePendingLog()
	{
		// Without SetSendLog(true), a pause starts no upload and startedUpload would return null.
		analytics.SetSendLog(true);
		analytics.LevelStart("1");
		analytics.OnPause();
		upload(startedUpload());

		// A delivered upload removes LastsSessionLog and sets PostedLastSession; the server's
		// entry begins with the first event.
		assertNull(kept());
		assertTrue(settings.getBoolean("PostedLastSession", false));
		assertEquals(1, server.sessionLogs().size());
		assertTrue(server.sessionLogs().get(0).startsWith("LevelStart*1*"));
	}

	@Test
	public void aRefusedOrUnreachableUploadKeepsTheLogWithoutTheHeader()
	{
		// Built by hand so the payload is fixed. "BXAnalyticss" names the preferences file the
		// service writes back to, as kept() shows.
		DataSenderIntent refused = new DataSenderIntent(activity, "DataSender", "BXAnalyticss", server.address() + LOG_PATH, "POST", false, 10000, 15000);
		// On a refused upload only the SessionLog value is kept:
		// "Package=com.galvenor&SessionLog=LevelStart*1*0#" leaves "LevelStart*1*0#".
		refused.setDataToSend("Package=com.galvenor&SessionLog=LevelStart*1*0#");
		upload(refused);
		assertEquals("LevelStart*1*0#", kept());
		// The read defaults to true, so this check passes only if the service wrote false.
		assertFalse(settings.getBoolean("PostedLastSession", true));

		// A failed connection behaves the same way, and this payload's log replaces the value kept
		// before.
		DataSenderIntent unreachable = new DataSenderIntent(activity, "DataSender", "BXAnalyticss", nowhere + LOG_PATH, "POST", false, 10000, 15000);
		unreachable.setDataToSend("UserId=u1&SessionLog=LevelStart*2*0#");
		upload(unreachable);
		assertEquals("LevelStart*2*0#", kept());
		assertTrue(server.sessionLogs().isEmpty());
	}

	@Test
	public void aPauseAfterAFailedSendAppendsAndTheNextUploadCarriesBoth()
	{
		analytics.SetSendLog(true);
		// Pointing at the dead address makes the first upload fail, so its log stays kept.
		analytics.setServerUrl(nowhere + LOG_PATH);
		analytics.LevelStart("1");
		analytics.OnPause();
		upload(startedUpload());
		String failedLog = kept();
		assertTrue(failedLog, failedLog.matches("LevelStart\\*1\\*\\d+#OnPause\\*\\d+#"));

		analytics.setServerUrl(server.address() + LOG_PATH);
		analytics.LevelStart("2");
		analytics.OnPause();
		// After a failed send, a pause appends to the kept log instead of replacing it. If
		// failedLog is "LevelStart*1*t#OnPause*t#", the new text starts right after it with
		// LevelStart*2*.
		assertTrue(kept().startsWith(failedLog));
		assertTrue(kept().substring(failedLog.length()).startsWith("LevelStart*2*"));
		upload(startedUpload());

		assertNull(kept());
		assertTrue(server.sessionLogs().get(0).matches("LevelStart\\*1\\*\\d+#OnPause\\*\\d+#LevelStart\\*2\\*\\d+#OnPause\\*\\d+#"));
	}

	@Test
	public void settingsAreKeptAcrossRunsAndReachTheUploadHeader()
	{
		// The count is read now, so the check after recreation does not depend on how many
		// sessions were counted before.
		int session = settings.getInt("SessionNumber", 0);
		analytics.SetSendLog(true);
		analytics.SetCountry("ES");
		analytics.SetGPSSpender(2);
		analytics.SetExperimentId("B");

		// OnDestroy followed by createAnalyticsInstance imitates a new run: the settings must come
		// back from preferences, and the session number rises by one.
		analytics.OnDestroy();
		analytics = JPBXAnalytics.createAnalyticsInstance(activity);
		assertEquals(session + 1, settings.getInt("SessionNumber", 0));
		analytics.OnPause();
		String payload = startedUpload().getStringExtra(DataSenderIntent.getDataKey());
		// The surrounding '&' characters make each check exact; for example, GPSSpender=20 would
		// not match "&GPSSpender=2&".
		assertTrue(payload, payload.contains("&ExperimentId=B&") && payload.contains("&Country=ES&") && payload.contains("&GPSSpender=2&"));

		analytics.SetSendLog(false);
		analytics.OnPause();
		// SetSendLog(false) takes effect at once, so this pause starts no upload.
		assertNull(startedUpload());
	}

	@Test
	public void aFailedAdvertisingIdLookUpStoresNoIdAndAStoredIdIsKept() throws Exception
	{
		// Lets the advertising-id lookup started at creation fail, after which no IdUser is
		// stored.
		AsyncTasks.runPending();
		assertFalse(settings.contains("IdUser"));

		analytics.OnDestroy();
		// An IdUser stored before creation is kept and sent first in the header, as UserId=u42.
		settings.edit().putString("IdUser", "u42").commit();
		analytics = JPBXAnalytics.createAnalyticsInstance(activity);
		AsyncTasks.runPending();
		analytics.SetSendLog(true);
		analytics.OnPause();
		assertTrue(startedUpload().getStringExtra(DataSenderIntent.getDataKey()).startsWith("UserId=u42&"));
	}
}
