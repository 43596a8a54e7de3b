/*
 * Fetches an ad description over HTTP on a new thread and parses the JSON into an Ad. When the
 * page is a .zip, it also downloads and unpacks the archive into the temp dir and points the Ad at
 * its index.html. The outcome is posted to the main looper, where the callback from setCallback
 * receives onAdLoaded with the Ad or onAdFailed with a code. fetch is static and is also used by
 * AdRequest for its config request.
 */
package cn.fennoza.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads an ad answer (a JSON object) and hands the ad to its callback on the main thread.
 */
final class AdLoader {
    private final String adSpaceId;
    /**
     * Not final, and read only when the result is delivered on the main thread, so a callback set
     * or cleared after load but before delivery is the one that applies.
     */
    private AdLoaderCallback callback;

    AdLoader(Context context, String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    void setCallback(AdLoaderCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call starts its own thread, so two loads in flight deliver independently, in whichever
     * order they finish.
     */
    void load(final String url) {
        new Thread(new Runnable() {
            public void run() {
                Ad ad = null;
                // Starts as INTERNAL_ERROR, so invalid JSON or an answer without page reports that
                // code; only an IOException changes it to NETWORK_ERROR.
                SMRequestEventCode code = SMRequestEventCode.INTERNAL_ERROR;
                try {
                    JSONObject o = new JSONObject(new String(fetch(url), "UTF-8"));
                    // An answer without a page field means no ad, not an error.
                    if (o.has("page")) {
                        ad = new Ad(o);
                        // The check ignores case, so "AD.ZIP" also counts.
                        if (ad.page.toLowerCase().endsWith(".zip")) {
                            ad.page = unpack(ad.page);
                        }
                    }
                } catch (IOException e) {
                    code = SMRequestEventCode.NETWORK_ERROR;
                } catch (JSONException e) {
                    // no ad
                }
                // Copied into final locals so that the posted Runnable can read them.
                final Ad result = ad;
                final SMRequestEventCode failure = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // With no callback set, the result is dropped.
                        if (callback == null) {
                            return;
                        }
                        if (result != null) {
                            callback.onAdLoaded(result);
                        } else {
                            callback.onAdFailed(failure);
                        }
                    }
                });
            }
        }).start();
    }

    // downloads the package into the temp dir, unzips it there, returns its index.html path
    private String unpack(String zipUrl) throws IOException {
        File dir = new File(AdUtils.getTempDir());
        dir.mkdirs();
        // The file is named after the ad space id, so a later load for the same space overwrites
        // the earlier zip and reuses the same target folder.
        File zip = new File(dir, adSpaceId + ".zip");
        FileOutputStream out = new FileOutputStream(zip);
        try {
            out.write(fetch(zipUrl));
        } finally {
            out.close();
        }
        File target = new File(dir, adSpaceId);
        AdUtils.unzip(zip.getPath(), target.getPath());
        // Example: with temp dir /t and id s1, the result is /t/s1/index.html as an absolute path.
        return new File(target, "index.html").getAbsolutePath();
    }

    // GET, the whole body; any answer but 200 is an IOException
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading each wait at most 10 s, and a timeout surfaces as an
            // IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 8 KiB chunks until end of stream, and holds the whole body in memory.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * One ad of the answer.
     */
    static final class Ad {
        /**
         * A path or URL to the ad page; after unpacking, it is the local path of index.html.
         */
        String page;
        int width;
        int height;
        String click;
        String[] clicks;
        String suffix;
        List images;
        String stats;
        int type;
        int mode;
        int index;
        String sid;
        String cid;
        int refresh;

        Ad(JSONObject o) throws JSONException {
            page = o.getString("page");
            // optInt gives 0 when the key is absent, and BannerLoaderCallback treats a zero size
            // as a signal to use the banner's own size.
            width = o.optInt("width");
            height = o.optInt("height");
            // The null fallback leaves the field null, not empty, when the key is absent.
            click = o.optString("click", null);
            JSONArray a = o.optJSONArray("clicks");
            if (a != null) {
                clicks = new String[a.length()];
                for (int i = 0; i < clicks.length; i++) {
                    clicks[i] = a.getString(i);
                }
            }
            suffix = o.optString("suffix", null);
            a = o.optJSONArray("images");
            if (a != null) {
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < a.length(); i++) {
                    list.add(a.getString(i));
                }
                images = list;
            }
            stats = o.optString("stats", null);
            type = o.optInt("type");
            mode = o.optInt("mode");
            index = o.optInt("index");
            sid = o.optString("sid", null);
            cid = o.optString("cid", null);
            // A refresh of 0, which is also the value when the key is absent, makes
            // BannerLoaderCallback stop the banner's refresh.
            refresh = o.optInt("refresh");
        }

        /**
         * Passes the fields in loadAd's parameter order; refresh is not passed, and the caller
         * reads it instead.
         */
        void showIn(SmartAdView view) {
            view.loadAd(page, width, height, click, type, clicks, suffix, images, stats, mode,
                    index, sid, cid);
        }
    }
}
