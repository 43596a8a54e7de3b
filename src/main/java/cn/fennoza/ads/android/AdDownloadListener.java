package cn.fennoza.ads.android;

import android.content.Context;
import android.webkit.DownloadListener;

/**
 * The download listener of the offscreen WebView of AdUtils.loadInWebView:
 * launches the package when it is installed, else downloads it.
 */
final class AdDownloadListener implements DownloadListener {

    private final Context context;

    private final String packageName;

    AdDownloadListener(Context context, String packageName, String openType) {
        this.context = context;
        this.packageName = packageName;
    }

    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {
        if (!AdUtils.launchApp(context, packageName)) {
            // no version is known here
            AdUtils.startDownload("0", url, AdUtils.getTempDir() + packageName
                    + ".apk", packageName);
        }
    }
}
