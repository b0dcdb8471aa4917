/*
 * Sets up each SDK test: a local pass server, the SDK's addresses pointed at it, and a reset
 * AccountManager singleton initialised on a plain game activity. Helpers then act as Android
 * would: openPage builds the MYAccountActivity that the SDK started, and follow hands a link to
 * its WebViewClient. closePage brings the game back, and waitFor pumps the main looper while
 * background work runs.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import passserver.PassServer;

/** A game activity with the SDK initialised against the pass server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected PassServer server;
	protected ActivityController<Activity> game;
	protected ActivityController<MYAccountActivity> page;
	protected AccountManager manager;
	/** Every result that the game receives, in order. */
	protected final List<String> results = new ArrayList<>();
	/**
	 * Entries read type, message and, when info is given, userID, e.g. "MY_LOGIN_RESULT_SUCCESS
	 * Login Success u1".
	 */
	protected final MYAccountInfo.MYLoginCallback loginCallback = (type, msg, info) -> results.add(type + " " + msg + (info == null ? "" : " " + info.userID));

	@Before
	public void startSdk() throws Exception {
		server = new PassServer();
		server.pointSdkHere();
		newInstance();
		game = Robolectric.buildActivity(Activity.class).setup();
		manager.init(game.get(), "app1");
	}

	@After
	public void stopServer(){
		server.stop();
	}

	/** A fresh AccountManager, as after the game restarts. */
	protected void newInstance() throws Exception {
		// Clears the static instance so getInstance builds one without an earlier test's state.
		Field instance = AccountManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		manager = AccountManager.getInstance();
		manager.setLogoutCallback((type, msg) -> results.add(type + " " + msg));
	}

	/**
	 * Polls for up to 10 s, advancing the looper 10 ms and sleeping 10 ms per round so posted work
	 * and background threads both progress; a timeout fails with the results so far.
	 */
	protected void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while(!done.call()){
			if(System.currentTimeMillis() > end){
				fail("timed out; results: " + results);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Starts the page that the SDK asked for, as Android would. */
	protected MYAccountActivity openPage(){
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MYAccountActivity.class.getName(), intent.getComponent().getClassName());
		page = Robolectric.buildActivity(MYAccountActivity.class, intent).setup();
		return page.get();
	}

	protected WebView webView(){
		return (WebView) ((FrameLayout) page.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page follows a link, as when the player taps it. Returns whether the SDK took it. */
	protected boolean follow(String link){
		// true means the SDK handled the link; false means the WebView would load it.
		return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), link);
	}

	/** The page is closed and the game is in front again. */
	protected void closePage(){
		page.pause().stop().destroy();
		// Pausing and resuming the game runs its onResume, as when it returns to the front.
		game.pause().resume();
	}

	/** Logs in through the login page with the given login result. */
	protected void loginThroughPage(String loginResult) throws Exception {
		manager.login(loginCallback);
		openPage();
		// The result is encoded once more to travel as one value after the login prefix.
		follow(AccountManager.encodedAlpha + URLEncoder.encode(loginResult, "UTF-8"));
		closePage();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
