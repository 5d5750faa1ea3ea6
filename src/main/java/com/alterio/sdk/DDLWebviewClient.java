/*
 * Logs each navigation with the host activity's class name, then loads the URL in the same WebView
 * and returns true so WebView does not load it a second time.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alterio.sdk.util.Utils;

/**
 * 支付网页的 WebViewClient：页面内的跳转留在本 WebView 中打开，不交给外部浏览器。
 */
public class DDLWebviewClient extends WebViewClient {

	private Activity mActivity;

	public DDLWebviewClient(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Utils.showLogD(true, mActivity.getClass().getSimpleName() + " load in view:" + url);
		view.loadUrl(url);
		return true;
	}
}
