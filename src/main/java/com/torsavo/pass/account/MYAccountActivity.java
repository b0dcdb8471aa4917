package com.torsavo.pass.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsavo.pass.common.LocalizedText;
import com.torsavo.pass.common.LocalizedText.TextKey;
import com.torsavo.pass.common.ScreenUtils;

import java.net.URLDecoder;

/**
 * Hosts the pass pages (login, user center, notice, preset) in a WebView and hands the page's
 * SDK links to AccountManager.
 */
public class MYAccountActivity extends Activity{
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PageClient());
		setContentView(webView);
		webView.loadUrl(AccountManager.getInstance().webUrl);
	}

	public void evaluateScript(String script){
		webView.evaluateJavascript(script, null);
	}

	@Override
	public void onBackPressed(){
		if(webView.canGoBack()){
			webView.goBack();
			return;
		}
		AccountManager manager = AccountManager.getInstance();
		if(manager.loginFlow){
			manager.loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, LocalizedText.getText(TextKey.MY_LOCATION_LOGIN_CANCEL), null);
		}
		finish();
	}

	/**
	 * The rest of the link after the decoded prefix, or null when the link has another prefix.
	 */
	private static String after(String url, String encodedPrefix){
		String prefix = ScreenUtils.decodeBase64(encodedPrefix);
		return url.startsWith(prefix) ? url.substring(prefix.length()) : null;
	}

	private class PageClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			AccountManager manager = AccountManager.getInstance();
			String rest;
			if((rest = after(url, AccountManager.encodedAlpha)) != null){
				finish();
				manager.handleLoginResult(rest);
			}else if(after(url, AccountManager.encodedBeta) != null){
				finish();
				manager.logout();
			}else if((rest = after(url, AccountManager.encodedGamma)) != null){
				manager.updateAccountInfo(rest);
			}else if((rest = after(url, AccountManager.encodedDelta)) != null){
				manager.updateBadge(rest);
			}else if((rest = after(url, AccountManager.encodedEpsilon)) != null){
				manager.refreshPackageButton(rest);
			}else if((rest = after(url, AccountManager.encodedZeta)) != null){
				manager.startPackageDownload(rest);
			}else if((rest = after(url, AccountManager.encodedEta)) != null){
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(rest, "UTF-8"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				for(String prefix : manager.getPrefixes()){
					if(url.startsWith(ScreenUtils.decodeBase64(prefix))){
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							ScreenUtils.showToast(MYAccountActivity.this, LocalizedText.getText(TextKey.MY_LOCATION_TIP_OPEN_INFO));
						}
						return true;
					}
				}
				return false;
			}
			return true;
		}
	}
}
