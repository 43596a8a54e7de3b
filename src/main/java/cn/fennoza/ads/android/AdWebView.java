/*
 * A JavaScript-enabled WebView that routes page events outward. Finished pages go to the
 * WebCallback, and followed links are recorded by the ExpandTracker. When the callback is a
 * WebCallbackImpl, links are opened through its ad view instead of in place. Full-screen custom
 * views are placed in a VideoPlayerLayout over the window's content frame. Callback and tracker
 * are optional and are set after construction.
 */
package cn.fennoza.ads.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * The web view that shows an ad page: links the page follows go to its ad view's open, and
 * the page's full-screen video is shown in a VideoPlayerLayout over the content.
 */
class AdWebView extends WebView {
	private WebCallback callback;
	private ExpandTracker tracker;
	private VideoPlayerLayout customView;

	AdWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (callback != null)
					callback.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (tracker != null)
					tracker.recordUrl(view.getUrl(), url);
				// With any other callback, or none, false is returned and the web view loads the
				// link itself.
				if (!(callback instanceof WebCallbackImpl))
					return false;
				((WebCallbackImpl) callback).view.open(url, true, true, true);
				// Returning true stops the web view from loading the link, because the ad view's
				// open has already taken it, with back, forward and refresh allowed.
				return true;
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback viewCallback) {
				// android.R.id.content must be reachable from the root view; otherwise
				// findViewById returns null and addView throws.
				FrameLayout content = (FrameLayout) getRootView().findViewById(android.R.id.content);
				customView = new VideoPlayerLayout(getContext(), view, 0, viewCallback);
				content.addView(customView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onHideCustomView() {
				// Guards against a hide with no prior show, or a second hide.
				if (customView != null) {
					customView.dismiss();
					customView = null;
				}
			}
		});
	}

	final void setAdSize(int w, int h) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// With no params yet, RelativeLayout params are created; with existing params, only width
		// and height change, and their type and other values are kept.
		if (params == null) {
			params = new RelativeLayout.LayoutParams(w, h);
		} else {
			params.width = w;
			params.height = h;
		}
		setLayoutParams(params);
	}

	final void setWebCallback(WebCallback callback) {
		this.callback = callback;
	}

	final void setTracker(ExpandTracker tracker) {
		this.tracker = tracker;
	}
}
