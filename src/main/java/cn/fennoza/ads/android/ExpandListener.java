package cn.fennoza.ads.android;

/**
 * The events of an ad view, forwarded to the banner's or interstitial's listener.
 */
interface ExpandListener {

    void onExpand();

    void onCloseExpand();

    void onClick();

    /**
     * Called when the ad takes the user out of the app; onAppResume is called on return.
     */
    void onAppSuspend();

    void onAppResume();
}
