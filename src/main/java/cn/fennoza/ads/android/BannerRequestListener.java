package cn.fennoza.ads.android;

import android.os.Message;

/**
 * Starts a banner's first ad request, and its refresh, once the SDK's request setup is ready.
 */
final class BannerRequestListener implements AdRequestListener {

    private final SMAdBannerView view;

    BannerRequestListener(SMAdBannerView view) {
        this.view = view;
    }

    public void onRequestReady() {
        // The first ad is asked for at once, and the refresh timer then takes over.
        SMAdBannerView.requestAd(view);
        SMAdBannerView.enableRefresh(view, true);
        SMAdBannerView.startRefresh(view, true);
    }

    public void onRequestFailed(SMRequestEventCode code) {
        // A failure goes to the banner's handler as message 4, with the code under "error". With
        // no handler it is dropped.
        if (view.handler != null) {
            Message msg = view.handler.obtainMessage(4);
            msg.getData().putSerializable("error", code);
            view.handler.sendMessage(msg);
        }
    }
}
