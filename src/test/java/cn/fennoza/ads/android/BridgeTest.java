/*
 * Calls SmartAdView's bridge methods directly, as the ad page's script would, on the example's
 * banner. It then checks the view tree, the listener events the example records, the intents
 * started, and the javascript: URLs sent back to the page. Bridge calls take effect through queued
 * work, so each one is followed by idle() before any assertion. lastScript() reads the web view's
 * last loaded URL, which is where state changes such as "state: 'expanded'" are reported to the
 * page.
 */
package cn.fennoza.ads.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static cn.fennoza.ads.android.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;

import adserver.AdServerStub;
import cn.fennoza.ads.example.ExampleActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Drives the banner's ad view through its bridge as the ad page does. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ExampleActivity activity;
    /**
     * The banner's ad view, whose bridge methods each test calls.
     */
    private SmartAdView view;

    @Before
    public void setUp() {
        activity = TestSupport.startWithBannerAd();
        view = activity.banner.adView;
    }

    private String lastScript() {
        return shadowOf(view.webView).getLastLoadedUrl();
    }

    @Test
    public void expandResizeAndClose() {
        // a malformed expand is dropped and leaves the next one free to expand
        view.expand("{\"x\": 0,", null, "{}");
        idle();
        // The truncated JSON leaves currentState at 0, the same value it returns to after a close.
        assertEquals(0, SmartAdView.currentState);

        // The frame puts the ad at x 0, y 20, 200 by 150; background colour 255 is 0x0000FF, and
        // opacity 0.5 gives alpha 0x7F, since 0.5 × 255 = 127.5 becomes 127.
        view.expand("{\"x\": 0, \"y\": 20, \"width\": 200, \"height\": 150}", null,
                "{\"useBackground\": true, \"backgroundColor\": 255, \"backgroundOpacity\": 0.5,"
                        + " \"useCustomClose\": true}");
        idle();
        View content = activity.findViewById(android.R.id.content);
        assertNotNull(view.expandContainer);
        // The web view leaves the ad view for a container that is added to the activity's content
        // view.
        assertSame(content, view.expandContainer.getParent());
        assertSame(view.expandContainer, view.webView.getParent());
        // The frame's y of 20 becomes the container's top padding.
        assertEquals(20, view.expandContainer.getPaddingTop());
        // blue at half opacity
        assertEquals(0x7F0000FF, ((ColorDrawable) view.expandContainer.getBackground()).getColor());
        assertTrue(lastScript().contains("state: 'expanded'"));
        assertTrue(activity.events.contains("banner onExpandAd"));

        // Closing removes the container, returns the web view to the ad view, resets expandState
        // to 0 and tells both the page and the listener.
        view.close();
        idle();
        assertNull(view.expandContainer);
        assertSame(view, view.webView.getParent());
        assertTrue(lastScript().contains("state: 'default'"));
        assertEquals(0, view.expandState);
        assertTrue(activity.events.contains("banner onCloseExpandAd"));

        // With every frame value at -1 the ad expands into an ExpandDialog instead of the
        // in-content container.
        view.expand("{\"x\": -1, \"y\": -1, \"width\": -1, \"height\": -1}", null,
                "{\"useCustomClose\": true}");
        idle();
        assertTrue(view.expandDialog.isShowing());
        assertTrue(ShadowDialog.getShownDialogs().contains(view.expandDialog));
        assertTrue(lastScript().contains("state: 'expanded'"));

        ExpandDialog dialog = view.expandDialog;
        // Closing dismisses that dialog, clears the field and puts the web view back into the ad
        // view.
        view.close();
        idle();
        assertTrue(!dialog.isShowing());
        assertNull(view.expandDialog);
        assertSame(view, view.webView.getParent());
        assertEquals(0, SmartAdView.currentState);

        // a resized ad closes back to its default size, its web view too
        view.resize(100, 20);
        idle();
        assertTrue(lastScript().contains("state: 'resized'"));
        view.close();
        idle();
        // Closing restores the web view's layout params to the ad view's recorded default width
        // and height.
        assertEquals(view.defaultWidth, view.webView.getLayoutParams().width);
        assertEquals(view.defaultHeight, view.webView.getLayoutParams().height);
        assertTrue(lastScript().contains("state: 'default'"));
    }

    @Test
    public void ownCloseButtonClosesTheExpandedAd() {
        // With useCustomClose false the container gets a close view tagged "srmai_close"; toggling
        // the flag removes it and adds it back, and clicking it acts like close().
        view.expand("{\"x\": 0, \"y\": 0, \"width\": 200, \"height\": 150}", null,
                "{\"useCustomClose\": false}");
        idle();
        assertNotNull(view.expandContainer.findViewWithTag("srmai_close"));
        view.useCustomClose(true);
        idle();
        assertNull(view.expandContainer.findViewWithTag("srmai_close"));
        view.useCustomClose(false);
        idle();
        view.expandContainer.findViewWithTag("srmai_close").performClick();
        idle();
        assertNull(view.expandContainer);
        assertTrue(lastScript().contains("state: 'default'"));
        assertTrue(activity.events.contains("banner onCloseExpandAd"));
    }

    @Test
    public void deviceActionsHandOnWhatThePageGave() {
        // The twelve digits are read as year, month, day, hour and minute in the default time
        // zone, as the GregorianCalendar check shows, and "transparent" maps to AVAILABILITY_FREE.
        view.createEvent("202612241830", "Launch", "Hall 2", "Talks", "transparent");
        // getNextStartedActivity takes started intents off a queue in order, so each call below
        // reads the next action's intent.
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(Events.CONTENT_URI, event.getData());
        assertEquals("Launch", event.getStringExtra(Events.TITLE));
        assertEquals("Hall 2", event.getStringExtra(Events.EVENT_LOCATION));
        assertEquals("Talks", event.getStringExtra(Events.DESCRIPTION));
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 18, 30).getTimeInMillis(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Events.AVAILABILITY_FREE, event.getIntExtra(Events.AVAILABILITY, -1));

        view.sendMail("a@srv1.example", "Hi", "Body");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The recipient becomes a mailto: URI, and the subject and body become the standard
        // extras.
        assertEquals("mailto:a@srv1.example", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        view.sendSMS("5550100", "Text");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The number becomes an smsto: URI and the text goes in the "sms_body" extra.
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("Text", sms.getStringExtra("sms_body"));
    }

    @Test
    public void openInExternalBrowserReportsClicks() {
        // Registers a browser activity for viewing http text/html, so open() has an activity to
        // resolve and start.
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browse.setDataAndType(Uri.fromParts("http", "", ""), "text/html");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "com.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, info);
        AdServerStub server = TestSupport.server();
        // The click count is taken before loadAd and open(), so the wait below can see it rise.
        int clicks = server.count("/click");
        String base = "http://srv1.example/";
        // The ad is reloaded with URLs under /click/, so the open() below has click endpoints to
        // report to on the server.
        view.loadAd(base + "page/ban00001?w=320&h=50", 320, 50, base + "click/ban00001", 0,
                new String[] {base + "click/ban00001?n=1"}, base + "report/ban00001", null,
                base + "stats/ban00001", 1, 0, "s", "c");
        idle();

        view.open("http://srv1.example/landing", false, false, false);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://srv1.example/landing", started.getDataString());
        // The intent is addressed to the resolved browser's own component.
        assertEquals("com.example.browser.Main", started.getComponent().getClassName());
        assertTrue(activity.events.contains("banner onClickAd"));
        // Click reports are sent asynchronously, so the test waits until the server's count rises.
        TestSupport.await(() -> server.count("/click") > clicks);
    }

    @Test
    public void openInAppBrowserShowsServedPage() {
        // With these flags open() shows the page in an ExpandDialog inside the app instead of
        // starting an activity.
        view.open("http://srv1.example/page/landing01?w=100&h=100", true, false, true);
        idle();
        ExpandDialog browser = null;
        // Keeps the last ExpandDialog among all the dialogs shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ExpandDialog)
                browser = (ExpandDialog) d;
        }
        assertTrue(browser.isShowing());
        ExpandDialog shown = browser;
        // The page loads asynchronously from the server, which echoes "landing01" into it.
        TestSupport.await(() -> shadowOf(shown.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(shown.webView).getLastLoadDataWithBaseURL().data.contains("landing01"));
    }

    @Test
    public void makeCallDialsOrFiresError() {
        view.makeCall("tel:555-0100");
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel", dial.getData().getScheme());
        // Checking for 5550100 requires the hyphen to be gone from the dialled URI.
        assertTrue(dial.getDataString().contains("5550100"));

        // Input that is not a tel: number starts no dial; the page is sent fireErrorEvent naming
        // makeCall.
        view.makeCall("abc");
        idle();
        assertTrue(lastScript().contains("fireErrorEvent"));
        assertTrue(lastScript().contains("makeCall"));
    }
}
