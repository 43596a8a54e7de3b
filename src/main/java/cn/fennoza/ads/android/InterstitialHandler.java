package cn.fennoza.ads.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Tells the interstitial's listener on the main thread: 4 = failed to receive an ad
 * (the code in the bundle as "error").
 */
final class InterstitialHandler extends Handler {

	private final SMAdInterstitial interstitial;

	InterstitialHandler(SMAdInterstitial interstitial) {
		super(Looper.getMainLooper());
		this.interstitial = interstitial;
	}

	@Override
	public void handleMessage(Message msg) {
		// Other message numbers are ignored. Message 4 is the same failure message the banner
		// uses.
		if (msg.what == 4 && interstitial.listener != null) {
			interstitial.listener.onFailedToReceiveAd(interstitial,
					(SMRequestEventCode) msg.getData().getSerializable("error"));
		}
	}

	/**
	 * The failure is posted rather than called, so the listener hears it on the main thread
	 * whatever thread failed.
	 */
	static void sendError(SMAdInterstitial interstitial, SMRequestEventCode code) {
		Message msg = interstitial.handler.obtainMessage(4);
		msg.getData().putSerializable("error", code);
		interstitial.handler.sendMessage(msg);
	}
}
