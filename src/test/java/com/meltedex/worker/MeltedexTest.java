/*
 * Robolectric tests that run the SDK against a fresh stub server on each call of serve. They cover
 * init, scores, network waits, tournament status and the page activity's bridges. Background work
 * is awaited by polling, and page script is imitated by calling the WebView's registered
 * JavaScript objects through reflection. Calling serve a second time points baseUrl at a server
 * that knows no sessions, which is how the unknown-session paths are reached.
 */
package com.meltedex.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltedex.stub.MeltedexServer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MeltedexTest {

	/**
	 * Sixteen bytes, a valid AES key length; the stub server decrypts with it.
	 */
	private static final String KEY = "0123456789abcdef";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MeltedexServer> servers = new CopyOnWriteArrayList<>();
	private final List<Boolean> statuses = new CopyOnWriteArrayList<>();
	private final TouranmentListner listener = statuses::add;

	/**
	 * Stops every server the test started, including any replaced by a later serve.
	 */
	@After
	public void stopServers() {
		servers.forEach(MeltedexServer::stop);
	}

	private MeltedexServer serve(boolean tournament) throws Exception {
		// Port 0 lets the system pick a free port, and repointing baseUrl sends all later SDK
		// requests to this server.
		MeltedexServer server = new MeltedexServer(0, KEY, MeltedexConfig.initVector, tournament);
		servers.add(server);
		MeltedexConfig.baseUrl = server.url();
		return server;
	}

	private Meltedex start(String key) throws Exception {
		Meltedex meltedex = Meltedex.init(app, key, "app-1", "user-1");
		// Returns as soon as init either sets a session or logs an error, so failure cases don't
		// wait out the whole timeout.
		await(() -> meltedex.getSessionId() != null || loggedError());
		return meltedex;
	}

	private static boolean loggedError() {
		return ShadowLog.getLogsForTag(MeltedexConfig.logTag).stream().anyMatch(log -> log.type == Log.ERROR);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks once before sleeping, then up to 200 more times 50 ms apart (about ten seconds),
		// and fails the test if the condition never held.
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 200 && !met; i++) {
			Thread.sleep(50);
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	private Intent nextPage() throws InterruptedException {
		// A one-element array lets the lambda hand back the intent it took.
		Intent[] page = new Intent[1];
		await(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
		return page[0];
	}

	private static void call(WebView webView, String bridge, String name, Object... args) throws Exception {
		Object target = ((ShadowWebView) shadowOf(webView)).getJavascriptInterface(bridge);
		// Invokes every public method with that name, so all overloads would run. setAccessible
		// lets the call through even when the bridge class is not public.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(target, args);
			}
		}
	}

	@Test
	public void initOpensSessionWithCookie() throws Exception {
		serve(false);
		Meltedex meltedex = start(KEY);
		// The stub sends Set-Cookie as "session=<id>", and the SDK is expected to store that
		// header exactly as given.
		assertEquals("session=" + meltedex.getSessionId(), meltedex.getCookie());
		assertTrue(ShadowLog.getLogsForTag(MeltedexConfig.logTag).get(0).msg.contains("successfully initialised"));
	}

	@Test
	public void initWithUnknownKeyLeavesNoSession() throws Exception {
		serve(false);
		// A different key can't decrypt the body, so the stub answers 400 and ApiClient returns
		// null. Init then fails and the session stays null.
		assertNull(start("fedcba9876543210").getSessionId());
	}

	@Test
	public void scoresOpenBestScoreThenNothingThenPopupForUnknownSession() throws Exception {
		MeltedexServer server = serve(false);
		Meltedex meltedex = start(KEY);
		// 500 is the user's first score and 100 is lower, so only the first reply asks for a page;
		// the best-score page is therefore the only page started here.
		meltedex.submitScore(500);
		meltedex.submitScore(100);
		await(() -> server.scores.size() == 2);
		assertEquals(List.of(500L, 100L), server.scores);
		Intent page = nextPage();
		assertEquals(MeltedexActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.url() + "/best_score", page.getStringExtra("url"));

		// The new server knows no session, so the next score is expected to open the popup page
		// and not be recorded.
		MeltedexServer restarted = serve(false);
		meltedex.submitScore(50);
		assertEquals(restarted.url() + "/popup", nextPage().getStringExtra("url"));
		assertTrue(restarted.scores.isEmpty());
	}

	@Test
	public void scoresWaitForTheNetwork() throws Exception {
		MeltedexServer server = serve(false);
		Meltedex meltedex = start(KEY);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, isNetworkAvailable is false; the score of 10 must still reach
		// the server once the network is back.
		shadowOf(manager).setActiveNetworkInfo(null);
		meltedex.submitScore(10);
		Thread.sleep(200);
		assertTrue(server.scores.isEmpty());
		shadowOf(manager).setActiveNetworkInfo(network);
		meltedex.submitScore(20);
		await(() -> server.scores.size() == 2);
	}

	@Test
	public void resumeReportsTournamentAndPageBridgeReachesListener() throws Exception {
		serve(true);
		Meltedex meltedex = start(KEY);
		meltedex.resume(listener);
		await(() -> statuses.equals(List.of(true)));

		meltedex.showPopup();
		MeltedexActivity activity = Robolectric.buildActivity(MeltedexActivity.class, nextPage()).setup().get();
		// Imitates page script calling the bridge registered as "Meltedex", which must reach the
		// same listener as resume.
		call(webView(activity), "Meltedex", "tournamentStatusChanged", false);
		assertEquals(List.of(true, false), statuses);
	}

	@Test
	public void resumeWithoutSessionLeavesListenerAlone() throws Exception {
		serve(true);
		Meltedex meltedex = start(KEY);
		// Points the SDK at a server without the session, so resume is expected to log an error
		// and never call the listener.
		serve(true);
		meltedex.resume(listener);
		await(MeltedexTest::loggedError);
		assertTrue(statuses.isEmpty());
	}

	private ActivityController<MeltedexActivity> openPage() throws Exception {
		serve(false);
		start(KEY).showPopup();
		return Robolectric.buildActivity(MeltedexActivity.class, nextPage()).setup();
	}

	private static WebView webView(MeltedexActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the content view being a ViewGroup whose first child is the WebView.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void pageLoadsUrlWithHeadersAndCookie() throws Exception {
		MeltedexActivity activity = openPage().get();
		ShadowWebView webView = shadowOf(webView(activity));
		assertEquals(MeltedexConfig.baseUrl + "/popup", webView.getLastLoadedUrl());
		assertEquals(Map.of("Accept", "application/json", "Content-Type", "application/json"), webView.getLastAdditionalHttpHeaders());
		assertEquals(Meltedex.getReference().getCookie(), CookieManager.getInstance().getCookie(webView.getLastLoadedUrl()));
	}

	@Test
	public void pageOpensMarketLinksAndApologisesWhenItFails() throws Exception {
		MeltedexActivity activity = openPage().get();
		WebView webView = webView(activity);
		ViewGroup page = (ViewGroup) webView.getParent();
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=game"));
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=game", market.getDataString());
		// From here on, starting an intent that nothing resolves throws, so the second market link
		// is expected to fall back to the https store address in the WebView.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=game"));
		assertEquals("https://play.google.com/store/apps/details?id=game", shadowOf(webView).getLastLoadedUrl());

		// A load error is expected to replace the page with a single view holding an apology text.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", MeltedexConfig.baseUrl);
		TextView apology = (TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
		assertTrue(apology.getText().toString().startsWith("Apologies"));
		assertEquals(1, page.getChildCount());
	}

	@Test
	public void pageBridgesShareCloseAndToast() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Registers two apps that handle plain-text ACTION_SEND, so the share bridge finds
		// targets.
		for (String app : new String[] {"com.twitter.android", "com.facebook.katana"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Share";
			info.nonLocalizedLabel = app;
			shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(send, info);
		}
		ActivityController<MeltedexActivity> controller = openPage();
		WebView webView = webView(controller.get());

		call(webView, "MeltedexShare", "showShareOption", "Title", "Text", "http://game");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Object[] apps = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The first target is expected to get title, text and link joined by newlines, and the
		// second only the link.
		assertEquals("Title\nText\nhttp://game", ((LabeledIntent) apps[0]).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://game", ((LabeledIntent) apps[1]).getStringExtra(Intent.EXTRA_TEXT));

		call(webView, "MeltedexPlayNow", "playNow");
		assertTrue(controller.get().isFinishing());

		// The saved text appears only once the activity is destroyed, and cachedInfo is cleared
		// after that.
		call(webView, "MeltedexToast", "saveToastMsg", "Saved!");
		controller.destroy();
		assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
		assertNull(MeltedexConfig.cachedInfo);
	}
}
