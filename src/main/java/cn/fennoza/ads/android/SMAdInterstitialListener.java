package cn.fennoza.ads.android;

/**
 * Receives the events of an {@link SMAdInterstitial}.
 */
public interface SMAdInterstitialListener {

	/**
	 * An ad was received; {@link SMAdInterstitial#show()} can show it now.
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onReceivedAd(SMAdInterstitial interstitial);

	/**
	 * No ad was received.
	 * 
	 * @param interstitial
	 *            the interstitial
	 * @param code
	 *            why, e.g. INVALID_ID or NETWORK_ERROR
	 */
	void onFailedToReceiveAd(SMAdInterstitial interstitial, SMRequestEventCode code);

	/**
	 * The ad is on screen.
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onShowAd(SMAdInterstitial interstitial);

	/**
	 * The ad was closed; another interstitial can be shown now.
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onDismissAd(SMAdInterstitial interstitial);

	/**
	 * The user clicked the ad.
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onClickAd(SMAdInterstitial interstitial);

	/**
	 * The ad expanded.
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onExpandAd(SMAdInterstitial interstitial);

	/**
	 * The expanded ad was closed.
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onCloseExpandAd(SMAdInterstitial interstitial);

	/**
	 * The ad covers the application or leaves it (expand, browser, video).
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onLeaveApplication(SMAdInterstitial interstitial);

	/**
	 * The user is back in the application.
	 * 
	 * @param interstitial
	 *            the interstitial
	 */
	void onReturnToApplication(SMAdInterstitial interstitial);
}
