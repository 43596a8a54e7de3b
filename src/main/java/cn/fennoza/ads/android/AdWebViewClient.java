package cn.fennoza.ads.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The client of the offscreen WebView of AdUtils.loadInWebView: when the
 * package is installed, a link launches it instead of loading.
 */
final class AdWebViewClient extends WebViewClient {

    private final String packageName;

    AdWebViewClient(String packageName, String openType) {
        this.packageName = packageName;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return AdUtils.launchApp(view.getContext(), packageName);
    }
}
