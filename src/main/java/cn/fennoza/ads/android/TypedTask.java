package cn.fennoza.ads.android;

import java.io.IOException;

/**
 * Requests the URL (type 3 of AdUtils.startTypedTask); the answer is dropped.
 */
final class TypedTask implements Runnable {

    private final String url;

    TypedTask(String data) {
        this.url = data;
    }

    public void run() {
        try {
            // The answer is discarded. Only IOException is caught; other exceptions end the
            // thread.
            AdLoader.fetch(url);
        } catch (IOException e) {
            AdLog.debug("Request failed: " + url);
        }
    }
}
