/*
 * Checks SmartAdView's proxied request and its activate/deactivate event sources. Sensor readings
 * and simulated locations are fed into Robolectric's shadow system services, and lastScript()
 * reads back the javascript: URL the view loaded last, which is how each answer or event reaches
 * the page. Deactivating must drop the source, so later input leaves the page's last script
 * unchanged.
 */
package cn.fennoza.ads.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import cn.fennoza.ads.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Drives the banner's ad view's events and proxy request as the ad page does. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private SmartAdView view;

    @Before
    public void setUp() {
        ExampleActivity activity = TestSupport.startWithBannerAd();
        view = activity.banner.adView;
    }

    private String lastScript() {
        // String.valueOf turns a missing URL into "null", so contains() checks do not throw before
        // any script has loaded.
        return String.valueOf(shadowOf(view.webView).getLastLoadedUrl());
    }

    @Test
    public void proxyRequestAnswersThePage() {
        // The server answers /proxy with "proxied:" plus the query; fireResponseEvent receives
        // both the requested URL and that answer.
        view.request("http://srv1.example/proxy?x=1", "proxy");
        TestSupport.await(() -> lastScript().contains("fireResponseEvent"));
        assertTrue(lastScript(), lastScript().contains("proxy?x=1\",\"proxied:x=1\")"));

        // the page gets the answer as it came, once its javascript: URL is percent-decoded
        view.request("http://srv1.example/proxy?q=%22a%22", "proxy");
        TestSupport.await(() -> lastScript().contains("proxied:q="));
        // Decoding once must give back a literal %22, so the view has to percent-encode the
        // answer's % signs.
        assertTrue(lastScript(), Uri.decode(lastScript()).contains("\"proxied:q=%22a%22\")"));
    }

    @Test
    public void shakeAboveStrengthFiresUntilDeactivated() {
        SensorManager manager = (SensorManager) view.webView.getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow manager before activate, so the view has one to
        // listen to.
        sensors.addSensor(accelerometer);
        // With 5 as the first value, a reading 4 above gravity stays silent, while one 6 above
        // fires with intensity 5.
        view.setShakeProperties(5, 0);
        view.activate("shake");

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0, 0, SensorManager.GRAVITY_EARTH + 4}).build());
        assertFalse(lastScript().contains("shake"));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0, 0, SensorManager.GRAVITY_EARTH + 6}).build());
        assertEquals("javascript:window.srmaibridge.fireChangeEvent({ shake: { intensity: 5 } });",
                lastScript());

        view.deactivate("shake");
        // Deactivating must unregister the view's sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void locationChangeFiresUntilDeactivated() {
        // Fine location permission is granted before activating.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) view.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        view.activate("locationChange");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(121.5);
        shadowOf(manager).simulateLocation(location);
        TestSupport.idle();
        // Coordinates reach the page as written, 31.5 and 121.5.
        assertTrue(lastScript(), lastScript().contains("location: { lat: 31.5, lon: 121.5"));

        view.deactivate("locationChange");
        location.setLatitude(10.5);
        shadowOf(manager).simulateLocation(location);
        TestSupport.idle();
        // The later latitude of 10.5 must not reach the page, so the last script still holds 31.5.
        assertTrue(lastScript().contains("lat: 31.5"));
    }
}
