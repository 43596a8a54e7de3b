/*
 * Tests interstitial ads, using the interstitial the example activity shows on its own and further
 * SMAdInterstitial objects whose listener comes from recorder(). The tests wait on recorded event
 * strings and check when show() returns true or false, including that only one interstitial is on
 * screen at a time. find() walks a dialog's view tree for its WebView so the loaded page and the
 * beacon script can be read.
 */
package cn.fennoza.ads.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.fennoza.ads.example.ExampleActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /** The example shows its interstitial once received; a second one waits for the dismiss. */
    @Test
    public void showsOncePerAdAndOneAtATime() {
        ExampleActivity activity = TestSupport.startExample();
        SMAdInterstitial first = activity.interstitial;
        TestSupport.await(() -> activity.events.contains("interstitial onShowAd"));
        assertTrue(activity.events.contains("interstitial show() true"));
        // A second show() of an ad already shown returns false.
        assertFalse(first.show());

        List<String> events = new ArrayList<>();
        SMAdInterstitial next = new SMAdInterstitial(activity, "int00002");
        next.setSMAdInterstitialListener(recorder(events));
        next.requestAd();
        TestSupport.await(() -> events.contains("onReceivedAd"));
        // A received ad still cannot show while another interstitial is on screen.
        assertFalse(next.show());

        // Dismissing the first frees the screen, so the next show() succeeds.
        first.interstitialView.dismiss();
        TestSupport.await(() -> activity.events.contains("interstitial onDismissAd"));
        assertTrue(next.show());
        TestSupport.await(() -> events.contains("onShowAd"));
        // The interstitial's web view sits inside its dialog window's decor view.
        WebView web = find(next.interstitialView.getWindow().getDecorView());
        TestSupport.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("int00002"));
        // shown, so its impression images load once the page finished
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://srv1.example/page/");
        // in the beacon's string, where each / is escaped
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("img\\/int00002.gif"));
    }

    @Test
    public void refusesShowWithoutAdAndBadAdSpaceId() {
        ExampleActivity activity = TestSupport.startExample();
        List<String> events = new ArrayList<>();
        // "int0001" has one digit fewer than "int00002" and is reported as INVALID_ID.
        SMAdInterstitial ad = new SMAdInterstitial(activity, "int0001");
        ad.setSMAdInterstitialListener(recorder(events));
        // show() returns false before any ad has been requested.
        assertFalse(ad.show());

        ad.requestAd();
        TestSupport.await(() -> events.contains("onFailedToReceiveAd INVALID_ID"));
        for (String uri : TestSupport.server().getRequests()) {
            // The trailing & matches the id only when another parameter follows it, so a longer id
            // that starts with it does not count.
            assertFalse(uri, uri.contains("pos=int0001&"));
        }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The condition checks for ViewGroup before each cast, so a leaf that is not a WebView
        // gives null; children are searched depth-first and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = find(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private static SMAdInterstitialListener recorder(List<String> events) {
        return (SMAdInterstitialListener) Proxy.newProxyInstance(
                SMAdInterstitialListener.class.getClassLoader(),
                new Class<?>[] { SMAdInterstitialListener.class },
                (proxy, method, args) -> {
                    // Same recording scheme as the banner tests: method name plus the second
                    // argument when there are two or more.
                    events.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                });
    }
}
