package cn.fennoza.ads.android;

/**
 * Receives the events of an {@link SMAdBannerView}; set it with
 * {@link SMAdBannerView#setSMAdBannerListener(SMAdBannerListener)}. Every method is called on
 * the main thread.
 */
public interface SMAdBannerListener {

    /**
     * The banner received an ad and shows it.
     *
     * @param view the banner
     */
    void onReceivedAd(SMAdBannerView view);

    /**
     * The banner got no ad.
     *
     * @param view the banner
     * @param code why: INVALID_ID, INTERNAL_ERROR, NETWORK_ERROR, PERMISSION_INCOMPLETE or
     *            INVALID_AREA_OR_BE_COVERED
     */
    void onFailedToReceiveAd(SMAdBannerView view, SMRequestEventCode code);

    /**
     * The banner was attached to the window.
     *
     * @param view the banner
     * @param code SUCCESS, or AD_TO_MUCH_ON_SCREEN when its ad space id is already shown in
     *            the activity, or INVALID_ID when it has none; the banner stops in both cases
     */
    void onAttachedToScreen(SMAdBannerView view, SMRequestEventCode code);

    /**
     * The banner was detached from the window.
     *
     * @param view the banner
     */
    void onDetachedFromScreen(SMAdBannerView view);

    /**
     * The user clicked the ad.
     *
     * @param view the banner
     */
    void onClickAd(SMAdBannerView view);

    /**
     * The ad expanded.
     *
     * @param view the banner
     */
    void onExpandAd(SMAdBannerView view);

    /**
     * The expanded ad closed.
     *
     * @param view the banner
     */
    void onCloseExpandAd(SMAdBannerView view);

    /**
     * The ad covers the application (expanded, or a page opened from it).
     *
     * @param view the banner
     */
    void onLeaveApplication(SMAdBannerView view);

    /**
     * The application is shown again after {@link #onLeaveApplication(SMAdBannerView)}.
     *
     * @param view the banner
     */
    void onReturnToApplication(SMAdBannerView view);
}
