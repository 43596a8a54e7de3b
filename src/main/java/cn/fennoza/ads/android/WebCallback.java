package cn.fennoza.ads.android;

import android.webkit.WebView;

/**
 * Told by AdWebView when its page finished loading.
 */
interface WebCallback {
	/**
	 * Receives the web view and the URL that finished loading.
	 */
	void onPageFinished(WebView view, String url);
}
