package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.torsavo.pass.common.ScreenUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class AccountManagerTest extends SdkTestBase {
	@Test
	public void initKeepsTheDeviceAndRegistersItWithTheApkChannel() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String deviceId = ScreenUtils.getPref(app, "MY_Account_DeviceID");
		assertEquals(36, deviceId.length());
		assertEquals("000000", manager.getChannel());
		assertEquals("app1", manager.getUserId());
		assertNotEquals("", manager.getVersionCode());

		File apk = File.createTempFile("game", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.setComment("123456");
			zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
		}
		app.getApplicationInfo().sourceDir = apk.getPath();
		newInstance();
		manager.init(game.get(), "app1");
		assertEquals("123456", manager.getChannel());

		waitFor(() -> server.devices.size() == 2);
		for(Map<String, String> device : server.devices){
			assertEquals("app1", device.get("AppID"));
			assertEquals(deviceId, device.get("DeviceID"));
		}
		assertEquals("000000", server.devices.get(0).get("Channel"));
		assertEquals("123456", server.devices.get(1).get("Channel"));
	}

	@Test
	public void loginThroughThePageStoresTheAccountAndReportsItASecondLater() throws Exception {
		manager.login(loginCallback);
		openPage();
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(server.base + "/login?data={\"appid\":\"app1\""));
		assertEquals(14, manager.getPrefixes().length);
		follow(AccountManager.encodedAlpha + URLEncoder.encode(server.loginResult("u1").replace("show_notice=false", "show_notice=true"), "UTF-8"));
		assertTrue(page.get().isFinishing());
		closePage();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900));
		assertTrue(results.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals("[MY_LOGIN_RESULT_SUCCESS Login Success u1]", results.toString());
		assertEquals("u1", manager.getUserId());
		assertEquals("wallet://", manager.getPrefixes()[0]);
		assertTrue(ScreenUtils.getPref(game.get(), "MY_Account_Infos").contains("\"u1\""));
		openPage();
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(server.base + "/notice?data="));
	}

	@Test
	public void loginWithoutNetworkOrInitDoesNotOpenThePage() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo connected = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		manager.login(loginCallback);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tip", shadowOf(tip).getTitle().toString());
		assertEquals("Cancel", tip.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		shadowOf(connectivity).setActiveNetworkInfo(connected);
		assertEquals("Retry", tip.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(!tip.isShowing());
		openPage();

		newInstance();
		manager.login(loginCallback);
		assertEquals("[MY_LOGIN_RESULT_FAIL APPID is NULL, Need Init First]", results.toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void autoLoginUsesTheStoredAccountsAfterARestart() throws Exception {
		manager.loginWithAccounts(loginCallback);
		assertEquals("MY_LOGIN_RESULT_FAIL Account Info is NULL, Need Login First", results.remove(0));

		loginThroughPage(server.loginResult("u1"));
		results.clear();
		newInstance();
		manager.init(game.get(), "app1");
		manager.loginWithAccounts(loginCallback);
		waitFor(() -> !results.isEmpty());
		assertEquals("[MY_LOGIN_RESULT_SUCCESS Login Success u1]", results.toString());

		// a token that the server did not issue, then no server at all
		ScreenUtils.setPref(game.get(), "MY_Account_Infos", "{\"u1\":\"forged\"}");
		newInstance();
		manager.init(game.get(), "app1");
		manager.loginWithAccounts(loginCallback);
		waitFor(() -> results.size() == 2);
		assertEquals("MY_LOGIN_RESULT_FAIL Login Imp Failed Msg=code=0", results.get(1));
		server.stop();
		manager.loginWithAccounts(loginCallback);
		waitFor(() -> results.size() == 3);
		assertTrue(results.get(2).startsWith("MY_LOGIN_RESULT_FAIL Login Imp Error : "));
	}

	@Test
	public void logoutNeedsALoginAndTurnsAutoLoginOff() throws Exception {
		manager.logout();
		assertEquals("Please login", ShadowToast.getTextOfLatestToast());
		loginThroughPage(server.loginResult("u1"));
		assertEquals("true", ScreenUtils.getPref(game.get(), "MY_Account_Auto_Login"));
		manager.logout();
		assertEquals("Logout successful", ShadowToast.getTextOfLatestToast());
		assertEquals("false", ScreenUtils.getPref(game.get(), "MY_Account_Auto_Login"));
		assertEquals("app1", manager.getUserId());
		assertEquals("[MY_LOGOUT_RESULT_FAIL Account Info is NULL, Need Login First, MY_LOGIN_RESULT_SUCCESS Login Success u1, MY_LOGOUT_RESULT_SUCCESS Logout Success]", results.toString());
	}

	@Test
	public void userCenterAndPresetPageNeedALogin() throws Exception {
		manager.openUserCenter();
		manager.openPresetPage();
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		loginThroughPage(server.loginResult("u1"));
		manager.openUserCenter();
		openPage();
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(server.base + "/center?data={\"appid\":\"app1\""));
		assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("\"openid\":\"u1\""));
		closePage();
		manager.openPresetPage();
		openPage();
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(server.base + "/preset?data="));
	}
}
