package cn.fennoza.ads.android;

import android.os.Message;

/**
 * Shows a loaded ad in the banner and tells the banner's listener.
 */
final class BannerLoaderCallback implements AdLoaderCallback {

    private final SMAdBannerView view;

    BannerLoaderCallback(SMAdBannerView view) {
        this.view = view;
    }

    public void onAdLoaded(AdLoader.Ad ad) {
        // a reset banner has no ad view
        if (view.adView == null) {
            return;
        }
        // sizes are in pixels, as the banner's own adWidth and adHeight
        if (ad.width > 0 && ad.height > 0) {
            view.measuredWidth = ad.width;
            view.measuredHeight = ad.height;
            SMAdBannerView.enableCustomSize(view, true);
        } else {
            ad.width = view.adWidth;
            ad.height = view.adHeight;
        }
        ad.showIn(view.adView);
        if (view.handler != null) {
            view.handler.sendEmptyMessage(2);
        }
        if (ad.refresh == 0) {
            SMAdBannerView.stopRefresh(view, true);
        }
    }

    public void onAdFailed(SMRequestEventCode code) {
        if (view.handler != null) {
            Message msg = view.handler.obtainMessage(4);
            msg.getData().putSerializable("error", code);
            view.handler.sendMessage(msg);
        }
    }
}
