/*
 * Runs each bridge message on the main looper. msg.what picks one of SmartAdView's static
 * handlers, and the message's data Bundle is passed to it.
 */
package cn.fennoza.ads.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs an ad view's bridge calls on the main thread.
 */
final class MessageHandler extends Handler {
	private final SmartAdView view;

	MessageHandler(SmartAdView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case 0:
			SmartAdView.handleExpand(view, data);
			break;
		case 1:
			// A close while expandState is 1 undoes a resize instead of closing a full expand.
			if (view.expandState == 1)
				SmartAdView.closeResized(view, data);
			else
				SmartAdView.handleClose(view, data);
			break;
		case 2:
			// The view is reset before the new content loads.
			SmartAdView.resetAd(view);
			SmartAdView.handleLoad(view, data);
			break;
		case 4:
			SmartAdView.startAnimation(view, data);
			break;
		case 8:
		// Codes 8 and 18 both open the internal browser; codes with no case are ignored.
		case 18:
			SmartAdView.openInternalBrowser(view, data);
			break;
		case 9:
			SmartAdView.fireError(view, data);
			break;
		case 10:
			SmartAdView.handleHide(view, data);
			break;
		case 11:
			SmartAdView.handleShow(view, data);
			break;
		case 12:
			SmartAdView.handlePlayVideo(view, data);
			break;
		case 13:
			SmartAdView.handlePlayAudio(view, data);
			break;
		case 14:
			SmartAdView.handleResize(view, data);
			break;
		case 15:
			SmartAdView.handleMediaOperate(view, data);
			break;
		case 16:
			SmartAdView.handleCustomClose(view, data);
			break;
		case 17:
			SmartAdView.handleResponse(view, data);
			break;
		default:
			break;
		}
	}
}
