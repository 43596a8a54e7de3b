/*
 * Receives AdRequest's outcome on the main thread: either ready or a failure code.
 */
package cn.fennoza.ads.android;

interface AdRequestListener {
    void onRequestReady();

    void onRequestFailed(SMRequestEventCode code);
}
