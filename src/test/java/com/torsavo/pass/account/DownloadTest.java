/*
 * Drives the SDK's update and game-package downloads. A login result or a page link asks for a
 * download, and the test hands the SDK the MYDownloadService instance it binds. It then delivers
 * the recorded start intent by hand and waits until dialogs, toasts or the page show the outcome.
 * prepareService must run before the action that binds, and startService after it. Files come from
 * the server's /file path, so a file's length shows which request was downloaded.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

public class DownloadTest extends SdkTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Null until prepareService runs.
	 */
	private MYDownloadService service;

	/** The download service that Android would create for the SDK's binding. */
	private void prepareService(){
		service = Robolectric.setupService(MYDownloadService.class);
		// A bindService for this component then receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MYDownloadService.class), service.onBind(null));
	}

	/** Android starts the service that the SDK bound and started (Robolectric records both). */
	private void startService(){
		// The first recorded intent is dropped; the second must be the start intent.
		shadowOf(app).getNextStartedService();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(MYDownloadService.class.getName(), intent.getComponent().getClassName());
		// Runs what the binding posted to the main thread before the start command is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		service.onStartCommand(intent, 0, 1);
	}

	private void click(int which){
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}

	/**
	 * The address is encoded inside the value and the value is encoded once more, which keeps it
	 * one parameter of the login result; the file is 3,000,000 bytes.
	 */
	private String update(boolean forced) throws Exception {
		return URLEncoder.encode("version=2&url=" + URLEncoder.encode(server.base + "/file?size=3000000", "UTF-8") + "&desc=Fixes&forced=" + forced, "UTF-8");
	}

	@Test
	public void updateAtLoginDownloadsAndInstalls() throws Exception {
		// Choosing Later on a non-forced update still lets the login reach the game as a success.
		loginThroughPage(server.loginResult("u1") + "&update=" + update(false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Version (2)", shadowOf(dialog).getTitle().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[MY_LOGIN_RESULT_SUCCESS Login Success u1]", results.toString());

		prepareService();
		loginThroughPage(server.loginResult("u1") + "&update=" + update(true));
		// A forced update hides Later.
		assertEquals(android.view.View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		startService();
		waitFor(() -> !progress.isShowing());
		assertTrue(shadowOf(progress).getMessage().toString().contains("Downloading...100%(2/2M)"));
		assertEquals("Install", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer gets all 3,000,000 bytes that were served.
		assertEquals(3000000, new File(installer.getData().getPath()).length());
		assertEquals(0, shadowOf(notifications).size());
		// The forced login added no second result.
		assertEquals(1, results.size());
	}

	@Test
	public void gamePackageFromThePage() throws Exception {
		loginThroughPage(server.loginResult("u1"));
		manager.openUserCenter();
		openPage();
		// The url value is appended for each request.
		String game2 = "name=Game2&desc=New&package=com.game2&version=3&url=";
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.game3";
		installed.versionCode = 3;
		shadowOf(app.getPackageManager()).installPackage(installed);
		// The button text follows the installed state: a package that is absent gives Download,
		// the same version gives Play, and a newer one (4 over 3) gives Update.
		follow(AccountManager.encodedEpsilon + URLEncoder.encode("package=com.game2&version=3", "UTF-8"));
		assertEquals("change_btn_text('Download')", shadowOf(webView()).getLastEvaluatedJavascript());
		follow(AccountManager.encodedEpsilon + URLEncoder.encode("package=com.game3&version=3", "UTF-8"));
		assertEquals("change_btn_text('Play')", shadowOf(webView()).getLastEvaluatedJavascript());
		follow(AccountManager.encodedEpsilon + URLEncoder.encode("package=com.game3&version=4", "UTF-8"));
		assertEquals("change_btn_text('Update')", shadowOf(webView()).getLastEvaluatedJavascript());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.game3");
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = "com.game3";
		main.activityInfo.name = "com.game3.Main";
		// With a launcher activity, a request for an installed package at the same version
		// launches it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
		follow(AccountManager.encodedZeta + URLEncoder.encode("name=Game3&package=com.game3&version=3", "UTF-8"));
		assertEquals("com.game3.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a failed download can be asked again
		prepareService();
		// /missing has no handler on the server, so the download fails.
		follow(AccountManager.encodedZeta + URLEncoder.encode(game2 + URLEncoder.encode(server.base + "/missing", "UTF-8"), "UTF-8"));
		startService();
		waitFor(() -> "Game2Download failed".equals(ShadowToast.getTextOfLatestToast()));

		follow(AccountManager.encodedZeta + URLEncoder.encode(game2 + URLEncoder.encode(server.base + "/file?size=100000", "UTF-8"), "UTF-8"));
		assertEquals("Game2 Downloading...", ShadowToast.getTextOfLatestToast());
		// A repeat request while Game2 downloads starts no service: past the first request's two
		// intents, none is recorded.
		follow(AccountManager.encodedZeta + URLEncoder.encode(game2 + "elsewhere", "UTF-8"));
		startService();
		assertNull(shadowOf(app).getNextStartedService());
		waitFor(() -> "change_btn_text('Play')".equals(shadowOf(webView()).getLastEvaluatedJavascript()));
		// The file is the 100,000 bytes from the first address, not the later one.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(100000, new File(installer.getData().getPath()).length());
	}

	@Test
	public void downloadNotificationIsOneThatIsReplacedAndRemoved(){
		// Two progress updates leave one notification, showing the latest percent on the
		// registered channel; cancel2 removes it.
		NotificationHelper helper = new NotificationHelper(app, "Game2", "New");
		helper.showProgress(42);
		helper.showProgress(43);
		assertEquals(1, shadowOf(notifications).size());
		assertEquals(" Downloading...43%", shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
		assertEquals(shadowOf(notifications).getNotificationChannels().get(0).getId(), shadowOf(notifications).getNotification(0).getChannelId());
		helper.cancel2();
		assertEquals(0, shadowOf(notifications).size());
	}
}
