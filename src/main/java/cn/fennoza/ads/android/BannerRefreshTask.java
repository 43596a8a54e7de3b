package cn.fennoza.ads.android;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Runs every 2 seconds on the banner's refresh timer and asks for a new ad every 30 seconds.
 */
final class BannerRefreshTask extends TimerTask {

    /**
     * With 2 added to the view's count on each run, the 15th run reaches 30. The count then goes
     * back to 0 and one request is posted.
     */
    private static final int REFRESH_SECONDS = 30;

    private final SMAdBannerView view;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    BannerRefreshTask(SMAdBannerView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (SMAdBannerView.increaseRetryCount(view, 2) < REFRESH_SECONDS) {
            return;
        }
        SMAdBannerView.resetRetryCount(view, 0);
        // A TimerTask runs on the timer's own thread, so the ad request is posted to the main
        // thread.
        mainHandler.post(new Runnable() {
            public void run() {
                SMAdBannerView.requestAd(view);
            }
        });
    }
}
