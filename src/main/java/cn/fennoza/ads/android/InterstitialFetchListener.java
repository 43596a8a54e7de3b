/*
 * Relays each ad view event to the matching method of the interstitial's listener, reading the
 * listener anew on each call so one set or cleared later is honoured; app suspend and resume
 * become leave and return.
 */
package cn.fennoza.ads.android;

/**
 * Forwards the ad view's events to the interstitial's listener.
 */
final class InterstitialFetchListener implements ExpandListener {

	private final SMAdInterstitial interstitial;

	InterstitialFetchListener(SMAdInterstitial interstitial) {
		this.interstitial = interstitial;
	}

	public void onExpand() {
		if (interstitial.listener != null)
			interstitial.listener.onExpandAd(interstitial);
	}

	public void onCloseExpand() {
		if (interstitial.listener != null)
			interstitial.listener.onCloseExpandAd(interstitial);
	}

	public void onClick() {
		if (interstitial.listener != null)
			interstitial.listener.onClickAd(interstitial);
	}

	public void onAppSuspend() {
		if (interstitial.listener != null)
			interstitial.listener.onLeaveApplication(interstitial);
	}

	public void onAppResume() {
		if (interstitial.listener != null)
			interstitial.listener.onReturnToApplication(interstitial);
	}
}
