/*
 * Prepares ad requests in two steps on a background thread. First, fill copies device facts into
 * the shared AdRequestBuilder. Then fetchConfig asks up to three hosts for a config and stores its
 * modes and ds flag through SMAdManager and AdUtils. fill does its work once per builder instance,
 * tracked by filled, and is synchronized so that concurrent starts cannot fill the same builder at
 * once. The listener hears onRequestReady, or onRequestFailed with NETWORK_ERROR, on the main
 * thread.
 */
package cn.fennoza.ads.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import org.json.JSONObject;

/**
 * Fills the request builder from the device once, then fetches the server's config.
 */
final class AdRequest {
    // the builder instance that was filled
    private static AdRequestBuilder filled;

    private final AdRequestListener listener;

    AdRequest(AdRequestListener listener) {
        this.listener = listener;
    }

    void start(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                // fill runs first so that fetchConfig builds its URL from a filled builder.
                final boolean ready = fetchConfig(activity, fill(activity));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (ready) {
                            listener.onRequestReady();
                        } else {
                            // When every host fails, whether from network or parsing errors, the
                            // failure is reported as NETWORK_ERROR.
                            listener.onRequestFailed(SMRequestEventCode.NETWORK_ERROR);
                        }
                    }
                });
            }
        }).start();
    }

    private static synchronized AdRequestBuilder fill(Activity activity) {
        AdRequestBuilder b = AdRequestBuilder.getInstance();
        // Compares references: the same builder is returned untouched, while a new instance from
        // getInstance gets filled.
        if (b == filled) {
            return b;
        }
        filled = b;
        Context ctx = activity.getApplicationContext();
        b.setAid(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        b.setDeviceId(DeviceInfo.getInstance().getDeviceId());
        b.setDpi(String.valueOf(ctx.getResources().getDisplayMetrics().densityDpi));
        b.setUserAgent(WebSettings.getDefaultUserAgent(ctx));
        // Example: ABIs arm64-v8a and armeabi-v7a on 8 cores give "arm64-v8a,armeabi-v7a/8".
        b.setCpuInfo(TextUtils.join(",", Build.SUPPORTED_ABIS) + "/"
                + Runtime.getRuntime().availableProcessors());
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        // totalMem is in bytes, so dividing by 1024 gives kilobytes; e.g. 4294967296 bytes is sent
        // as 4194304.
        b.setRamInfo(String.valueOf(mem.totalMem / 1024));
        b.setCid(SMAdManager.getChannel());

        // Each optional field is read only when its permission is granted; without the permission,
        // the field stays unset.
        if (AdUtils.hasPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE)) {
            NetworkInfo net = ((ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, and the type then
            // stays unset.
            if (net != null) {
                b.setNetworkType(net.getTypeName());
            }
        }
        if (AdUtils.hasPermission(ctx, Manifest.permission.ACCESS_WIFI_STATE)) {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            b.setWifiMac(wifi.getConnectionInfo().getMacAddress());
        }
        if (AdUtils.hasPermission(ctx, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Even with the permission granted, the system can refuse this call with a
            // SecurityException, and uid is then left unset.
            try {
                b.setUid(tm.getSubscriberId());
            } catch (SecurityException e) {
                // newer systems keep the subscriber id to privileged apps
            }
            // The operator string begins with a 3-digit MCC followed by the MNC; e.g. "12345"
            // gives MCC "123" and MNC "45", and strings of 3 characters or fewer are skipped.
            String op = tm.getNetworkOperator();
            if (op != null && op.length() > 3) {
                b.setMcc(op.substring(0, 3));
                b.setMnc(op.substring(3));
            }
        }

        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Each sensor that is present sets its own mark on the builder; an absent sensor leaves
        // its mark unset.
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) b.markSar();
        if (sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) b.markSmf();
        if (sm.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) b.markSon();
        if (sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) b.markSge();
        if (sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null) b.markSlt();
        if (sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) b.markSpe();
        if (sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) b.markSpy();
        if (sm.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) b.markSgy();
        if (sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) b.markSla();
        if (sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) b.markSrv();

        // Either location permission is enough; getLocation can still return null, and then none
        // of the five location fields is set.
        if (AdUtils.hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                || AdUtils.hasPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Location loc = AdUtils.getLocation(ctx);
            if (loc != null) {
                b.setLon(String.valueOf(loc.getLongitude()));
                b.setLat(String.valueOf(loc.getLatitude()));
                b.setAlt(String.valueOf(loc.getAltitude()));
                b.setLha(String.valueOf(loc.getAccuracy()));
                b.setLsp(String.valueOf(loc.getSpeed()));
            }
        }

        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            b.setAv(info.versionName);
            Signature[] sigs = info.signatures;
            if (sigs != null && sigs.length > 0) {
                // Only the first signature is used, and its char string goes through AdUtils.md5
                // before it is set.
                b.setSignature(AdUtils.md5(sigs[0].toCharsString()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // own package: always there
        }
        return b;
    }

    // asks each host in turn for the config; false when none answered
    private static boolean fetchConfig(Activity activity, AdRequestBuilder b) {
        // Screen size and density are read once and reused for every host that is tried.
        int[] size = AdUtils.getScreenSize(activity);
        String density = String.valueOf(AdUtils.getDensity(activity));
        // Hosts are tried as indexes 0, 1 and 2 in order. The first one that returns parseable
        // JSON ends the loop with true, so later hosts are not asked. Any exception, from building
        // the URL, the network or the JSON, moves on to the next host.
        for (int host = 0; host < 3; host++) {
            try {
                String url = b.buildPcUrl(SMAdManager.getApplicationId(), "", 1,
                        DeviceInfo.getInstance().getDeviceId(), size[0], size[1], density, host);
                JSONObject config = new JSONObject(new String(AdLoader.fetch(url), "UTF-8"));
                JSONObject mode = config.optJSONObject("mode");
                if (mode != null) {
                    // A missing key gives -1 for that mode, which is passed on unchanged.
                    SMAdManager.setRequestMode(1, mode.optInt("1", -1));
                    SMAdManager.setRequestMode(2, mode.optInt("2", -1));
                }
                // ds is passed as null when the config has no ds key.
                AdUtils.setDsFlag(config.optString("ds", null));
                return true;
            } catch (Exception e) {
                // try the next host
            }
        }
        // Reached only after all three hosts have failed.
        return false;
    }
}
