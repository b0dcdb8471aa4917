/*
 * Keeps one app-wide account session and drives login, the account web pages, the floating button
 * and package downloads. init loads or creates a saved device id, the saved userID-to-token map
 * and an auto-login flag, creates the message handler and reports the device. A login either posts
 * the saved accounts straight to the server or opens MYAccountActivity on a webUrl carrying a JSON
 * payload. Both routes end in handleLoginResult, which stores the account, float, notice and
 * update settings and posts message 10000. MessageHandler then shows the update dialog or finishes
 * login, and it also receives the float image, float clicks and download progress, so init must
 * run first.
 */
package com.torsavo.pass.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.torsavo.pass.common.FloatButton;
import com.torsavo.pass.common.LocalizedText;
import com.torsavo.pass.common.LocalizedText.TextKey;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.MYPacker;
import com.torsavo.pass.common.ScreenUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager{
	protected static final String encodedAlpha = "eGlhb3hpOi8vbG9naW4/ZGF0YT0=";
	protected static final String encodedBeta = "eGlhb3hpOi8vbG9nb3V0";
	protected static final String encodedGamma = "eGlhb3hpOi8vdXBkYXRlP2RhdGE9";
	protected static final String encodedDelta = "eGlhb3hpOi8vYmFkZ2U/ZGF0YT0=";
	protected static final String encodedEpsilon = "eGlhb3hpOi8vYXBwSW5mbz9kYXRhPQ==";
	protected static final String encodedZeta = "eGlhb3hpOi8vZG93bmxvYWQ/ZGF0YT0=";
	protected static final String encodedEta = "eGlhb3hpOi8vb3BlbnVybD9kYXRhPQ==";

	/**
	 * Preference keys for the device id, the JSON map of userID to latest token, and the
	 * auto-login flag, all stored as strings through ScreenUtils.
	 */
	private static final String DEVICE_ID_KEY ="MY_Account_DeviceID";
	private static final String INFOS_KEY = "MY_Account_Infos";
	private static final String AUTO_LOGIN_KEY = "MY_Account_Auto_Login";

	/**
	 * Kept Base64-encoded and decoded by ScreenUtils.decodeBase64 at each call. The login page
	 * constant is a prefix that the JSON text is appended to directly, while the preset page gets
	 * "?data=" added after it.
	 */
	private static final String deviceReportUrl = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9VQ2VudGVyL0RldmljZS9pbmRleA==";
	private static final String loginPageUrl = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luP2RhdGE9";
	private static final String loginImpUrl = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luSW1w";
	private static final String presetPageUrl = "aHR0cHM6Ly9oNS5tb3llZ2FtZS5jb20vc2VydmljZS9mZWVkYmFjaw==";

	/**
	 * Returned by getPrefixes until a login result supplies its own list; encoded the same way as
	 * the endpoints.
	 */
	private static final String[] defaultPrefixes = {
			"d2VpeGluOi8v",
			"YWxpcGF5Oi8v",
			"d2VjaGF0Oi8v",
			"YWxpcGF5czovLw==",
			"YWxpcGF5cXI6Ly8=",
			"dXBwYXlzZGs6Ly8=",
			"dXBwYXl3YWxsZXQ6Ly8=",
			"dXBwYXl4MTovLw==",
			"dXBwYXl4MjovLw==",
			"dXBwYXl4MzovLw==",
			"bXFxOi8v",
			"bXFxYXBpOi8v",
			"aXRtcy1hcHBzOi8v",
			"bXFxd3BhOi8v",
	};
	/**
	 * Created lazily by getInstance; the handler and the anonymous callbacks reach all state
	 * through getInstance rather than holding a reference.
	 */
	private static AccountManager instance = null;

	/**
	 * Replaced by every login entry point, so the HTTP callbacks, handleLoginResult and
	 * finishLogin all report to whichever callback was set last.
	 */
	protected MYAccountInfo.MYLoginCallback loginCallback;
	/**
	 * logout calls this on both branches with no null check, so setLogoutCallback has to come
	 * before logout.
	 */
	private MYAccountInfo.MYLogoutCallback logoutCallback;

	/**
	 * Non-null only from a handled login result until logout; openUserCenter, openPresetPage,
	 * openNoticeInternal and setFloatVisible treat null as not logged in.
	 */
	private MYAccountInfo accountInfo;
	private boolean autoLogin;
	/**
	 * True when the web activity is opened for login and false for the user center, preset and
	 * notice pages; it is protected and is only written in this class.
	 */
	protected boolean loginFlow;
	/**
	 * Holds userID to token for every account that has logged in, is written to INFOS_KEY after
	 * each change and is sent whole in login payloads; init makes sure it is never null.
	 */
	private JSONObject accountsJson;
	private MessageHandler handler;

	/**
	 * The URL for MYAccountActivity; each opener writes it immediately before starting the
	 * activity.
	 */
	protected String webUrl;
	/**
	 * Filled from the "prefixs" value of the login result, split on '|'; null before the first
	 * login.
	 */
	private String[] prefixes;
	private String appId;
	private String deviceId;
	private String versionCode;
	private String channel;

	// INFO Parameters
	private boolean showFloat;
	/**
	 * The requested float visibility. It is kept because the widget is built later in the handler,
	 * which applies this value once the bitmap arrives.
	 */
	private boolean floatVisible;
	private boolean showNotice;
	private String noticeUrl;
	private String floatImageUrl;
	private FloatButton floatWidget;
	private String floatUrl;

	// UPDATE Parameters
	private boolean updateAvailable;
	/**
	 * This app's own package name, sent as the target of the self-update download.
	 */
	private String packageName;
	private String updateVersion;
	private String updateDesc;
	private String updateDownloadUrl;
	/**
	 * When true the update dialog has no "later" button, so finishLogin and the success callback
	 * can't be reached from it.
	 */
	private boolean forcedUpdate;
	/**
	 * At most one binding is held: releaseService unbinds the old one before each new download
	 * binds, and the connection callbacks clear it when the service goes away.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Set at login and by updateBadge; the badge on the float button shows only when this is above
	 * zero.
	 */
	private int badgeCount;

	// Download Package
	private ArrayList<String> downloadingNames = new ArrayList<>();
	/**
	 * downloadingNames above holds the titles of downloads in flight, so repeated taps don't start
	 * a second one; a title leaves on completion or failure. This field is the package whose web
	 * button the progress messages may rewrite.
	 */
	private String downloadPackage;

	public static AccountManager getInstance(){
		if(instance == null){
			instance = new AccountManager();
		}
		return instance;
	}

	/**
	 * Must run before any login, because it sets appId and creates the handler. The no-argument
	 * Handler binds to the Looper of the calling thread, so that thread needs one. A saved account
	 * JSON that fails to parse is logged and replaced with an empty map, so the saved tokens are
	 * lost but init carries on. The channel defaults to "000000".
	 */
	public void init(Context context, String appId){
		ScreenUtils.init(context);
		this.appId = appId;
		handler = new MessageHandler();
		deviceId = ScreenUtils.getPref(context,DEVICE_ID_KEY);
		// The first launch generates a UUID and saves it, and later launches reuse it, so the id
		// stays fixed for the install.
		if(deviceId == null || deviceId.isEmpty()){
			deviceId = UUID.randomUUID().toString();
			ScreenUtils.setPref(context,DEVICE_ID_KEY,deviceId);
		}
		String jsonStr = ScreenUtils.getPref(context,INFOS_KEY);
		if(jsonStr != null && !jsonStr.isEmpty()){
			try {
				accountsJson = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(accountsJson == null){
			accountsJson = new JSONObject();
		}

		// Boolean.parseBoolean returns false for a null or missing value, so with no saved flag
		// auto-login is off.
		autoLogin = Boolean.parseBoolean(ScreenUtils.getPref(context, AUTO_LOGIN_KEY));
		packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = "" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = "";
		}
		channel = MYPacker.getChannel(context, "000000");
		registerDevice();
	}

	/**
	 * Runs on every init, and nothing waits for it.
	 */
	private void registerDevice(){
		HashMap<String,String> params = new HashMap<>();
		params.put("AppID",appId);
		params.put("DeviceID",deviceId);
		params.put("Channel", channel);
		// the server's reply is not used
		ScreenUtils.httpPost(ScreenUtils.decodeBase64(deviceReportUrl), params, "UTF-8", new ScreenUtils.HttpCallback() {
			@Override
			public void onSuccess(String response) {

			}

			@Override
			public void onFailure(String error) {

			}
		});
	}

	public void setLogoutCallback(MYAccountInfo.MYLogoutCallback callback){
		this.logoutCallback = callback;
	}

	/**
	 * A silent login with no UI, tried only when at least one saved account exists. The reply is
	 * parsed as key/value params. Code 1 means "msg" goes to handleLoginResult. Any other code, or
	 * a network error, reports failure with the raw text. Note that Integer.parseInt runs on
	 * "code" directly.
	 */
	public void loginWithAccounts(MYAccountInfo.MYLoginCallback callback){
		loginCallback = callback;
		if(accountsJson != null && accountsJson.length() > 0){
			JSONObject json = new JSONObject();
			try {
				json.put("appid",appId);
				json.put("device",deviceId);
				json.put("auto",autoLogin);
				json.put("accounts", accountsJson);
				json.put("version",versionCode);
				json.put("Channel", channel);
				json.put("pass_version_code", "13");
				json.put("pass_version_name", "1.1.3");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HashMap<String,String> params = new HashMap<>();
			params.put("data",json.toString());
			ScreenUtils.httpPost(ScreenUtils.decodeBase64(loginImpUrl), params , "UTF-8" , new ScreenUtils.HttpCallback() {
				@Override
				public void onSuccess(String response) {
					HashMap<String,String> respMap = ScreenUtils.parseParams(response);
					int code = Integer.parseInt(respMap.get("code"));
					if(code == 1){
						getInstance().handleLoginResult(respMap.get("msg"));
					}else{
						getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,"Login Imp Failed Msg=" + response, null);
					}
				}
				@Override
				public void onFailure(String error) {
					getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,"Login Imp Error : " + error,null);
				}
			});
		}else{
			loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,"Account Info is NULL, Need Login First", null);
		}
	}

	public void login(MYAccountInfo.MYLoginCallback callback){
		loginWithExtra("", callback);
	}

	/**
	 * Offline, a dialog is shown. Retry calls back in with the same extra and the stored callback.
	 * Cancel only dismisses it, so the callback never fires. Online, the payload JSON text is
	 * appended unencoded to the decoded login page URL. The result comes back later through
	 * handleLoginResult, not from this method.
	 */
	public void loginWithExtra(final String extra,MYAccountInfo.MYLoginCallback callback){
		loginCallback = callback;
		if(!ScreenUtils.isNetworkAvailable()){
			ScreenUtils.showDialog(LocalizedText.getText(TextKey.MY_LOCATION_TIP),LocalizedText.getText(TextKey.MY_LOCATION_CHECK_NETWORK),LocalizedText.getText(TextKey.MY_LOCATION_RETRY),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
							loginWithExtra(extra, loginCallback);
						}
					}
					,LocalizedText.getText(TextKey.MY_LOCATION_CANCEL),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
						}
					});
			return;
		}

		if(appId == null || appId.isEmpty()){
			loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,"APPID is NULL, Need Init First",null);
			return;
		}
		loginFlow = true;
		JSONObject json = new JSONObject();
		try {
			json.put("appid",appId);
			json.put("device",deviceId);
			json.put("auto",autoLogin);
			json.put("accounts",accountsJson);
			json.put("version",versionCode);
			json.put("Channel", channel);
			json.put("pass_version_code", "13");
			json.put("pass_version_name", "1.1.3");
			json.put("ext",extra);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		webUrl = ScreenUtils.decodeBase64(loginPageUrl) + json.toString();
		ScreenUtils.getActivity().startActivity(new Intent(ScreenUtils.getActivity(), MYAccountActivity.class));
	}

	/**
	 * Clears the saved auto-login flag, so the next payload carries auto=false. The account's
	 * token stays in accountsJson and is still sent by loginWithAccounts. The float button is
	 * hidden as well.
	 */
	public void logout(){
		if(accountInfo == null){
			ScreenUtils.showToast(ScreenUtils.getActivity(),LocalizedText.getText(TextKey.MY_LOCATION_NOT_LOGIN));
			logoutCallback.onCallBack(MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_FAIL,"Account Info is NULL, Need Login First");
		}else{
			autoLogin = false;
			ScreenUtils.setPref(ScreenUtils.getActivity(), AUTO_LOGIN_KEY,autoLogin+"");
			accountInfo = null;
			setFloatVisible(false);
			ScreenUtils.showToast(ScreenUtils.getActivity(),LocalizedText.getText(TextKey.MY_LOCATION_LOGOUT_SUCCESS));
			logoutCallback.onCallBack(MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_SUCCESS,"Logout Success");
		}
	}

	/**
	 * Also reached from message 10002 when the float button is tapped. It needs a logged-in
	 * account and a float URL from the login result; without them it toasts and hides the float
	 * button. The retry button of the offline dialog calls this method again.
	 */
	public void openUserCenter(){
		if(!ScreenUtils.isNetworkAvailable()){
			ScreenUtils.showDialog(LocalizedText.getText(TextKey.MY_LOCATION_TIP),LocalizedText.getText(TextKey.MY_LOCATION_CHECK_NETWORK),LocalizedText.getText(TextKey.MY_LOCATION_RETRY),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
							openUserCenter();
						}
					}
					,LocalizedText.getText(TextKey.MY_LOCATION_CANCEL),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
						}
					});
			return;
		}

		if(accountInfo == null || accountInfo.userID.isEmpty() || floatUrl == null || floatUrl.isEmpty()){
			ScreenUtils.showToast(ScreenUtils.getActivity(),LocalizedText.getText(TextKey.MY_LOCATION_NOT_LOGIN));
			setFloatVisible(false);
			return;
		}
		loginFlow = false;
		JSONObject json = new JSONObject();
		try {
			json.put("appid",appId);
			json.put("device",deviceId);
			json.put("openid", accountInfo.userID);
			json.put("token", accountInfo.token);
			json.put("username", accountInfo.username);
			json.put("version", versionCode);
			json.put("Channel", channel);
			json.put("pass_version_code", "13");
			json.put("pass_version_name", "1.1.3");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON text follows "?data=" without URL encoding.
		webUrl = floatUrl + "?data=" + json.toString();
		ScreenUtils.getActivity().startActivity(new Intent(ScreenUtils.getActivity(), MYAccountActivity.class));
	}

	/**
	 * Works like openUserCenter but uses a fixed URL. It does not need a float URL and leaves the
	 * float button alone.
	 */
	public void openPresetPage(){
		if(!ScreenUtils.isNetworkAvailable()){
			ScreenUtils.showDialog(LocalizedText.getText(TextKey.MY_LOCATION_TIP),LocalizedText.getText(TextKey.MY_LOCATION_CHECK_NETWORK),LocalizedText.getText(TextKey.MY_LOCATION_RETRY),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
							openPresetPage();
						}
					}
					,LocalizedText.getText(TextKey.MY_LOCATION_CANCEL),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
						}
					});
			return;
		}

		if(accountInfo == null || accountInfo.userID.isEmpty()){
			ScreenUtils.showToast(ScreenUtils.getActivity(),LocalizedText.getText(TextKey.MY_LOCATION_NOT_LOGIN));
			return;
		}
		loginFlow = false;
		JSONObject json = new JSONObject();
		try {
			json.put("appid",appId);
			json.put("device",deviceId);
			json.put("openid", accountInfo.userID);
			json.put("token", accountInfo.token);
			json.put("username", accountInfo.username);
			json.put("version", versionCode);
			json.put("Channel", channel);
			json.put("pass_version_code", "13");
			json.put("pass_version_name", "1.1.3");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		webUrl = ScreenUtils.decodeBase64(presetPageUrl) + "?data=" + json.toString();
		ScreenUtils.getActivity().startActivity(new Intent(ScreenUtils.getActivity(), MYAccountActivity.class));
	}


	/**
	 * Runs when the value changes or whenever hiding, so a hide is always reapplied. It does
	 * nothing at all while an update is pending. Example: floatVisible is true and true is
	 * requested, so it skips; false is requested, so it runs even if the button is already hidden.
	 * Missing float settings or no account force the button hidden and reset the flag.
	 */
	public void setFloatVisible(boolean visible){
		if((floatVisible != visible || !visible) && !updateAvailable){
			floatVisible = visible;
			if(!showFloat || floatImageUrl == null || floatImageUrl.isEmpty() || accountInfo == null){
				if(floatWidget != null){
					floatWidget.setShownInActivity(ScreenUtils.getActivity(), false);
				}
				floatVisible = false;
				return;
			}

			if(floatWidget == null){
				// the handler creates the button once the image has been loaded
				ScreenUtils.loadFloatImage(floatImageUrl,handler);
			}else{
				floatWidget.setShownInActivity(ScreenUtils.getActivity(), visible);
				floatWidget.setBadgeVisible(badgeCount > 0);
			}
		}
	}

	/**
	 * The last step of finishLogin. When notices are off or the notice URL or account is missing,
	 * it shows the float button instead. Otherwise it opens the notice page, and that branch does
	 * not touch the float button. This payload omits the pass_version fields that the other pages
	 * send.
	 */
	private void openNoticeInternal(){
		if(!ScreenUtils.isNetworkAvailable()){
			ScreenUtils.showDialog(LocalizedText.getText(TextKey.MY_LOCATION_TIP),LocalizedText.getText(TextKey.MY_LOCATION_CHECK_NETWORK),LocalizedText.getText(TextKey.MY_LOCATION_RETRY),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
							openNoticeInternal();
						}
					}
					,LocalizedText.getText(TextKey.MY_LOCATION_CANCEL),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
						}
					});
			return;
		}

		if(!showNotice || accountInfo == null || accountInfo.userID.isEmpty() || noticeUrl == null || noticeUrl.isEmpty()){
			setFloatVisible(true);
			return;
		}
		loginFlow = false;
		JSONObject json = new JSONObject();
		try {
			json.put("appid",appId);
			json.put("device",deviceId);
			json.put("openid", accountInfo.userID);
			json.put("token", accountInfo.token);
			json.put("username", accountInfo.username);
			json.put("version", versionCode);
			json.put("Channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		webUrl = noticeUrl + "?data=" + json.toString();
		ScreenUtils.getActivity().startActivity(new Intent(ScreenUtils.getActivity(), MYAccountActivity.class));
	}

	/**
	 * A failed URL decode is logged and the raw string is parsed as it is. The token is stored
	 * under its userID, so logging in again as the same user replaces the old token rather than
	 * adding an entry. The callback is not fired here; message 10000, sent after 1000 ms, makes
	 * the handler choose the update dialog or finishLogin.
	 */
	public void handleLoginResult(String param){
		try {
			param = URLDecoder.decode(param,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(param == null || param.isEmpty()){
			loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,"Login Failed, Info is NULL", null);
			return;
		}
		HashMap<String,String> loginMap = ScreenUtils.parseParams(param);

		accountInfo = new MYAccountInfo();
		accountInfo.userID = loginMap.get("openid");
		accountInfo.username = loginMap.get("username");
		accountInfo.token = loginMap.get("token");
		autoLogin = Boolean.parseBoolean(loginMap.get("auto_login"));
		ScreenUtils.setPref(ScreenUtils.getActivity(), AUTO_LOGIN_KEY,autoLogin+"");
		showFloat = Boolean.parseBoolean(loginMap.get("show_float"));
		floatImageUrl = loginMap.get("float_img");
		floatUrl = loginMap.get("float_url");
		showNotice = Boolean.parseBoolean(loginMap.get("show_notice"));
		noticeUrl = loginMap.get("notice_url");
		try {
			accountsJson.put(accountInfo.userID,accountInfo.token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ScreenUtils.setPref(ScreenUtils.getActivity(), INFOS_KEY,accountsJson.toString());
		// split takes a regex, so the pipe is escaped; a bare "|" matches the empty string and
		// would split between every character. For example, "a|b" gives ["a","b"].
		prefixes = loginMap.get("prefixs").split("\\|");

		// Cleared before parsing, so an update from an earlier login doesn't carry over when this
		// result has none.
		updateAvailable = false;
		String updateStr = loginMap.get("update");
		if(updateStr != null && !updateStr.isEmpty()){
			HashMap<String,String> updateMap = ScreenUtils.parseParams(updateStr);
			updateVersion = updateMap.get("version");
			updateDownloadUrl = updateMap.get("url");
			updateDesc = updateMap.get("desc");
			forcedUpdate = Boolean.parseBoolean(updateMap.get("forced"));
			updateAvailable = true;
		}

		badgeCount = Integer.parseInt(loginMap.get("badge"));
		handler.sendEmptyMessageDelayed(10000,1000L);
	}

	/**
	 * Both buttons start the download, and only the non-forced version offers "later", which goes
	 * on to finishLogin.
	 */
	private void showUpdateDialog(){
		if(forcedUpdate){
			ScreenUtils.showDialog(String.format(LocalizedText.getText(TextKey.MY_LOCATION_UPDATE_VERSION),updateVersion), updateDesc,LocalizedText.getText(TextKey.MY_LOCATION_UPDATE_NOW),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
							startUpdateDownload();
						}
					}
			);
		}else{
			ScreenUtils.showDialog(String.format(LocalizedText.getText(TextKey.MY_LOCATION_UPDATE_VERSION),updateVersion), updateDesc,LocalizedText.getText(TextKey.MY_LOCATION_UPDATE_NOW),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
							startUpdateDownload();
						}
					}
					,LocalizedText.getText(TextKey.MY_LOCATION_UPDATE_LATER),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenUtils.dismissDialog();
							finishLogin();
						}
					});
		}
	}

	/**
	 * The extra keys are the ones MYDownloadService reads. The service is both bound and started:
	 * binding hands it this handler so that progress (10003) and failure (10004) come back here,
	 * and under Android rules a started service keeps running after releaseService unbinds it. The
	 * progress dialog shown here is hidden by the handler at 100 percent.
	 */
	private void startUpdateDownload(){
		Intent intent = new Intent(ScreenUtils.getActivity().getApplicationContext(), MYDownloadService.class);
		intent.putExtra("MYPass_Url", updateDownloadUrl);
		intent.putExtra("MYPass_TITLE", String.format(LocalizedText.getText(TextKey.MY_LOCATION_UPDATE_VERSION),updateVersion));
		intent.putExtra("MYPass_CONTENT", updateDesc);
		intent.putExtra("MYPass_Package_Name",packageName);
		intent.putExtra("MYPass_Package_Version",updateVersion);
		downloadPackage = packageName;
		ScreenUtils.showProgress(ScreenUtils.getActivity());
		releaseService();
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				MYDownloadService.DownloadBinder binder = (MYDownloadService.DownloadBinder) service;
				binder.getService().setHandler(handler);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				AccountManager.getInstance().serviceConnection = null;
			}

			@Override
			public void onBindingDied(ComponentName name) {
				AccountManager.getInstance().serviceConnection = null;
			}
		};
		ScreenUtils.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		ScreenUtils.getContext().startService(intent);
	}

	/**
	 * updateAvailable is cleared first, because setFloatVisible ignores every call while it is
	 * true, and download progress then goes to the web button instead of the progress dialog.
	 */
	private void finishLogin(){
		updateAvailable = false;
		loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_SUCCESS, "Login Success", accountInfo);
		openNoticeInternal();
	}

	/**
	 * Picks the button text. Not installed gives "download now". Installed and
	 * ScreenUtils.isUpToDate true gives "play". Installed but not up to date gives "update now".
	 * It also sets downloadPackage, so later progress for that package rewrites this button.
	 */
	public void refreshPackageButton(String param){
		try {
			param = URLDecoder.decode(param,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(param == null || param.isEmpty()){
			return;
		}
		HashMap<String,String> updateMap = ScreenUtils.parseParams(param);
		downloadPackage = updateMap.get("package");
		int version = Integer.parseInt(updateMap.get("version"));
		String btnText = LocalizedText.getText(TextKey.MY_LOCATION_DOWNLOAD_NOW);
		if(ScreenUtils.isPackageInstalled(downloadPackage)){
			btnText = LocalizedText.getText(TextKey.MY_LOCATION_PLAY);
			boolean upToDate = ScreenUtils.isUpToDate(downloadPackage,version);
			if(!upToDate){
				btnText = LocalizedText.getText(TextKey.MY_LOCATION_UPDATE_NOW);
			}
		}
		callWebScript("change_btn_text('" + btnText + "')");
	}

	/**
	 * An installed package is launched instead of downloaded. Otherwise every tap shows the toast,
	 * but a service start happens only when the title is not already in downloadingNames, so
	 * duplicates are caught by title, not by package.
	 */
	public void startPackageDownload(String param){
		try {
			param = URLDecoder.decode(param,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(param == null || param.isEmpty()){
			ScreenUtils.showToast(ScreenUtils.getActivity(),LocalizedText.getText(TextKey.MY_LOCATION_DOWNLOAD_FAILED));
			return;
		}
		HashMap<String,String> updateMap = ScreenUtils.parseParams(param);
		String title = updateMap.get("name");
		String content = updateMap.get("desc");
		String downloadUrl = updateMap.get("url");
		String packageName = updateMap.get("package");
		String packageVersion = updateMap.get("version");
		if(ScreenUtils.isPackageInstalled(packageName)){
			ScreenUtils.launchPackage(packageName);
		}else{
			ScreenUtils.showToast(ScreenUtils.getActivity(),title + LocalizedText.getText(TextKey.MY_LOCATION_DOWNLOAD_ING));
			if(!downloadingNames.contains(title)){
				Intent intent = new Intent(ScreenUtils.getActivity().getApplicationContext(), MYDownloadService.class);
				intent.putExtra("MYPass_Url", downloadUrl);
				intent.putExtra("MYPass_TITLE", title);
				intent.putExtra("MYPass_CONTENT", content);
				intent.putExtra("MYPass_Package_Name",packageName);
				intent.putExtra("MYPass_Package_Version",packageVersion);
				downloadPackage = packageName;
				releaseService();
				serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						MYDownloadService.DownloadBinder binder = (MYDownloadService.DownloadBinder) service;
						binder.getService().setHandler(handler);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						AccountManager.getInstance().serviceConnection = null;
					}

					@Override
					public void onBindingDied(ComponentName name) {
						AccountManager.getInstance().serviceConnection = null;
					}
				};
				ScreenUtils.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				ScreenUtils.getContext().startService(intent);
				downloadingNames.add(title);
			}
		}
	}

	/**
	 * Unlike handleLoginResult, the param is not URL-decoded here. The new token is saved under
	 * the new userID; if the userID changed, the old entry stays in accountsJson.
	 */
	public void updateAccountInfo(String param){
		if(param == null || param.isEmpty() || accountInfo == null){
			return;
		}
		HashMap<String,String> changeMap = ScreenUtils.parseParams(param);
		accountInfo.userID = changeMap.get("openid");
		accountInfo.username = changeMap.get("username");
		accountInfo.token = changeMap.get("token");
		try {
			accountsJson.put(accountInfo.userID,accountInfo.token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ScreenUtils.setPref(ScreenUtils.getActivity(), INFOS_KEY,accountsJson.toString());
	}

	/**
	 * Ignored until the float widget exists, so before the bitmap loads the badge comes only from
	 * the login result's count.
	 */
	public void updateBadge(String param){
		if(param == null || param.isEmpty() || !showFloat || floatWidget == null){
			return;
		}
		HashMap<String,String> badgeMap = ScreenUtils.parseParams(param);
		badgeCount = Integer.parseInt(badgeMap.get("badge"));
		floatWidget.setBadgeVisible(badgeCount > 0);
	}

	/**
	 * Falls back to appId when nobody is logged in.
	 */
	public String getUserId(){
		if(accountInfo == null){
			return appId;
		}else{
			return accountInfo.userID;
		}
	}

	/**
	 * String.split on an empty string returns one empty element, so an empty "prefixs" value
	 * yields [""] rather than the defaults; only a null array or one of length zero falls back.
	 */
	public String[] getPrefixes(){
		if(prefixes == null || prefixes.length <= 0){
			return defaultPrefixes;
		}else{
			return prefixes;
		}
	}

	public String getVersionCode(){
		return versionCode;
	}

	public String getChannel(){
		return channel;
	}

	/**
	 * Does nothing when nothing is bound, and clearing the field stops a second call from
	 * unbinding again.
	 */
	public void releaseService(){
		if(serviceConnection != null){
			ScreenUtils.getContext().unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * Removing the title lets a later tap start that download again.
	 */
	private void removeDownloading(String title){
		if(downloadingNames.contains(title)){
			downloadingNames.remove(title);
		}
	}

	/**
	 * Runs the script only when the current activity is MYAccountActivity; otherwise the text
	 * change is dropped.
	 */
	private void callWebScript(String script){
		if(ScreenUtils.getActivity() instanceof MYAccountActivity){
			((MYAccountActivity)ScreenUtils.getActivity()).evaluateScript(script);
		}
	}

	/**
	 * Static and holding no outer reference; every case reaches the manager through getInstance.
	 * The codes are 10000 login finished, 10001 bitmap loaded, 10002 float clicked, 10003 progress
	 * and 10004 failure.
	 */
	private static class MessageHandler extends Handler{

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				// float image loaded
				case 10001:
					// The FloatButton gets the handler so that its clicks arrive as 10002, and it
					// takes the floatVisible and badgeCount stored while the image was loading.
					Bitmap bitmap = (Bitmap)msg.obj;
					getInstance().floatWidget = new FloatButton(ScreenUtils.getActivity(), bitmap, getInstance().handler);
					getInstance().floatWidget.setShownInActivity(ScreenUtils.getActivity(), getInstance().floatVisible);
					getInstance().floatWidget.setBadgeVisible(getInstance().badgeCount > 0);
					break;
				// float button clicked
				case 10002:
					getInstance().openUserCenter();
					break;
				// login finished
				case 10000:
					if(getInstance().updateAvailable){
						getInstance().showUpdateDialog();
					}else{
						getInstance().finishLogin();
					}
					break;
				// download progress
				case 10003:
					// The service sends every number as a string in the Bundle, and each is parsed
					// to an int here.
					String title = msg.getData().getString("MYPass_TITLE");
					int progress = Integer.parseInt(msg.getData().getString("MYPass_Progress"));
					int downloadSize = Integer.parseInt(msg.getData().getString("MYPass_Download_Size"));
					int totalSize = Integer.parseInt(msg.getData().getString("MYPass_Totle_Size"));
					String packageName = msg.getData().getString("MYPass_Package_Name");
					String progressText = String.format(Locale.getDefault(),LocalizedText.getText(TextKey.MY_LOCATION_DOWNLOAD_ING_TIP),progress,downloadSize,totalSize);
					// During a self-update, progress goes to the progress dialog. Otherwise it
					// goes to the web button, but only when the package matches downloadPackage.
					// Example: downloading game A and then opening game B's page leaves B's button
					// untouched by A's progress.
					if(getInstance().updateAvailable){
						ScreenUtils.showProgressText(progressText);
						if(progress >= 100){
							ScreenUtils.hideProgress();
						}
					}else{
						String newBtnText = progressText;
						if(progress >= 100){
							newBtnText = LocalizedText.getText(TextKey.MY_LOCATION_PLAY);
						}
						if(packageName != null && packageName.equals(getInstance().downloadPackage)){
							getInstance().callWebScript("change_btn_text('" + newBtnText + "')");
						}
					}

					// At 100 percent msg.obj carries the downloaded File. The installer is
					// launched right away in both cases. During an update a dialog also appears:
					// its retry button runs the installer again and its cancel button brings the
					// update dialog back. For other downloads the title is removed so the download
					// can be started again.
					if(progress >= 100){
						final File file = (File)msg.obj;
						if(getInstance().updateAvailable){
							ScreenUtils.showDialog(LocalizedText.getText(TextKey.MY_LOCATION_INSTALL), LocalizedText.getText(TextKey.MY_LOCATION_TIP_INSTALL),
									LocalizedText.getText(TextKey.MY_LOCATION_RETRY),new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ScreenUtils.installApk(ScreenUtils.getActivity(),file);
										}
									}
									,LocalizedText.getText(TextKey.MY_LOCATION_CANCEL),new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ScreenUtils.dismissDialog();
											getInstance().showUpdateDialog();
										}
									});
						}else{
							getInstance().removeDownloading(title);
						}
						ScreenUtils.installApk(ScreenUtils.getActivity(),file);
					}
					break;
				// download failed
				case 10004:
					// On failure the title is dropped from downloadingNames, so a new tap can
					// retry.
					String errorTitle = msg.getData().getString("MYPass_TITLE");
					ScreenUtils.showToast(ScreenUtils.getActivity(),errorTitle + LocalizedText.getText(TextKey.MY_LOCATION_DOWNLOAD_FAILED));
					getInstance().removeDownloading(errorTitle);
					break;
				default:
					break;
			}
		}
	}
}
