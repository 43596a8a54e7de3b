package cn.fennoza.ads.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Hands the answer of the page's proxy request to the ad view (message 17,
 * SmartAdView.handleResponse).
 */
final class ProxyCallback implements EventPayload {
	private final SmartAdView view;
	private final String url;

	ProxyCallback(SmartAdView view, String url) {
		this.view = view;
		this.url = url;
	}

	@Override
	public void onResponse(String response) {
		Handler handler = view.handler;
		// Without a handler the answer is dropped.
		if (handler == null)
			return;
		Message msg = handler.obtainMessage(17);
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("response", response);
		msg.setData(data);
		// This runs on the thread that made the request; the message carries the answer to the
		// handler's thread.
		handler.sendMessage(msg);
	}
}
