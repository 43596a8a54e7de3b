package cn.fennoza.ads.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.DisplayMetrics;

import cn.fennoza.ads.example.ExampleActivity;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The ad request as an app makes it: the example's banner (ad space ban00001) and interstitial
 * against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh process: statics reset, stand-in up, permissions granted. */
    private static void freshProcess() {
        // SMAdManager and the other singletons are static, so each case that needs a new process
        // calls this first.
        TestSupport.resetStatics();
        TestSupport.server();
        TestSupport.grantPermissions();
    }

    private static ExampleActivity launch() {
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    private static void awaitEvent(final ExampleActivity a, final String event) {
        TestSupport.await(() -> a.events.contains(event));
    }

    /** The last ad request the stand-in got for the banner. */
    private static String bannerRequest() {
        String url = null;
        for (String uri : TestSupport.server().getRequests()) {
            // The last match wins, so a later reload's request replaces an earlier one.
            if (uri.contains("/cs3/") && uri.contains("pos=ban00001")) {
                url = uri;
            }
        }
        return url;
    }

    @Test
    public void requestCarriesIdsSizeAndTargeting() {
        freshProcess();
        SMAdManager.setApplicationId(app(), "abcdef0123456789");
        SMAdManager.setKeyword("shoes");
        ExampleActivity a = launch();
        awaitEvent(a, "banner onReceivedAd");
        String url = bannerRequest();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // sw is the shorter side and sh the longer, whatever the orientation. For example, 480x800
        // gives sw=480 and sh=800 either way.
        int w = Math.min(dm.widthPixels, dm.heightPixels);
        int h = Math.max(dm.widthPixels, dm.heightPixels);
        assertTrue(url, url.contains("/cs3/abcdef0123456789?pos=ban00001&"));
        assertTrue(url, url.contains("&sw=" + w + "&sh=" + h + "&"));
        assertTrue(url, url.contains("&kwd=shoes&"));

        // no id set by the app: the manifest's meta-data gives it, and the channel
        freshProcess();
        // freshProcess cleared the id, so the manifest's meta-data supplies both the id and the
        // channel.
        a = launch();
        awaitEvent(a, "banner onReceivedAd");
        url = bannerRequest();
        assertTrue(url, url.contains("/cs3/1234567890abcdef?pos=ban00001&"));
        assertTrue(url, url.contains("&cid=example&"));
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        // a permission the library needs is missing
        freshProcess();
        // Denying this one permission is enough to get PERMISSION_INCOMPLETE.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        awaitEvent(launch(), "banner onFailedToReceiveAd PERMISSION_INCOMPLETE");

        // the ad server cannot be reached
        freshProcess();
        String port = System.getProperty("http.proxyPort");
        // Binding then closing port 0 gives a port nobody listens on, so the proxied request is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            awaitEvent(launch(), "banner onFailedToReceiveAd NETWORK_ERROR");
        } finally {
            // Restored so later cases reach the test server again.
            System.setProperty("http.proxyPort", port);
        }

        // an application id that is not 16 characters, set by the app and in the manifest
        freshProcess();
        // Both sources are invalid ("12345" in the manifest, "abc" from the app), so both ad types
        // report INVALID_ID.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString("FENNOZA_APPID", "12345");
        SMAdManager.setApplicationId(app(), "abc");
        ExampleActivity a = launch();
        awaitEvent(a, "banner onFailedToReceiveAd INVALID_ID");
        awaitEvent(a, "interstitial onFailedToReceiveAd INVALID_ID");
    }

    @Test
    public void dsFlag444StopsTheNextInit() {
        freshProcess();
        TestSupport.server().setDs("444");
        File flag = new File(app().getFilesDir(), "fennoza/ds");
        try {
            ExampleActivity a = launch();
            // both config answers are handled once both ads came
            awaitEvent(a, "banner onReceivedAd");
            awaitEvent(a, "interstitial onReceivedAd");
            // Checked only after both ads arrived, because both config answers have been handled
            // by then.
            assertTrue(flag.exists());

            // the next process reads the stored flag on init
            TestSupport.server().setDs("000");
            // Only the statics are reset; the server and the stored file stay, so the flag read on
            // init fails the banner even with ds "000".
            TestSupport.resetStatics();
            awaitEvent(launch(), "banner onFailedToReceiveAd INTERNAL_ERROR");
        } finally {
            TestSupport.server().setDs("000");
            // The flag is deleted so other cases start without it.
            flag.delete();
        }
    }

    @Test
    public void packagedAdAndNoAd() {
        freshProcess();
        TestSupport.server().setPackage(true);
        try {
            // a .zip package: the banner shows its unpacked index.html
            ExampleActivity a = launch();
            awaitEvent(a, "banner onReceivedAd");
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.banner.adView.webView)
                    .getLastLoadDataWithBaseURL();
            // The base URL is the unpacked folder with a trailing slash, so relative paths in
            // index.html resolve inside it.
            assertEquals(new File(AdUtils.getTempDir(), "ban00001") + "/", page.baseUrl);
            assertTrue(page.data, page.data.contains("Ad space ban00001"));
        } finally {
            TestSupport.server().setPackage(false);
        }

        // an answer without an ad
        freshProcess();
        TestSupport.server().setNoAd(true);
        try {
            // A missing ad is reported as INTERNAL_ERROR, not NETWORK_ERROR.
            awaitEvent(launch(), "banner onFailedToReceiveAd INTERNAL_ERROR");
        } finally {
            TestSupport.server().setNoAd(false);
        }
    }
}
