/*
 * Stops the banner's periodic refresh when the screen-off broadcast arrives by cancelling its
 * refresh timer, if one exists, and clearing the banner's reference to it.
 */
package cn.fennoza.ads.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.Timer;

/**
 * Stops a banner's refresh while the screen is off.
 */
final class BannerScreenOffReceiver extends BroadcastReceiver {

    private final SMAdBannerView view;

    BannerScreenOffReceiver(SMAdBannerView view) {
        this.view = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timer timer = view.refreshTimer;
        if (timer != null) {
            // A cancelled Timer can never schedule again, so the reference is cleared below
            // instead of being kept for reuse.
            timer.cancel();
        }
        SMAdBannerView.clearRefreshTimer(view, null);
    }
}
