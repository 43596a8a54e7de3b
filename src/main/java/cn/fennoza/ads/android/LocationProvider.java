/*
 * Shares one location listener across the process. The first registered handler starts updates
 * from every enabled provider. Each fix then goes to every registered handler as a message with
 * what 0 and the Location as obj. Removing the last handler stops the updates. getLastLocation
 * reads cached fixes without registering anything.
 */
package cn.fennoza.ads.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's location (one per process): the last known one, and each new
 * one as a Message whose obj is the Location to the registered handlers.
 */
final class LocationProvider implements LocationListener {
	private static LocationProvider instance;
	private final LocationManager manager;
	private final List<Handler> handlers = new ArrayList<Handler>();

	private LocationProvider(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	static synchronized LocationProvider getInstance(Context context) {
		if (instance == null)
			instance = new LocationProvider(context.getApplicationContext());
		return instance;
	}

	synchronized void registerHandler(Handler handler) {
		handlers.add(handler);
		// Only the first handler starts updates, because the listener is then already registered;
		// a handler added twice is listed twice.
		if (handlers.size() > 1)
			return;
		try {
			// Updates come at most every 1000 ms or 1 m of movement, on the main looper, so
			// onLocationChanged runs there.
			for (String provider : manager.getProviders(true))
				manager.requestLocationUpdates(provider, 1000L, 1f, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			AdLog.debug("No location permission");
		}
	}

	synchronized void unregisterHandler(Handler handler) {
		handlers.remove(handler);
		// Updates stop only once the last handler has been removed.
		if (handlers.isEmpty())
			manager.removeUpdates(this);
	}

	// The newest last known location of the enabled providers.
	Location getLastLocation() {
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location l = manager.getLastKnownLocation(provider);
				// Keeps the fix with the largest timestamp and skips providers with none, so it
				// returns null when no provider has a fix.
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		for (Handler handler : handlers)
			handler.obtainMessage(0, location).sendToTarget();
	}

	// Abstract before API 29 (onStatusChanged) and 30.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
