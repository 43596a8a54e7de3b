/*
 * Builds and sends the interstitial ad request once setup reports ready, or reports a setup
 * failure through the interstitial's main-thread handler.
 */
package cn.fennoza.ads.android;

import android.app.Activity;

/**
 * Once the device and config are known, asks the server for an interstitial ad.
 */
final class InterstitialRequestListener implements AdRequestListener {

	private final SMAdInterstitial interstitial;

	InterstitialRequestListener(SMAdInterstitial interstitial) {
		this.interstitial = interstitial;
	}

	public void onRequestReady() {
		SMAdInterstitial ad = interstitial;
		Activity activity = ad.activity;
		ad.adRequestBuilder = AdRequestBuilder.getInstance();
		ad.adLoader = new AdLoader(activity, ad.adSpaceId);
		// The callback is attached before load, so this request's result has a receiver.
		ad.adLoader.setCallback(ad.adCallback);

		String appid = SMAdManager.getApplicationId();
		String deviceId = DeviceInfo.getInstance().getDeviceId();
		int[] size = AdUtils.getScreenSize(activity);
		String density = String.valueOf(AdUtils.getDensity(activity));
		String url;
		// Mode 1 sends app and client details, which are also stored in SMAdManager; any other
		// mode sends the channel and session id. Both send ad type "2", the screen size and the
		// density.
		if (SMAdManager.getRequestMode(2) == 1) {
			String clientInfo = ClientInfo.getInstance().collect(activity);
			SMAdManager.setClientInfo(clientInfo);
			url = ad.adRequestBuilder.buildCs3Url(appid, ad.adSpaceId, "2", deviceId,
					ad.adSize, 0, AdLog.getVersion(), SMAdManager.getAppState(activity),
					SMAdBannerView.animationType, SMAdInterstitial.getAnimationType(),
					clientInfo, size[0], size[1], density);
		} else {
			url = ad.adRequestBuilder.buildCs3PacUrl(appid, ad.adSpaceId, "2", deviceId,
					ad.adSize, 0, AdLog.getVersion(), SMAdManager.getChannel(),
					SessionInfo.getSessionId(), null, 0L, size[0], size[1], density);
		}
		ad.adLoader.load(url);
	}

	public void onRequestFailed(SMRequestEventCode code) {
		// Sent through the handler, so the listener hears of the failure on the main thread.
		InterstitialHandler.sendError(interstitial, code);
	}
}
