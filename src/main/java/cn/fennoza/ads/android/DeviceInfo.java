/*
 * Gives a device id that is generated once as a random UUID, stored in the app's private
 * preferences and then cached in memory.
 */
package cn.fennoza.ads.android;

import android.content.SharedPreferences;

import java.util.UUID;

final class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private String deviceId;

    static DeviceInfo getInstance() {
        return instance;
    }

    // an id made on first use and kept in the app's preferences
    synchronized String getDeviceId() {
        // The method's lock keeps two first calls from making and storing different ids; after the
        // first call the cached field is returned without reading preferences.
        if (deviceId == null) {
            SharedPreferences prefs = AdUtils.getContext().getSharedPreferences("fennoza", 0);
            deviceId = prefs.getString("did", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                // apply writes in the background, but the field already holds the id, so later
                // calls do not wait for the write.
                prefs.edit().putString("did", deviceId).apply();
            }
        }
        return deviceId;
    }
}
