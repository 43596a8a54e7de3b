/*
 * Builds a client tag from the calling app's package name and installed version name, through one
 * shared instance created when the class loads.
 */
package cn.fennoza.ads.android;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;

final class ClientInfo {
    private static final ClientInfo instance = new ClientInfo();

    static ClientInfo getInstance() {
        return instance;
    }

    // the app's package and version, e.g. "com.example.app_1.2"
    String collect(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            return pkg + "_" + activity.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (NameNotFoundException e) {
            // When the package manager cannot find the package, the tag falls back to the bare
            // package name with no underscore.
            return pkg;
        }
    }
}
