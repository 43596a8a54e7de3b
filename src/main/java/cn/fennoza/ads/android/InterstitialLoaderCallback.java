/*
 * On a loaded ad, builds an ad view wired to the interstitial's event relay, fills it and wraps it
 * in a new dialog, then sets state 2; on failure it resets state to 0 and reports through the
 * interstitial's main-thread handler.
 */
package cn.fennoza.ads.android;

/**
 * Puts a loaded ad into a new ad view and dialog, ready for SMAdInterstitial.show().
 */
final class InterstitialLoaderCallback implements AdLoaderCallback {

	private final SMAdInterstitial interstitial;

	InterstitialLoaderCallback(SMAdInterstitial interstitial) {
		this.interstitial = interstitial;
	}

	public void onAdLoaded(AdLoader.Ad ad) {
		SmartAdView view = DialogFactory.createView(interstitial.activity, new ExpandOptions(), 2);
		// Set before showIn, so events raised while the ad is shown already reach the
		// interstitial.
		view.setListener(interstitial.fetchListener);
		ad.showIn(view);
		interstitial.interstitialView = new InterstitialDialog(interstitial, view);
		interstitial.state = 2;
		if (interstitial.listener != null) {
			interstitial.listener.onReceivedAd(interstitial);
		}
	}

	public void onAdFailed(SMRequestEventCode code) {
		interstitial.state = 0;
		InterstitialHandler.sendError(interstitial, code);
	}
}
