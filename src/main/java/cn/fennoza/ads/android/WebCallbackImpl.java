package cn.fennoza.ads.android;

import android.webkit.WebView;

/**
 * Starts a pending transition and the impression images when an ad view's page finished.
 */
final class WebCallbackImpl implements WebCallback {
	final SmartAdView view;

	WebCallbackImpl(SmartAdView view) {
		this.view = view;
	}

	public void onPageFinished(WebView webView, String url) {
		// A transition asked for before the page finished runs now, with the banner's effective
		// type.
		if (view.animationPending)
			SmartAdView.sendAnimation(view, SMAdBannerView.getEffectiveAnimationType());
		// impression images load only while the banner is on screen
		if (view.bannerShown)
			view.loadImages();
		else
			view.imagesPending = true;
	}
}
