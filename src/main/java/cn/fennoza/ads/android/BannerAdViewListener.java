/*
 * Passes each expand-view event to the banner's SMAdBannerListener, with the banner as the source.
 * Every method reads view.listener at call time and does nothing while it is null.
 */
package cn.fennoza.ads.android;

/**
 * Forwards the ad view's events to the banner's listener.
 */
final class BannerAdViewListener implements ExpandListener {

    private final SMAdBannerView view;

    BannerAdViewListener(SMAdBannerView view) {
        this.view = view;
    }

    public void onExpand() {
        if (view.listener != null) {
            view.listener.onExpandAd(view);
        }
    }

    public void onCloseExpand() {
        if (view.listener != null) {
            view.listener.onCloseExpandAd(view);
        }
    }

    public void onClick() {
        if (view.listener != null) {
            view.listener.onClickAd(view);
        }
    }

    public void onAppSuspend() {
        if (view.listener != null) {
            view.listener.onLeaveApplication(view);
        }
    }

    public void onAppResume() {
        if (view.listener != null) {
            view.listener.onReturnToApplication(view);
        }
    }
}
