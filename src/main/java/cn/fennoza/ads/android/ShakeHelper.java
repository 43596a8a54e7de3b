/*
 * Listens to the accelerometer between start and stop and sends a shake change event to the web
 * view's page. The intensity and interval are static, so setProperties changes them for every
 * instance.
 */
package cn.fennoza.ads.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.webkit.WebView;

/**
 * Fires the page's shake event when the acceleration differs from gravity by
 * more than the intensity (m/s²), at most once per interval (ms).
 */
final class ShakeHelper implements SensorEventListener {
	private static int intensity = 10;
	private static int interval = 1000;
	private final WebView webView;
	private final SensorManager manager;
	private long lastShake;

	ShakeHelper(WebView webView) {
		this.webView = webView;
		this.manager = (SensorManager) webView.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	static void setProperties(int intensity, int interval) {
		ShakeHelper.intensity = intensity;
		ShakeHelper.interval = interval;
	}

	void start() {
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null)
			manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	void stop() {
		manager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		// Distance of the acceleration's size from gravity: at rest about 9.81 gives a change near
		// 0, and a reading of 25 gives about 15.2, above the default 10.
		double change = Math.abs(Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
				- SensorManager.GRAVITY_EARTH);
		long now = SystemClock.uptimeMillis();
		// A lastShake of 0 means no shake yet, so the first strong enough reading always passes
		// the interval check.
		if (change <= intensity || (lastShake != 0 && now - lastShake < interval))
			return;
		lastShake = now;
		EventHelper.fireChangeEvent(webView, "{ shake: { intensity: " + intensity + " } }");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
