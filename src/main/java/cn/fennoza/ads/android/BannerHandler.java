/*
 * Runs on the main looper and turns the banner's message codes into work. Codes 0, 1, 2 and 4 call
 * the banner's listener, 3 stops media that the ad's web view owns, and 5 and 6 forward to the
 * SmartAdView. The listener and ad view are read from the banner for each message, so changes made
 * between messages are seen.
 */
package cn.fennoza.ads.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers a banner's events on the main thread.
 */
final class BannerHandler extends Handler {

    private final SMAdBannerView view;

    BannerHandler(SMAdBannerView view) {
        // Bound to the main looper, so messages sent from any thread are handled on the UI thread.
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        SMAdBannerListener listener = view.listener;
        SmartAdView adView = view.adView;
        switch (msg.what) {
            case 0:
                if (listener != null) {
                    // The code travels in the message's Bundle under "msg", while code 4 uses the
                    // key "error"; a missing key gives null.
                    listener.onAttachedToScreen(view,
                            (SMRequestEventCode) msg.getData().getSerializable("msg"));
                }
                break;
            case 1:
                if (listener != null) {
                    listener.onDetachedFromScreen(view);
                }
                break;
            case 2:
                if (listener != null) {
                    listener.onReceivedAd(view);
                }
                break;
            case 3:
                // stops the media the ad plays
                if (adView != null && VideoPlayerManager.isActive()) {
                    VideoPlayerManager player = VideoPlayerManager.getInstance(view.getContext());
                    // Only media owned by this ad's web view is released, so other playback keeps
                    // running.
                    if (player.isOwnedBy(adView.webView)) {
                        player.release();
                    }
                }
                break;
            case 4:
                if (listener != null) {
                    listener.onFailedToReceiveAd(view,
                            (SMRequestEventCode) msg.getData().getSerializable("error"));
                }
                break;
            case 5:
                if (adView != null) {
                    adView.resetShown();
                }
                break;
            case 6:
                if (adView != null) {
                    adView.onWindowVisible();
                }
                break;
            default:
                break;
        }
    }
}
