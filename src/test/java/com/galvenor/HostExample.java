/*
 * A runnable walk-through rather than a check: it asserts nothing and prints each step. It drives
 * BxActivity, the consent screen, analytics, sharing and language as the game's scripts would,
 * against a local server. Order matters. send_log is stored before launch so that the final pause
 * starts an upload. AsyncTasks.runPending follows each step that starts background work, so the
 * results reach the main thread before the next step reads them.
 */
package com.galvenor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvenor.analytics.DataSenderService;
import com.galvenor.analytics.JPBXAnalytics;
import com.galvenor.consentsdk.ConsentSDK;
import com.galvenor.consentsdk.GDPRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import LanveRo.LanveRo_2;
import server.LocalServer;

/**
 * The start: Robolectric plays Android and launches BxActivity; this plays the game's scripts.
 * Run with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void start() throws Exception
	{
		// 1. The maker's servers, and what an earlier session stored.
		LocalServer server = LocalServer.start(0);
		String web = "http://" + server.address();
		JPBXAnalytics.getInstance().setServerUrl(server.address() + "/web_services/LogSession.aspx");
		Context app = RuntimeEnvironment.getApplication();
		// The value is stored before launch so the analytics created at start see send_log = 1,
		// and the pause in step 4 starts an upload.
		app.getSharedPreferences("BxAds", Context.MODE_PRIVATE).edit().putInt("send_log", 1).commit();
		System.out.println("1. server stand-in at " + web + ", send_log = 1 stored");

		// 2. Android launches the game activity.
		ActivityController<BxActivity> controller = Robolectric.buildActivity(BxActivity.class).create().start().resume();
		// Built with create, start and resume instead of setup(), so postCreate and visible are
		// not run.
		BxActivity activity = controller.get();
		System.out.println("2. BxActivity started: running " + BxActivity.isAppRunning()
				+ ", content " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());

		// 3. The game's scripts: consent first.
		ConsentSDK.getInstance().initialize(activity, false, true, 3000, "pub-0000000000000000",
				web + "/privacy", "BR", web, () -> System.out.println("3. consent: continue with the game"));
		// Lets the consent request finish; with nothing stored, the answer asks for GDPRActivity
		// for a result. "BR", passed above, is the game short name and becomes part of the page
		// path, as in /BR/en/dialog.
		AsyncTasks.runPending();
		ShadowActivity shadowActivity = shadowOf(activity);
		Intent consent = shadowActivity.getNextStartedActivityForResult().intent;
		System.out.println("3. consent screen asked for: " + consent.getComponent().getClassName());
		// Robolectric does not open the screen itself, so it is built from the recorded intent to
		// receive the same extras.
		GDPRActivity gdpr = Robolectric.buildActivity(GDPRActivity.class, consent).create().start().resume().get();
		WebView webView = gdpr.findViewById(R.id.web_view);
		// The screen shows the bundled page first and swaps in the server's page once a background
		// check reaches the server; this lets that check finish.
		AsyncTasks.runPending();
		System.out.println("3. consent page loaded after the server check: " + shadowOf(webView).getLastLoadedUrl());
		// Accept stores consent, runs the continue callback and finishes the screen, as
		// ConsentTest checks.
		gdpr.findViewById(R.id.tv_yes).performClick();
		System.out.println("3. Accept tapped: consent accepted " + ConsentSDK.getInstance().isConsentAccepted()
				+ ", screen finishing " + gdpr.isFinishing());

		JPBXAnalytics analytics = JPBXAnalytics.getInstance();
		// Each call appends an event to the session log, which the pause in step 4 uploads.
		analytics.LevelStart("1");
		analytics.LevelComplete("1");
		analytics.ItemBuy("sword", 1, "coins");
		System.out.println("3. events sent: LevelStart, LevelComplete, ItemBuy");

		LanveRo_2 share = new LanveRo_2();
		share.Initialize(activity);
		share.Share("New record", "I scored 1200 points!");
		Intent chooser = shadowActivity.getNextStartedActivity();
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("3. share: " + chooser.getAction() + " of " + sent.getAction() + " " + sent.getType()
				+ " \"" + sent.getStringExtra(Intent.EXTRA_SUBJECT) + "\" \"" + sent.getStringExtra(Intent.EXTRA_TEXT) + "\"");

		BxLanguage.setDefaultLanguage("es");
		System.out.println("3. language: stored " + BxLanguage.getDefaultLanguage() + ", locale " + Locale.getDefault()
				+ ", activity " + activity.getResources().getConfiguration().getLocales().get(0));

		// 4. The game goes to the background; Android runs the upload that the pause started.
		controller.pause();
		// The pause started the upload service, but Robolectric does not run it; this line and the
		// next fetch the intent and handle it synchronously.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(DataSenderService.class, upload).create().handleIntent();
		// A delivered upload also removes LastsSessionLog, so the next line prints true.
		System.out.println("4. server stored: " + server.sessionLogs());
		System.out.println("4. pending log cleared: "
				+ (app.getSharedPreferences("BXAnalyticss", Context.MODE_PRIVATE).getString("LastsSessionLog", null) == null));
		server.stop();
	}
}
