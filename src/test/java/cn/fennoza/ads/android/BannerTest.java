/*
 * Exercises the banner view under Robolectric. Each test starts the example activity through
 * TestSupport, waits on recorded events or on the web view's last loaded page, and then checks the
 * HTML, requests, layout and listener callbacks that follow. Banners come either from the
 * example's layout (activity.banner) or from addBanner, whose dynamic-proxy listener turns each
 * callback into a string. page() reads what a banner's web view last got through
 * loadDataWithBaseURL. adRequests() counts the server's recorded ad requests for one ad space id,
 * so tests compare counts taken before and after an action.
 */
package cn.fennoza.ads.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

import cn.fennoza.ads.example.ExampleActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** The banner as an app uses it: from the example's layout or made in code, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * A fresh example activity for each test; tests read its layout banner and its list of
     * recorded event strings.
     */
    private ExampleActivity activity;

    @Before
    public void setUp() {
        // Starting the example attaches its layout banner, and tests then await that banner's
        // events without requesting an ad themselves.
        activity = TestSupport.startExample();
    }

    /** A banner made in code and added to the activity's content; its events go to the list. */
    private SMAdBannerView addBanner(String id, List<String> events) {
        // The listener is set before the banner is added to the content view, so callbacks raised
        // on attaching, such as onAttachedToScreen, are recorded too.
        SMAdBannerView banner = new SMAdBannerView(activity, id);
        banner.setSMAdBannerListener((SMAdBannerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SMAdBannerListener.class},
                (proxy, method, args) -> {
                    // Records the method name plus the second argument when there are at least
                    // two, so onFailedToReceiveAd(view, INVALID_ID) becomes "onFailedToReceiveAd
                    // INVALID_ID", while a one-argument call is just its name.
                    events.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);
        return banner;
    }

    private static LoadDataWithBaseURL page(SMAdBannerView banner) {
        // Null until the web view has had a page loaded through loadDataWithBaseURL, which is why
        // tests wait on it being non-null.
        return shadowOf(banner.adView.webView).getLastLoadDataWithBaseURL();
    }

    /**
     * Lays the banner out as the frame after the ad would: Robolectric runs no such pass, and its
     * WebView keeps no frame from layout(), so the web view gets the banner's frame.
     */
    private static void layOut(SMAdBannerView banner) {
        // A spec of 0 encodes UNSPECIFIED mode, so the banner picks its own measured size.
        banner.measure(0, 0);
        banner.layout(0, 0, banner.getMeasuredWidth(), banner.getMeasuredHeight());
        // Left and top stay 0, so setting right and bottom to the banner's width and height gives
        // the web view the banner's whole frame.
        banner.adView.webView.setRight(banner.getWidth());
        banner.adView.webView.setBottom(banner.getHeight());
    }

    private static int adRequests(String id) {
        int n = 0;
        for (String uri : TestSupport.server().getRequests()) {
            // An ad request is a recorded URI with the "/cs3/" path and the id as its pos
            // parameter.
            if (uri.contains("/cs3/") && uri.contains("pos=" + id)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void bannersFromLayoutAndCodeShowTheServersPage() {
        List<String> events = new ArrayList<>();
        SMAdBannerView coded = addBanner("ban00002", events);
        // Ads arrive asynchronously from the server, so the test waits until both banners have
        // received an ad and both have a page.
        TestSupport.await(() -> activity.events.contains("banner onReceivedAd")
                && events.contains("onReceivedAd")
                && page(activity.banner) != null && page(coded) != null);
        assertNotNull(AdUtils.getSrmaiScript());
        assertNotNull(AdUtils.getBridgeScript());
        // Every page must begin with these two scripts inline, in this order, ahead of the
        // server's own markup.
        String scripts = "<script>" + AdUtils.getSrmaiScript() + "</script><script>"
                + AdUtils.getBridgeScript() + "</script>";
        for (SMAdBannerView banner : new SMAdBannerView[] {activity.banner, coded}) {
            LoadDataWithBaseURL page = page(banner);
            assertEquals("http://srv1.example/page/", page.baseUrl);
            assertTrue(page.data.startsWith(scripts));
            // the ad's own size sizes the banner and its web view
            String size = banner.measuredWidth + "x" + banner.measuredHeight;
            // The served page echoes the ad space id and the size, so a banner measured at 320 by
            // 50 must contain "Ad space <id>, 320x50".
            assertTrue(page.data, page.data.contains("Ad space " + banner.adSpaceId + ", " + size));
            ViewGroup.LayoutParams params = banner.adView.webView.getLayoutParams();
            // The web view's layout params carry the same width and height as the banner's
            // measured ad size.
            assertEquals(size, params.width + "x" + params.height);
        }
    }

    /** A page's characters come whole wherever the reads of its body split them. */
    @Test
    public void pageTextSplitAcrossReadsStaysWhole() {
        SMAdBannerView banner = activity.banner;
        TestSupport.await(() -> page(banner) != null);
        // each pad moves the three-byte characters against the reads' ends
        for (String pad : new String[] {"", "a", "ab"}) {
            // 3000 characters of three UTF-8 bytes each make 9000 bytes; the pad shifts every
            // character's starting byte by 0, 1 or 2.
            String text = pad + "\u5e7f\u544a".repeat(1500);
            // The text travels percent-encoded in the URL path and the server echoes it into the
            // page; w and h set the 320x50 size.
            banner.adView.loadAd("http://srv1.example/page/" + Uri.encode(text) + "?w=320&h=50",
                    320, 50, null, 0, null, null, null, null, 0, 0, null, null);
            // Waiting on the pad followed by the first character picks out this round's page,
            // since the earlier pages contain a different pad there.
            TestSupport.await(() -> page(banner).data.contains("Ad space " + pad + "\u5e7f"));
            // Any character broken at a read boundary would fail this match on the full text.
            assertTrue(page(banner).data.contains("Ad space " + text + ", 320x50"));
        }
    }

    /** The impression images reach the page's beacon as the answer gave them. */
    @Test
    public void beaconKeepsTheImagesAsGiven() throws JSONException {
        // A bare WebView is enough here, as injectBeaconDiv only has to load a javascript: URL
        // into it.
        WebView web = new WebView(activity);
        // The markup holds both a percent escape and raw double quotes, and both must come through
        // unchanged.
        String images = "<img src='http://srv1.example/img/a.gif?t=%22x%22&n=\"1\"'/>";
        AdUtils.injectBeaconDiv(web, images);
        // the javascript: URL is percent-decoded before it runs
        String script = Uri.decode(shadowOf(web).getLastLoadedUrl());
        // 11 is the length of "innerHTML= ", so the literal starts right after it; JSONTokener
        // reads only the first JSON value and ignores what follows.
        String literal = script.substring(script.indexOf("innerHTML= ") + 11);
        assertEquals(images, new JSONTokener(literal).nextValue());
    }

    @Test
    public void refreshAsksForANewAdWhileTheBannerIsShown() {
        SMAdBannerView banner = activity.banner;
        TestSupport.await(() -> activity.events.contains("banner onReceivedAd"));
        // The banner is laid out before the task runs, and the task is driven by hand rather than
        // by a timer.
        layOut(banner);
        int before = adRequests("ban00001");
        BannerRefreshTask task = new BannerRefreshTask(banner);
        // every 2 s for 30 s
        for (int i = 0; i < 15; i++) {
            task.run();
        }
        // Requests go out asynchronously, so the test waits for the count to rise above the one
        // taken before the runs.
        TestSupport.await(() -> adRequests("ban00001") > before);

        assertNotNull(banner.refreshTimer);
        // Going GONE must cancel and clear the refresh timer that existed while the banner was
        // shown.
        banner.onWindowVisibilityChanged(View.GONE);
        assertNull(banner.refreshTimer);
    }

    @Test
    public void invalidAndShownAdSpaceIdsReachTheListener() {
        List<String> invalid = new ArrayList<>();
        addBanner("ban1", invalid);
        List<String> shown = new ArrayList<>();
        addBanner("ban00001", shown);
        TestSupport.await(() -> invalid.contains("onFailedToReceiveAd INVALID_ID")
                && shown.contains("onAttachedToScreen AD_TO_MUCH_ON_SCREEN"));
    }

    @Test
    public void aDetachedBannerGivesItsAdSpaceBack() {
        TestSupport.await(() -> activity.events.contains("banner onAttachedToScreen SUCCESS"));
        ((ViewGroup) activity.banner.getParent()).removeView(activity.banner);
        List<String> events = new ArrayList<>();
        addBanner("ban00001", events);
        TestSupport.await(() -> events.contains("onAttachedToScreen SUCCESS")
                && events.contains("onReceivedAd"));
    }

    @Test
    public void aNewAdOverTheOldRunsTheChosenTransition() {
        // The transition type is set through a static call, not on any one banner.
        SMAdBannerView.setAdAnimationType(SMAdBannerView.BANNER_ANIMATION_TYPE_SLIDEFROMRIGHT);
        SMAdBannerView banner = addBanner("ban00002", new ArrayList<>());
        TestSupport.await(() -> page(banner) != null);
        LoadDataWithBaseURL old = page(banner);
        layOut(banner);
        SMAdBannerView.requestAd(banner);
        // Compares by reference: a new LoadDataWithBaseURL object means a new load, even if its
        // content matches the old page.
        TestSupport.await(() -> page(banner) != old);
        SmartAdView adView = banner.adView;
        AdWebView webView = adView.webView;
        // the old ad's snapshot shows while the new page loads
        assertEquals(View.VISIBLE, adView.snapshotView.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Robolectric does not call onPageFinished itself, so the banner's client is called by
        // hand, and idle() follows so the work it starts can run.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, old.baseUrl);
        TestSupport.idle();
        List<Animation> started = shadowOf(webView).getAnimations();
        // Only the most recently started animation is checked; slide-from-right must produce a
        // TranslateAnimation.
        assertTrue(started.get(started.size() - 1) instanceof TranslateAnimation);
        assertEquals(View.INVISIBLE, adView.snapshotView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
