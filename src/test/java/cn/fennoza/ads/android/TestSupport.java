package cn.fennoza.ads.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import cn.fennoza.ads.example.ExampleActivity;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the tests: the stand-in ad server, static resets, the example. */
final class TestSupport {

    private static AdServerStub server;

    /** Starts the stand-in once per JVM on a free port and points the JVM's HTTP proxy at it. */
    static synchronized AdServerStub server() {
        if (server == null) {
            // Port 0 lets the system pick a free port; getPort then reports the one actually
            // bound.
            server = AdServerStub.start(0);
        }
        // These are set on every call, not only at start, so a proxy setting changed since then is
        // put back. The port is always that of the single server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Sets a static field, whatever its access; a missing field fails the test. */
    static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // Field.set cannot write a static final field even after setAccessible. Such a field
            // is taken to hold a Map and is emptied, and the given value is ignored. A final field
            // that is not a Map throws ClassCastException, not the AssertionError below.
            if (Modifier.isFinal(f.getModifiers())) {
                ((Map<?, ?>) f.get(null)).clear(); // a static final map: empty it
            } else {
                f.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot reset " + type.getSimpleName() + "." + field, e);
        }
    }

    /**
     * pairs alternates field name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * and a name that is not a String throws ClassCastException.
     */
    private static void set(Class<?> type, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            setStatic(type, (String) pairs[i], pairs[i + 1]);
        }
    }

    /** Puts the library's static state back as a freshly loaded process has it. */
    static void resetStatics() {
        set(AdUtils.class, "rootDir", null, "srmaiScript", null, "bridgeScript", null,
                "dsState", -2,
                "density", 0f, "context", null);
        set(SMAdBannerView.class, "minSideLength", 0, "maxSideLength", 0, "screenDensity", 0f,
                "requestState", 0, "animationType", 0, "animationTypeOverride", -1);
        set(SMAdInterstitial.class, "lock", null, "showing", false, "animationType", -1,
                "sharedAnimationTypeOverride", -1);
        set(AdRequestBuilder.class, "instance", null, "hostIndex", 0,
                "currentHost", "http://srv1.example/");
        set(SmartAdView.class, "currentState", 0);

        set(SMAdManager.class, "applicationId", null, "channel", null, "keyword", null,
                "male", false, "age", null, "birthday", null, "favorite", null, "catalog", null,
                "postCode", null, "workStatus", null, "clientInfo", null, "bannerMode", -1,
                "interstitialMode", -1, "shownAdSpaces", new WeakHashMap<Object, Object>());
        set(SessionInfo.class, "sessionId", null);
        set(AdRequest.class, "filled", null);
        set(DialogFactory.class, "instance", null);
        set(EventRecord.class, "pending", null);
        set(LocationProvider.class, "instance", null);
        set(ShakeHelper.class, "intensity", 10, "interval", 1000);
        set(VideoPlayerManager.class, "instance", null, "state", 0, "width", -1, "height", -1);
        set(EventHelper.class, "shakes", null, "locations", null);
        set(StorageService.class, "instances", null);
    }

    /** Grants the example manifest's permissions to the application, as install does. */
    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Resets, starts the stand-in, grants the permissions and brings the example activity up. */
    static ExampleActivity startExample() {
        // Statics are reset before anything of the library runs, so the activity starts as in a
        // fresh process.
        resetStatics();
        server();
        // Permissions are granted before setup, so the activity's lifecycle callbacks already see
        // them.
        grantPermissions();
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    /** Brings the example up and waits until its banner's web view got the ad page. */
    static ExampleActivity startWithBannerAd() {
        ExampleActivity activity = startExample();
        // adView is checked first because it stays null until the banner has an ad; the web view
        // is read only after that.
        await(() -> activity.banner.adView != null
                && shadowOf(activity.banner.adView.webView).getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and waits (20 ms steps) until cond holds; fails after 10 s. */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is always checked at least once after running the looper, even if the
            // deadline has already passed.
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
