/*
 * Runs ExampleActivity end to end in a Robolectric JUnit test. It starts AdServerStub and routes
 * plain HTTP through it as a proxy, grants the app's requested permissions and builds the
 * activity. It then pumps the main looper until the banner's web view has been given HTML and the
 * interstitial has shown, or until 15 seconds pass. Finally it prints the requests the server saw,
 * the banner page and the events, dismisses the interstitial dialog, stops the server and asserts
 * both outcomes.
 */
package cn.fennoza.ads.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example app under Robolectric against the stand-in ad server and prints what the
 * banner's web view was given, each listener event and whether the interstitial showed.
 * Run: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start(0);
        // The proxy system properties make HttpURLConnection, as used by AdLoader.fetch, send
        // plain HTTP requests to the local server whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.out.println("stand-in ad server on port " + server.getPort());

        // grant the manifest's permissions, as the system does on install
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions lists the permissions the manifest asks for, so the permission
        // checks in the app's code find them granted.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        // setup() runs the create, start and resume steps, so onCreate has already requested the
        // interstitial when this returns.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        WebView webView = webView(activity);
        long end = System.currentTimeMillis() + 15000;
        // The loop continues while time remains and either no loadDataWithBaseURL call has
        // happened yet or the show line is missing, so it exits early only when both have
        // happened.
        while (System.currentTimeMillis() < end && (shadowOf(webView).getLastLoadDataWithBaseURL() == null
                || !activity.events.contains("interstitial show() true"))) {
            // Background threads post their results to the main looper; idling runs those posted
            // tasks, and the 20 ms sleep gives the threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        for (String uri : server.getRequests()) {
            // A URI longer than 100 characters is cut to its first 100 characters plus "...".
            System.out.println("request: " + (uri.length() > 100 ? uri.substring(0, 100) + "..." : uri));
        }
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        if (page != null) {
            System.out.println("banner base URL: " + page.baseUrl);
            String html = page.data;
            System.out.println("banner HTML start: " + html.substring(0, Math.min(200, html.length())));
            // Keeps only the text after the last closing script tag; 9 is the length of
            // "</script>".
            html = html.substring(html.lastIndexOf("</script>") + 9);
            System.out.println("banner HTML after the scripts: " + html);
        }
        boolean shown = activity.events.contains("interstitial show() true");
        System.out.println("interstitial showed: " + shown);

        // Dismissing the latest dialog and idling again runs whatever the dismissal posts to the
        // main looper before events is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (shown && dialog != null) {
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("events: " + activity.events);
        // The server is stopped before the asserts, so a failed assert still leaves it stopped.
        server.stop();
        assertNotNull("banner page", page);
        assertTrue("interstitial shown", shown);
    }

    /** The banner's web view: banner.adView.webView (package-private in the library). */
    private static WebView webView(ExampleActivity activity) throws Exception {
        // Reads fields by reflection, first adView from the banner and then webView from that
        // object; getDeclaredField only looks at the exact runtime class and throws
        // NoSuchFieldException for a renamed field.
        Field adView = activity.banner.getClass().getDeclaredField("adView");
        adView.setAccessible(true);
        Object view = adView.get(activity.banner);
        Field webView = view.getClass().getDeclaredField("webView");
        webView.setAccessible(true);
        return (WebView) webView.get(view);
    }
}
