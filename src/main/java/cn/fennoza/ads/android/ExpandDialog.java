/*
 * Shows a web view in a full-screen dialog: either the expanded ad's own web view alone or, for
 * kind 2, a new JavaScript-enabled web view above a bar of back, forward, reload and close
 * buttons. While the dialog shows, the owner activity takes the dialog's requested orientation,
 * and onStop restores the owner's own. loadPage starts a PageLoader thread for each page.
 */
package cn.fennoza.ads.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A full-screen dialog: the expanded ad (kind 0) or the in-app browser (kind 2).
 */
final class ExpandDialog extends Dialog implements View.OnClickListener {
	int loadCount = 0;
	private final Activity owner;
	final WebView webView;
	private final boolean browser;
	/**
	 * The main-thread handler given to each PageLoader.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int orientation;
	private int ownerOrientation;
	private ImageButton back;
	private ImageButton forward;
	private ImageButton refresh;
	private ImageButton close;

	ExpandDialog(Activity activity, int kind, AdWebView adWebView) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		owner = activity;
		// The dialog starts with the activity's current requested orientation, so showing it
		// changes nothing unless setOrientation was called.
		orientation = activity.getRequestedOrientation();
		// Any kind other than 2 is treated as the expanded ad.
		browser = kind == 2;
		FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (!browser) {
			webView = adWebView;
			FrameLayout layout = new FrameLayout(activity);
			// The given web view must not already have a parent, or addView throws.
			layout.addView(webView, fill);
			setContentView(layout);
			return;
		}
		// PageLoader takes the web view's context for the activity
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links in this web view instead of passing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		LinearLayout bar = new LinearLayout(activity);
		back = addButton(bar, android.R.drawable.ic_media_previous);
		forward = addButton(bar, android.R.drawable.ic_media_next);
		refresh = addButton(bar, android.R.drawable.ic_menu_rotate);
		close = addButton(bar, android.R.drawable.ic_menu_close_clear_cancel);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets the web view take all the height the button bar leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	private ImageButton addButton(LinearLayout bar, int icon) {
		ImageButton button = new ImageButton(owner);
		button.setImageResource(icon);
		button.setOnClickListener(this);
		// Width 0 with weight 1 splits the bar's width equally among the visible buttons.
		bar.addView(button, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public void onClick(View v) {
		if (v == back) {
			if (webView.canGoBack())
				webView.goBack();
		} else if (v == forward) {
			if (webView.canGoForward())
				webView.goForward();
		} else if (v == refresh) {
			webView.reload();
		} else if (v == close) {
			dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		if (browser) {
			super.onBackPressed();
			return;
		}
		// the ad view's close collapses the ad and dismisses this dialog
		webView.loadUrl("javascript:window.srmaiNative.close()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Saved at each start, so onStop restores whatever the owner requested just before this
		// dialog showed.
		ownerOrientation = owner.getRequestedOrientation();
		owner.setRequestedOrientation(orientation);
	}

	@Override
	protected void onStop() {
		owner.setRequestedOrientation(ownerOrientation);
		super.onStop();
	}

	// The owner activity's requested orientation while this dialog shows.
	void setOrientation(int orientation) {
		// The new value takes effect at the next onStart; a dialog already showing keeps the
		// orientation it applied.
		this.orientation = orientation;
	}

	void setSize(int w, int h) {
		getWindow().setLayout(w, h);
	}

	void setNavigation(boolean showBack, boolean showForward, boolean showRefresh) {
		// Only kind 2 has these buttons; on the expanded-ad kind they are null, so call this only
		// on browser dialogs.
		back.setVisibility(showBack ? View.VISIBLE : View.GONE);
		forward.setVisibility(showForward ? View.VISIBLE : View.GONE);
		refresh.setVisibility(showRefresh ? View.VISIBLE : View.GONE);
	}

	// The other arguments are the caller's fixed call; the page is loaded as the ad's is.
	void loadPage(String url, String a, String b, int c, String d, String e, int f, int g, int h,
			String channelId, String sourceId) {
		// loadCount goes up before the loader is built, so the first load carries 1; the load runs
		// on its own thread.
		new Thread(new PageLoader(url, ++loadCount, webView, handler, null, this)).start();
	}
}
