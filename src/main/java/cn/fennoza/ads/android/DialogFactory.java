package cn.fennoza.ads.android;

import android.app.Activity;

/**
 * Makes the ad views and the dialogs they open.
 */
final class DialogFactory {
	private static DialogFactory instance;

	private DialogFactory() {
	}

	static DialogFactory getInstance() {
		if (instance == null)
			instance = new DialogFactory();
		return instance;
	}

	// Nothing needs preparing before a dialog is made.
	static void init() {
	}

	// An ad view over a new web view whose page reaches it as window.srmaiNative.
	static SmartAdView createView(Activity activity, ExpandOptions options, int type) {
		AdWebView webView = new AdWebView(activity);
		SmartAdView view = new SmartAdView(activity, webView);
		// The name must match what pages call; for example, ExpandDialog's back key runs
		// window.srmaiNative.close().
		webView.addJavascriptInterface(view, "srmaiNative");
		return view;
	}

	// kind 0: the expanded ad's web view full screen; kind 2: the in-app browser.
	static ExpandDialog create(Activity activity, DialogConfig config, int unused, int kind,
			AdWebView webView) {
		// config and the unused int are not read. Kind 2 makes the browser, and any other kind
		// wraps webView.
		return new ExpandDialog(activity, kind, webView);
	}
}
