package cn.fennoza.ads.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests the URL (type 3 of AdUtils.startTypedTask); the answer is dropped.
 */
final class TypedTask implements Runnable {

    private final String url;

    TypedTask(String data) {
        this.url = data;
    }

    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[1024];
            while (in.read(buf) != -1) {
            }
            in.close();
        } catch (IOException e) {
            AdLog.debug("Request failed: " + url);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
