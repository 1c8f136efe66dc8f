/*
 * Tests the consent flow. ConsentSDK.initialize either calls the continue callback at once or
 * opens GDPRActivity for a result, depending on the stored answers, the flags and the consent
 * SDK's answer. The screen shows a bundled page, swaps in the server's page once it answers, and
 * records Accept. ConsentSDK is a singleton, so freshConsent clears its static "instance" field by
 * reflection before each test. Stored answers live in the "ConsentSDK" preferences, and the
 * callback only increments continued, so its count shows how often the game was released.
 */
package com.galvenor.consentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.galvenor.AsyncTasks;
import com.galvenor.R;
import com.google.ads.consent.ConsentStatus;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest
{
	/**
	 * This page stays on screen until the server check succeeds.
	 */
	private static final String BUNDLED = "file:///android_asset/dialog/index.html";
	private static final String PUBLISHER = "pub-0000000000000000";
	/**
	 * Never loaded; the tests only check that it reaches the screen's extras and the privacy
	 * intent.
	 */
	private static final String PRIVACY = "http://127.0.0.1/privacy";
	private static LocalServer server;
	private static String web, nowhere;

	private Activity game;
	private SharedPreferences stored;
	private int continued;
	private final List<String> heard = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		LocalServer stopped = LocalServer.start(0);
		nowhere = "http://" + stopped.address();
		stopped.stop();
		server = LocalServer.start(0);
		web = "http://" + server.address();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Before
	public void freshConsent()
	{
		// Clearing the field makes getInstance build a new object, so nothing carries over from an
		// earlier test.
		ReflectionHelpers.setStaticField(ConsentSDK.class, "instance", null);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		stored = game.getSharedPreferences("ConsentSDK", Context.MODE_PRIVATE);
	}

	private void initialize(boolean hasBeenAccepted, boolean useGoogleSDK, String publisher, String webUrl)
	{
		ConsentSDK.getInstance().initialize(game, hasBeenAccepted, useGoogleSDK, 60000, publisher, PRIVACY, "BR", webUrl, () -> continued++);
	}

	// The consent screen that the game asked for, as Android opens it.
	private ActivityController<GDPRActivity> openScreen(String webUrl)
	{
		// Both flags are false and nothing is stored, so the screen is asked for straight away.
		initialize(false, false, PUBLISHER, webUrl);
		Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
		// Robolectric only records the intent, so the screen is built from it to receive the same
		// extras.
		return Robolectric.buildActivity(GDPRActivity.class, screen).setup();
	}

	private static String page(GDPRActivity screen)
	{
		return shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void acceptedBeforeContinuesAtOnce()
	{
		// There are two ways to skip the screen: "consentAccepted" already stored, or
		// hasBeenAccepted passed as true with nothing stored. Each calls the callback once, giving
		// counts 1 and then 2.
		stored.edit().putBoolean("consentAccepted", true).commit();
		initialize(false, true, PUBLISHER, web);
		assertEquals(1, continued);

		// Reset between the two halves, since otherwise getInstance would reuse the first object.
		ReflectionHelpers.setStaticField(ConsentSDK.class, "instance", null);
		stored.edit().clear().commit();
		initialize(true, true, PUBLISHER, web);
		assertEquals(2, continued);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void withoutTheSdkAndNothingStoredTheScreenOpens()
	{
		initialize(false, false, PUBLISHER, web);

		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1234, screen.requestCode);
		assertEquals(GDPRActivity.class.getName(), screen.intent.getComponent().getClassName());
		assertEquals(web, screen.intent.getStringExtra("GDPR_web_url"));
		assertEquals(PRIVACY, screen.intent.getStringExtra("GDPR_Privacy_URL"));
		assertEquals("BR", screen.intent.getStringExtra("GDPR_game_short_name"));
		// The read defaults to false, so a missing extra fails the check.
		assertTrue(screen.intent.getBooleanExtra("GDPR_blockerVariable", false));
		assertEquals(0, continued);
	}

	@Test
	public void anUnknownAnswerInTheEeaIsSavedAsKnownAndOpensTheScreen() throws Exception
	{
		initialize(false, true, PUBLISHER, web);
		// The ConsentInformation used here answers UNKNOWN and reports the EEA or unknown, which
		// is the unknown-in-EEA case; runPending lets the request finish.
		AsyncTasks.runPending();

		assertTrue(stored.getBoolean("currentStateKnow", false));
		assertTrue(stored.getBoolean("shouldConsent", false));
		assertEquals(GDPRActivity.class.getName(), shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(0, continued);
	}

	@Test
	public void anAnswerThatNeedsNoConsentContinues()
	{
		initialize(false, false, PUBLISHER, web);
		// Called directly, as the consent listener would be; should_consent false releases the
		// game without the screen.
		ConsentSDK.getInstance().onConsentResult(false, false, false);
		assertEquals(1, continued);
	}

	@Test
	public void aMissingPublisherIdFailsTheRequestAndTheStoredStateDecides() throws Exception
	{
		// The stored state says the answer is known and consent is not needed. The null publisher
		// id makes the request fail, since that ConsentInformation fails on a null or empty id.
		// The stored state then decides, and the game continues.
		stored.edit().putBoolean("currentStateKnow", true).putBoolean("shouldConsent", false).commit();
		initialize(false, true, null, web);
		AsyncTasks.runPending();

		assertEquals(1, continued);
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void onlyTheFirstOfTheTimeOutAndTheAnswerIsHeard() throws Exception
	{
		// Records each call as text, so the order and number of calls can be compared as a list.
		iConsentResult listener = new iConsentResult()
		{
			@Override
			public void onConsentResult(boolean should_consent, boolean result, boolean under_age)
			{
				heard.add("result " + should_consent + " " + result + " " + under_age);
			}

			@Override
			public void onConsentRequestFailed()
			{
				heard.add("failed");
			}
		};
		// In the first case the answer wins. UNKNOWN in the EEA arrives as should_consent true,
		// and under_age false matches isTaggedForUnderAgeOfConsent. Idling past the 1000 given
		// first must then add no "failed".
		new CheckConsentWithTimeOut(1000, new ConsentSDKAdmob(game, listener, PUBLISHER, null)).execute();
		AsyncTasks.runPending();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("result true false false"), heard);

		heard.clear();
		CheckConsentWithTimeOut late = new CheckConsentWithTimeOut(1000, new ConsentSDKAdmob(game, listener, PUBLISHER, null));
		// This executor drops the work, so no answer comes. Idling 2 seconds passes the 1000 limit
		// and "failed" is heard, and the answer delivered by hand afterwards is ignored.
		late.executeOnExecutor(work -> { });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		late.onConsentInfoUpdated(ConsentStatus.PERSONALIZED);
		assertEquals(List.of("failed"), heard);
	}

	@Test
	@Config(qualifiers = "es")
	public void theScreenShowsTheBundledPageThenTheRemoteOneOnceTheServerAnswers() throws Exception
	{
		// The held executor keeps the server check from finishing while the first page is read.
		CountDownLatch hold = AsyncTasks.hold();
		GDPRActivity screen = openScreen(web).get();
		assertEquals(BUNDLED, page(screen));

		hold.countDown();
		AsyncTasks.runPending();
		// With device language es and short name "BR", the remote page path is /BR/es/dialog.
		assertEquals(web + "/BR/es/dialog", page(screen));
	}

	@Test
	@Config(qualifiers = "ja")
	public void anUnsupportedDeviceLanguageGivesEnglish() throws Exception
	{
		GDPRActivity screen = openScreen(web).get();
		AsyncTasks.runPending();
		// ja is not supported, so the path falls back to en.
		assertEquals(web + "/BR/en/dialog", page(screen));
	}

	@Test
	public void withTheServerDownTheBundledPageStays() throws Exception
	{
		GDPRActivity screen = openScreen(nowhere).get();
		// The check cannot reach the dead address, so the bundled page is never replaced.
		AsyncTasks.runPending();
		assertEquals(BUNDLED, page(screen));
	}

	@Test
	public void acceptStoresConsentContinuesAndClosesForGood()
	{
		// With the dead address the bundled page stays; Accept does not need the server.
		ActivityController<GDPRActivity> screen = openScreen(nowhere);
		screen.get().findViewById(R.id.tv_yes).performClick();

		assertTrue(stored.getBoolean("consentAccepted", false));
		assertEquals(1, continued);
		assertTrue(screen.get().isFinishing());
		// Destroying the screen after Accept must not ask for it again, unlike the close without
		// Accept below.
		screen.pause().stop().destroy();
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void closingWithoutAcceptReopensTheScreen()
	{
		// Destroyed without Accept, so a new screen is requested and the callback is not called.
		openScreen(nowhere).pause().stop().destroy();
		assertEquals(GDPRActivity.class.getName(), shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(0, continued);
	}

	@Test
	public void thePrivacyTextOpensThePrivacyUrlAndBackIsBlocked()
	{
		GDPRActivity screen = openScreen(nowhere).get();
		screen.findViewById(R.id.tv_privacy).performClick();
		Intent privacy = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals(PRIVACY, privacy.getDataString());

		// Back must not close the screen, so it cannot be dismissed without an answer.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void offlineWhenNeitherWifiNorMobileIsConnected()
	{
		ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
		// Both types are marked disconnected while their available flag stays true, so the result
		// rests on the connection state alone.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(NetworkUtils.isInternetOn(game));
	}
}
