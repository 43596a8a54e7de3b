package cn.fennoza.ads.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a banner's refresh again when the screen is on.
 */
final class BannerScreenOnReceiver extends BroadcastReceiver {

    private final SMAdBannerView view;

    BannerScreenOnReceiver(SMAdBannerView view) {
        this.view = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This pairs with BannerScreenOffReceiver, which cancels and clears the refresh timer when
        // the screen goes off.
        SMAdBannerView.startRefresh(view, true);
    }
}
