/*
 * Feeds each kind of user-center link to the page's WebViewClient and checks the SDK's response.
 * The cases are an account switch, a browser, a payment app or a toast when none resolves, the
 * WebView keeping the server's own pages, and logout. It also checks that back on the login page
 * cancels the login.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import android.widget.FrameLayout;

import com.torsavo.pass.common.ScreenUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MYAccountActivityTest extends SdkTestBase {
	@Test
	public void pageLinksReachTheSdk() throws Exception {
		loginThroughPage(server.loginResult("u1"));
		FrameLayout gameContent = (FrameLayout) game.get().findViewById(android.R.id.content);
		waitFor(() -> gameContent.getChildCount() == 1);
		manager.openUserCenter();
		MYAccountActivity center = openPage();

		// Makes u2 the current user and saves its token with the stored accounts.
		assertTrue(follow(AccountManager.encodedGamma + "openid=u2&username=u2&token=t2"));
		assertEquals("u2", manager.getUserId());
		assertTrue(ScreenUtils.getPref(center, "MY_Account_Infos").contains("\"u2\":\"t2\""));

		// The URL-encoded address after the prefix opens in a browser.
		assertTrue(follow(AccountManager.encodedEta + "https%3A%2F%2Fexample.org%2Fnews"));
		Intent browser = shadowOf(center).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/news", browser.getDataString());

		// a payment app's link opens in its app, or tells that none is installed
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(follow("paywallet://pay?order=1"));
		assertNull(shadowOf(center).getNextStartedActivity());
		assertEquals("Not Support", ShadowToast.getTextOfLatestToast());
		ComponentName wallet = new ComponentName("com.wallet", "com.wallet.Pay");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("paywallet");
		shadowOf(center.getPackageManager()).addActivityIfNotPresent(wallet);
		shadowOf(center.getPackageManager()).addIntentFilterForActivity(wallet, filter);
		assertTrue(follow("paywallet://pay?order=2"));
		assertEquals("paywallet://pay?order=2", shadowOf(center).getNextStartedActivity().getDataString());

		// false: the WebView loads the server's own page itself.
		assertFalse(follow(server.base + "/center/help"));

		// Logout finishes the page, reports through the logout callback and removes the float
		// button.
		assertTrue(follow(AccountManager.encodedBeta));
		assertTrue(center.isFinishing());
		assertEquals("MY_LOGOUT_RESULT_SUCCESS Logout Success", results.get(results.size() - 1));
		assertEquals(0, gameContent.getChildCount());
	}

	@Test
	public void backOnTheLoginPageCancelsTheLogin() throws Exception {
		manager.login(loginCallback);
		MYAccountActivity login = openPage();
		login.onBackPressed();
		assertTrue(login.isFinishing());
		// Cancelling reports a failure with no user.
		assertEquals("[MY_LOGIN_RESULT_FAIL Login cancel]", results.toString());
	}
}
