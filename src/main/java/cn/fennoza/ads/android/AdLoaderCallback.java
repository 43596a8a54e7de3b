/*
 * Receives AdLoader's result on the main thread: either the ad or a failure code.
 */
package cn.fennoza.ads.android;

interface AdLoaderCallback {
    void onAdLoaded(AdLoader.Ad ad);

    void onAdFailed(SMRequestEventCode code);
}
