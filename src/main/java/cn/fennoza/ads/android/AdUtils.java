package cn.fennoza.ads.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Static helpers for the ad SDK. The file helpers work under rootDir, which init sets, and give
 * null or do nothing before that.
 */
final class AdUtils {

    /**
     * Null until ensureRootDir. Always ends with a separator.
     */
    private static String rootDir = null;

    private static float density = 0;

    private static String srmaiScript = null;

    private static String bridgeScript = null;

    // disk status flag
    // -2 => not checked yet, -1 => no "444" flag stored, 4 => "444" flag stored, 0 => cleared
    private static int dsState = -2;

    /**
     * The application context set by init.
     */
    private static Context context = null;

    /**
     * Keeps the application context and ensures the root directory.
     * 
     * @param activity
     *            the activity
     */
    static void init(Activity activity) {
        // The application context lives as long as the process, so the static field does not hold
        // the activity after it is destroyed.
        context = activity.getApplicationContext();
        ensureRootDir(context);
    }

    /**
     * Returns the application context kept by init
     * 
     * @return the application context
     */
    static Context getContext() {
        // Null until init has run.
        return context;
    }

    /**
     * Copies srmai.js and srmai_bridge.js from the library's resources into
     * the root directory when they are not there yet.
     */
    static void prepare() {
        // Needs init first, since both copies are skipped while rootDir is null.
        copyResource("srmai.js");
        copyResource("srmai_bridge.js");
    }

    private static void copyResource(String name) {
        // An existing file is never overwritten, so a changed resource reaches disk only after the
        // old copy is removed. Nothing is copied before init has set rootDir.
        if (rootDir == null || new File(rootDir + name).exists()) {
            return;
        }

        // A relative name is looked up in the package of AdUtils.class, cn/fennoza/ads/android.
        InputStream in = AdUtils.class.getResourceAsStream(name);
        if (in == null) {
            return;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(rootDir + name);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // A partial copy is removed so the exists() check above does not keep it on later
            // calls.
            new File(rootDir + name).delete();
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Ensures the root directory of the assets
     * 
     * @param context
     *            the context
     */
    protected final static void ensureRootDir(Context context) {

        // Only the first call sets rootDir, and later contexts are ignored. rootDir always ends
        // with the separator, so callers append file names directly.
        if (rootDir == null) {
            rootDir = context.getFilesDir() + File.separator + "fennoza"
                    + File.separator;
            File f = new File(rootDir);

            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }

    /**
     * Resolves the relative URL into the absolute URL.
     * 
     * @param base
     *            the base URL
     * @param relative
     *            the relative URL
     * @return the absolute URL
     */
    protected final static String resolveUrl(String base, String relative) {
        if (base == null || relative == null)
            return null;
        String ret = relative;
        base = base.substring(0, base.lastIndexOf("/")); // trim to parent
        // Absolute http and https URLs are returned unchanged.
        if (!ret.startsWith("http://") && !ret.startsWith("https://")) {
            if (ret.startsWith("./")) {
                ret = ret.substring(1);
                ret = base + ret;
            } else if (ret.startsWith("../")) {
                ret = ret.substring(2);
                base = base.substring(0, base.lastIndexOf("/"));
                ret = base + ret;
            } else {
                ret = base + File.separator + ret;
            }
        }
        return ret;
    }

    /**
     * Swaps two-two chars of the original string.
     * 
     * @param str
     *            the original string
     * @return the result string
     */
    protected static String swapCharPairs(String str) {
        if (str != null) {
            StringBuffer sb = new StringBuffer();
            char[] chars = str.toCharArray();

            // Neighbouring chars are swapped: "abcde" becomes "badc" here, and the odd "e" is
            // appended below, giving "badce".
            for (int i = 0, j = 1; i < (chars.length - 1); i += 2, j += 2) {
                if (j > chars.length) {
                    break;
                }

                String temp = String.valueOf(chars[i]);

                sb.append(String.valueOf(chars[j]));
                sb.append(temp);
            }

            // With an odd length the last char has no partner, so it is kept at the end.
            if (chars != null && chars.length % 2 != 0) {
                sb.append(String.valueOf(chars[chars.length - 1]));
            }

            str = sb.toString();
        }

        return str;
    }

    /**
     * Encodes the value with the key: each char XORed with the key's char
     * (the key repeated), four hex digits a char.
     * 
     * @param value
     *            the value to encode
     * @param key
     *            the key; null or empty leaves the value as it is
     * @return the hex string
     */
    static String encodeWithKey(String value, String key) {
        if (value == null || key == null || key.length() == 0) {
            return value;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            // The key repeats. With a three-char key, the fourth value char uses the first key
            // char again.
            int c = value.charAt(i) ^ key.charAt(i % key.length());
            // Both operands are 16-bit chars, so the result always fits four hex digits and the
            // output is four times the value's length. For example, 'A' (0x41) with 'B' (0x42)
            // gives 0x03, written "0003".
            sb.append(String.format("%04x", c));
        }

        return sb.toString();
    }

    /**
     * Swaps two-two chars of the MD5 hex string of the original string.
     * 
     * @param str
     *            the original string
     * @return the result string
     */
    protected static String swapCharPairsOfMd5(String str) {
        if (str != null) {
            StringBuffer sb = new StringBuffer();
            char[] chars = md5(str).toCharArray();

            // The MD5 hex string has 32 chars, an even count, so every char is paired: "0a1b..."
            // becomes "a0b1...".
            for (int i = 0, j = 1; i < (chars.length - 1); i += 2, j += 2) {
                if (j > chars.length) {
                    break;
                }

                String temp = String.valueOf(chars[i]);

                sb.append(String.valueOf(chars[j]));
                sb.append(temp);
            }

            if (chars != null && chars.length % 2 != 0) {
                sb.append(String.valueOf(chars[chars.length - 1]));
            }

            str = sb.toString();
        }

        return str;
    }

    /**
     * Returns the temporary directory
     * 
     * @return the temporary directory
     */
    protected final static String getTempDir() {
        // Null until ensureRootDir has run.
        if (rootDir != null) {
            return rootDir + File.separator + "temp" + File.separator;
        }

        return null;
    }

    /**
     * Returns the temporary directory name.
     * 
     * @return the name of temporary directory
     */
    protected final static String getTempDirName() {
        return "temp";
    }

    /**
     * Returns the screen width and height.
     * 
     * @param context
     *            the context
     * @return an array of integers, with width index 0 and height index 1
     */
    protected final static int[] getScreenSize(Context context) {
        // Values are in pixels for the current orientation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int[] ret = new int[2];
        ret[0] = dm.widthPixels;
        ret[1] = dm.heightPixels;

        return ret;
    }

    /**
     * Returns the density of the current screen
     * 
     * @param context
     *            the context
     * @return the density of the current screen
     */
    protected final static float getDensity(Context context) {
        // Read once and cached, with 0 meaning not read yet. Later display changes are not picked
        // up.
        if (density == 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            density = dm.density;
        }

        return density;
    }

    /**
     * Starts the preload task
     * 
     * @param sessionKey
     *            the session key
     * @param urls
     *            the URLs to be preloaded
     */
    protected final static void startPreload(String sessionKey, String[] urls) {
        // An empty session key or a null URL array starts nothing. Otherwise one thread starts per
        // URL, with no limit. The session key only gates the start and is not passed on.
        if (sessionKey == null || sessionKey.length() == 0 || urls == null) {
            return;
        }

        for (int i = 0; i < urls.length; ++i) {
            String url = urls[i];

            new Thread(new PreloadTask(url)).start();
        }
    }

    /**
     * Starts the download task
     * 
     * @param versionCode
     *            the version code
     * @param url
     *            the original URL
     * @param target
     *            the target URL
     * @param packageName
     *            the package name
     */
    protected final static void startDownload(String versionCode, String url,
            String target, String packageName) {
        // Only versionCode is checked. The other arguments are passed on as given.
        if (versionCode == null) {
            return;
        }

        new Thread(new DownloadTask(versionCode, url, target, packageName))
                .start();
    }

    /**
     * Starts the cleanup task
     * 
     * @param path
     *            the cache directory
     */
    protected final static void startCleanup(String path) {
        new Thread(new CleanupTask(path)).start();
    }

    /**
     * Starts the different types of background tasks.
     * 
     * @param data
     *            the data for processing
     * @param type
     *            the task type
     */
    protected final static void startTypedTask(String data, int type) {
        switch (type) {
        // Only type 3 starts a task. Other types are ignored, as are null or empty data.
        case 3:
            if (data == null || data.length() == 0) {
                return;
            }

            new Thread(new TypedTask(data)).start();

            break;
        default:
            break;
        }
    }

    /**
     * Requests each click-tracking URL of the ad.
     * 
     * @param baseUrl
     *            the ad's click URL, which the browser opens
     * @param clickUrls
     *            the click-tracking URLs
     */
    static void reportClick(String baseUrl, String[] clickUrls) {
        if (clickUrls == null) {
            return;
        }

        // Each URL gets its own thread, and null or empty entries are dropped by startTypedTask.
        // baseUrl is not used here.
        for (int i = 0; i < clickUrls.length; i++) {
            startTypedTask(clickUrls[i], 3);
        }
    }

    /**
     * Requests the stats URL of the ad for an expand.
     * 
     * @param statsKey
     *            the stats URL the ad answer gave
     * @param adIndex
     *            the index of the ad
     */
    static void reportExpand(String statsKey, int adIndex) {
        if (statsKey == null) {
            return;
        }

        startTypedTask(withQuery(statsKey, "act=expand&idx=" + adIndex), 3);
    }

    /**
     * Requests the stats URL of the ad with the video's play statistics.
     * 
     * @param statsKey
     *            the stats URL the ad answer gave
     * @param elapsed
     *            the time played in milliseconds
     * @param progress
     *            the progress of the video
     * @param type
     *            the type of the report
     */
    static void reportVideoStats(String statsKey, String elapsed,
            String progress, String type) {
        if (statsKey == null) {
            return;
        }

        startTypedTask(withQuery(statsKey, "act=video&et=" + elapsed + "&pg="
                + progress + "&t=" + type), 3);
    }

    private static String withQuery(String url, String query) {
        return url + (url.indexOf('?') == -1 ? "?" : "&") + query;
    }

    /**
     * Returns the cached contents of srmai.js from the root directory.
     * 
     * @return the script text
     */
    final static String getSrmaiScript() {
        // Cached only when non-null, so a read made before prepare has copied the file is retried
        // on the next call.
        if (srmaiScript == null) {
            srmaiScript = readFileText("srmai.js", false);
        }

        return srmaiScript;
    }

    /**
     * Returns the cached contents of srmai_bridge.js from the root directory.
     * 
     * @return the bridge script text
     */
    final static String getBridgeScript() {
        // Cached only when non-null, like the srmai.js script.
        if (bridgeScript == null) {
            bridgeScript = readFileText("srmai_bridge.js", false);
        }

        return bridgeScript;
    }

    /**
     * Returns the script element of srmai.js for the head of a local page.
     * 
     * @return the script element
     */
    final static String getHtmlHeader() {
        return "<script>" + getSrmaiScript() + "</script>";
    }

    /**
     * Reads the text of the given file path supplied.
     * 
     * @param path
     *            The path of the text file
     * @param full
     *            whether the file path is full or not
     * @return The text of the file
     */
    final static String readFileText(String path, boolean full) {
        if (path == null) {
            return null;
        }

        // A relative path is resolved under rootDir and gives null before rootDir is set.
        if (!full) {
            if (AdUtils.rootDir == null) {
                return null;
            }

            path = AdUtils.rootDir + File.separator + path;
        }

        File f = new File(path);

        // Missing files and directories give null.
        if (!f.exists() || !f.isFile()) {
            return null;
        }

        FileInputStream fis = null;
        String content = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // A read error keeps the bytes read so far, and they are still returned below.
        try {
            fis = new FileInputStream(f);
            int size = 0;
            byte[] buf = new byte[1024];
            do {
                size = fis.read(buf);
                if (size != -1) {
                    bytes.write(buf, 0, size);
                }
            } while (size != -1);
        } catch (FileNotFoundException fnf) {
        } catch (IOException io) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignore) {
            }
        }

        // decoded once, so a character split across two reads stays whole
        if (bytes.size() > 0) {
            // Decoded with the platform default charset. An empty file leaves content null.
            content = bytes.toString();
        }
        return content;
    }

    /**
     * Injects a beacon div into the WebView
     * 
     * @param wv
     *            the WebView
     * @param content
     *            the content of the div element
     */
    protected final static void injectBeaconDiv(WebView wv, String content) {
        // The div is hidden and placed behind the page. It is appended to document.body, so the
        // page needs a body by the time the URL runs.
        String temp = "var __injectDiv__ = document.createElement(\"div\");";
        temp += "__injectDiv__.id='__beacon__';";
        temp += "__injectDiv__.style.position='absolute';";
        temp += "__injectDiv__.style.zIndex='-1000';";
        temp += "__injectDiv__.style.top='0px';";
        temp += "__injectDiv__.style.left='0px';";
        temp += "__injectDiv__.style.display='none';";
        // JSONObject.quote escapes quotes, backslashes and control characters, so the content
        // stays inside the JavaScript string literal.
        temp += "__injectDiv__.innerHTML= " + JSONObject.quote(content) + ";";
        temp += "document.body.appendChild(__injectDiv__);";

        // the javascript: URL is percent-decoded before it runs, so a literal % is sent as %25
        wv.loadUrl("javascript:" + temp.replace("%", "%25"));
    }

    /**
     * Deletes all the things in the directory, then the directory itself
     * 
     * @param directory
     *            the file or directory to delete
     */
    protected static void deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();

            // Children go first because File.delete fails on a directory that is not empty. A
            // plain file is deleted directly below.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }

        directory.delete();
    }

    /**
     * Returns a percent encoded bytes String.
     * 
     * @param str
     *            the string to encode
     * @return The percent encoded bytes String
     */
    protected static String percentEncodeBytes(String str) {
        // A null str throws inside the try and gives null.
        try {
            byte[] bytes = str.getBytes();
            StringBuffer temp = new StringBuffer();

            for (int i = 0; i < bytes.length; ++i) {
                // Only bytes with the high bit set are escaped. ASCII bytes, including '%' and
                // spaces, pass through unchanged. With a UTF-8 default charset, "é" is C3 A9 and
                // becomes "%c3%a9".
                if ((bytes[i] & 0x80) > 0) {
                    char[] table = { '0', '1', '2', '3', '4', '5', '6', '7',
                            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
                    char[] encode = new char[2];
                    // The shift sign-extends a negative byte, and & 0xf keeps just the high
                    // nibble. For example, 0xC3 is -61, -61 >> 4 is -4 (...fffc), and & 0xf gives
                    // 0xc.
                    encode[0] = table[(bytes[i] >> 4) & 0xf];
                    encode[1] = table[bytes[i] & 0xf];
                    temp.append("%" + new String(encode));
                } else {
                    temp.append((char) bytes[i]);
                }
            }

            // The built string is all ASCII, so this round trip leaves its chars unchanged.
            return new String(temp.toString().getBytes(), "ISO-8859-1");
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the root directory
     * 
     * @return the root directory
     */
    protected final static String getRootDir() {
        return rootDir;
    }

    /**
     * Installs the crash handler unless it is already the default handler
     */
    protected final static void installCrashHandler() {
        Thread.UncaughtExceptionHandler crashHandler = Thread
                .getDefaultUncaughtExceptionHandler();

        // Repeated calls keep the CrashHandler already installed instead of installing another.
        if (crashHandler instanceof CrashHandler) {
            return;
        }

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    /**
     * Gets metadata string
     * @return the metadata string
     */
    protected static String getMetaDataString(Context context, String key) {
        String value = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (applicationInfo == null) {
                return null;
            }

            // A missing metaData bundle or key throws inside the try, so the method returns null.
            // A found value is trimmed.
            value = applicationInfo.metaData.getString(key).trim();
        } catch (Exception e) {

        }

        return value;
    }

    /**
     * Gets the metadata int data
     * 
     * @param context
     *            the context
     * @param key
     *            the key of the metadata
     * @return the metadata int data
     */
    protected static int getMetaDataInt(Context context, String key) {
        int value = 0;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (applicationInfo == null) {
                return 0;
            }

            // Bundle.getInt gives 0 for a missing key or a value of another type, the same as the
            // failure path.
            value = applicationInfo.metaData.getInt(key);
        } catch (Exception e) {

        }

        return value;
    }

    protected static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The text is hashed as bytes in the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // 0xFF & widens the signed byte to 0..255, so -1 becomes "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads one-digit values: 0x0a gives "a", stored as "0a". This keeps the hex string
                // at 32 chars.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Launches the application by the package name
     * 
     * @param context
     *            the context
     * @param packageName
     *            the package name
     * @return Returns true if the application is launched, false otherwise
     */
    protected static boolean launchApp(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);

            if (intent == null) {
                return false;
            }

            // The context may be the application context, which can start an activity only in a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            return false;
        }
    }

    /**
     * Opens the file with the intent
     * 
     * @param context
     *            the context
     * @param path
     *            the path of the file
     * @param mime
     *            the type of the file
     */
    protected final static void openFileWithIntent(Context context,
            String path, String mime) {
        // No NEW_TASK flag is added, so the caller passes an Activity context. An
        // ActivityNotFoundException reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path), mime);
        intent.putExtra("android.intent.extra.screenOrientation",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        context.startActivity(intent);
    }

    /**
     * Launches the URL by the default app
     * 
     * @param context
     *            the context
     * @param url
     *            the URL link
     * @return true if we launched the app successfully, false otherwise
     */
    protected final static boolean openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may be the application context, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only a missing handler gives false. Other exceptions reach the caller.
        try {
            context.startActivity(intent);

            return true;
        } catch (ActivityNotFoundException anfe) {
        }

        return false;
    }

    /**
     * Opens the URL in the first activity that handles http text/html
     * 
     * @param context
     *            the context
     * @param url
     *            the URL
     */
    protected final static void openUrlInBrowser(Context context, String url) {

        // Nothing opens for a null or invalid URL, or when no activity matches.
        if (url == null || !URLUtil.isValidUrl(url)) {
            return;
        }

        String mime = "text/html";

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The query uses a bare http URI with text/html, so the match depends on scheme and type,
        // not on the target URL. The first entry in the returned list is used.
        intent.setDataAndType(Uri.fromParts("http", "", ""), mime);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        if (activities != null && activities.size() > 0) {
            // setData clears the type set above, so the launched intent carries only the URL and
            // the explicit component.
            intent.setData(Uri.parse(url));
            intent.setClassName(
                    activities.get(0).activityInfo.packageName, activities
                            .get(0).activityInfo.name);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the localized resource
     * 
     * @param key
     *            the resource key
     * @return the localized resource
     */
    protected static String getLocalizedResource(String key) {
        String ret = null;

        try {
            ResourceBundle bundle = null;
            // zh_CN gets simplified Chinese, every other zh locale gets traditional Chinese, and
            // all others get the US bundle. A missing bundle or key gives null.
            if ("zh".equals(Locale.getDefault().getLanguage())) {
                if ("CN".equals(Locale.getDefault().getCountry())) {
                    bundle = ResourceBundle.getBundle(
                            "cn.fennoza.ads.android.Resource",
                            Locale.SIMPLIFIED_CHINESE);
                } else {
                    bundle = ResourceBundle.getBundle(
                            "cn.fennoza.ads.android.Resource",
                            Locale.TRADITIONAL_CHINESE);
                }
            } else {
                bundle = ResourceBundle.getBundle(
                        "cn.fennoza.ads.android.Resource", Locale.US);
            }

            ret = bundle.getString(key);
        } catch (MissingResourceException mre) {
        }

        return ret;
    }

    /**
     * Loads the bitmap resource tinted white, then rotated and scaled
     * 
     * @param context
     *            the context
     * @param res
     *            the drawable resource id
     * @param degrees
     *            the rotation in degrees
     * @param scale
     *            the scaling factor
     * @return the tinted bitmap
     */
    protected static Bitmap loadTintedBitmap(Context context, int res,
            int degrees, float scale) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res);

        if (bitmap == null) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // One int per pixel: a 100×100 bitmap needs 10,000 ints, which is 40,000 bytes.
        int[] pixels = new int[w * h];
        int red = Color.red(Color.WHITE);
        int green = Color.green(Color.WHITE);
        int blue = Color.blue(Color.WHITE);
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int index = i * w + j;
                int alpha = Color.alpha(pixels[index]);

                // Every pixel that is not fully transparent becomes white with its own alpha. The
                // shape is kept, and fully transparent pixels stay as they are.
                if (alpha > 0) {
                    pixels[index] = Color.argb(alpha, red, green, blue);
                }
            }
        }

        Bitmap newBitmap = Bitmap.createBitmap(pixels, w, h,
                Bitmap.Config.ARGB_8888);

        // createBitmap from an int array always builds a new bitmap, so the decoded one is freed
        // here.
        if (newBitmap != bitmap) {
            bitmap.recycle();
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The scale is uniform, so applying it after the rotation gives the same result as
        // applying it before.
        matrix.postScale(scale, scale);
        Bitmap newRotatedBitmap = Bitmap.createBitmap(newBitmap, 0, 0,
                newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);

        // With no rotation and a scale of 1, createBitmap may return newBitmap itself, which must
        // then not be recycled.
        if (newBitmap != newRotatedBitmap) {
            newBitmap.recycle();
        }

        return newRotatedBitmap;
    }

    /**
     * Loads the tinted bitmap
     * 
     * @param path
     *            the file path of the original bitmap
     * @param degrees
     *            the rotation in degrees
     * @param scale
     *            the scaling factor
     * @return the tinted bitmap
     */
    protected static Bitmap loadTintedFileBitmap(String path, int degrees,
            float scale) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        if (bitmap == null) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];

        int red = Color.red(Color.WHITE);
        int green = Color.green(Color.WHITE);
        int blue = Color.blue(Color.WHITE);
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int index = i * w + j;
                int alpha = Color.alpha(pixels[index]);

                // Same tint rule as loadTintedBitmap: only the alpha of each pixel is kept.
                if (alpha > 0) {
                    pixels[index] = Color.argb(alpha, red, green, blue);
                }
            }
        }

        Bitmap newBitmap = Bitmap.createBitmap(pixels, w, h,
                Bitmap.Config.ARGB_8888);

        if (newBitmap != bitmap) {
            bitmap.recycle();
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        Bitmap newRotatedBitmap = Bitmap.createBitmap(newBitmap, 0, 0,
                newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);

        // createBitmap may return the source itself for an identity matrix, so the source is
        // recycled only when it differs.
        if (newBitmap != newRotatedBitmap) {
            newBitmap.recycle();
        }

        return newRotatedBitmap;
    }

    /**
     * Refreshes the View Later
     * 
     * @param target
     *            the target View
     * @param top
     *            not used; the refresh is always posted with false
     */
    protected static void refreshViewLater(View target, boolean top) {
        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one, usually the main thread. The refresh runs after the current message.
        Handler handler = new Handler();
        handler.post(new ViewRefreshTask(target, false));
    }

    /**
     * Determines whether the view is hardware accelerated or not
     * 
     * @param target
     *            the View to be examined
     * @return true if it is hardware accelerated, false otherwise
     */
    protected static boolean isHardwareAccelerated(View target) {
        boolean ret = false;

        try {
            // Looked up by reflection. Where View lacks the method, getMethod throws and false is
            // returned.
            Method hardwareAccelerated = android.view.View.class
                    .getMethod("isHardwareAccelerated");

            if (hardwareAccelerated != null) {
                hardwareAccelerated.setAccessible(true);
                ret = (Boolean) hardwareAccelerated.invoke(target);
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Sets the layer type
     * 
     * @param target
     *            the target View
     * @param layerType
     *            the layer type
     * @param paint
     *            the supplied Paint (a null Paint is passed on)
     */
    protected static void setLayerTypeSafe(View target, int layerType,
            Paint paint) {
        try {
            // Same reflective lookup. On any failure the layer type is left unchanged.
            Method setLayerType = android.view.View.class.getMethod(
                    "setLayerType", Integer.TYPE, Paint.class);

            if (setLayerType != null) {
                setLayerType.setAccessible(true);
                setLayerType.invoke(target, layerType, null);
            }
        } catch (Exception e) {
        }
    }

    /** 
     * Unzips the source file to the supplied target file
     */
    protected static void unzip(String source, String target) {
        File file = new File(source);
        if (!file.exists()) {
            return;
        }
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
        }

        // zipInputStream is still null when the source could not be opened, and then nothing is
        // extracted.
        try {
            if (zipInputStream != null) {
                File baseDir = new File(target + File.separator);
                // Any IOException ends the whole extraction. Files already written stay on disk.
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                while (zipEntry != null) {
                    String zipEntryName = zipEntry.getName();
                    if (zipEntry.isDirectory()) {
                        // Directory entry names end with "/", which is dropped here: "img/"
                        // becomes "img".
                        zipEntryName = zipEntryName.substring(0,
                                zipEntryName.length() - 1);
                        File entryFile = new File(target + File.separator
                                + zipEntryName);
                        // Entries whose resolved path falls outside the target directory are
                        // skipped. An entry named "../x" under target /t resolves to /x and is not
                        // created.
                        if (isWithinDir(baseDir, entryFile) && !entryFile.exists()) {
                            entryFile.mkdirs();
                        }
                    } else {
                        File entryFile = new File(target + File.separator
                                + zipEntryName);
                        // Same containment rule as for directory entries. A skipped file entry's
                        // bytes are left unread, and getNextEntry passes over them.
                        if (isWithinDir(baseDir, entryFile)) {
                            if (!entryFile.exists()) {
                                File parent = entryFile.getParentFile();
                                if (!parent.exists()) {
                                    parent.mkdirs();
                                }
                                entryFile.createNewFile();
                            }
                            // An existing file is truncated and rewritten, not appended to.
                            FileOutputStream out = new FileOutputStream(entryFile);
                            try {
                                byte[] buffer = new byte[8192];
                                int len;
                                // read returns -1 at the end of the current entry, not at the end
                                // of the archive, so each file receives only its own bytes.
                                while ((len = zipInputStream.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                    out.flush();
                                }
                            } finally {
                                out.close();
                            }
                        }
                    }
                    zipEntry = zipInputStream.getNextEntry();
                }// end file while
            }// end zipIn if
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        try {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
     * base gets a trailing separator first, so a base of /t accepts /t/x and /t itself but not
     * /t2/x.
     */
    private static boolean isWithinDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base
                + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Sets the media overlay on top of the specified view
     * 
     * @param v
     *            the view
     * @param isOnTop
     *            not used; the overlay is always set to true
     */
    protected static void setMediaOverlay(View v, boolean isOnTop) {
        try {
            // v has to be a SurfaceView. Any other view makes invoke throw, and the call is
            // dropped.
            Method setZOrderMediaOverlay = SurfaceView.class.getMethod(
                    "setZOrderMediaOverlay", boolean.class);
            if (setZOrderMediaOverlay != null) {
                setZOrderMediaOverlay.setAccessible(true);
                setZOrderMediaOverlay.invoke(v, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * First 8 hex characters of the MD5
     * 
     * @param salt
     *            the salt to be appended
     * @param cookie
     *            the cookie to be appended
     * @return the first 8 hex characters of the MD5
     */
    protected static String md5Prefix8(String salt, String cookie) {
        String hash = md5(salt + cookie);
        String prefix = null;
        if (hash != null) {
            // The first 8 hex chars are the first four digest bytes. A non-null hash always has 32
            // chars, so the substring is in range.
            prefix = hash.substring(0, 8);
        }

        return prefix;
    }

    /**
     * Determines whether the app component is running on emulator or not
     * 
     * @return true if it is running on emulator, false otherwise
     */
    protected static boolean isEmulator() {
        // Only these two model names count.
        return (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk"));
    }

    /**
     * Strips quotes of the original string
     * 
     * @param source
     *            the source string
     * @return the string without quotes
     */
    protected final static String stripQuotes(String source) {
        // The first and last chars are dropped without checking that they are quotes: "\"ab\""
        // gives "ab", and "ab" gives "". Strings shorter than two chars give null.
        if (source == null || source.length() < 2) {
            return null;
        }

        return source.substring(1, source.length() - 1);
    }

    protected static boolean isNotFullyVisible(View view) {
        if (view == null) {
            return true;
        }
        Rect rect = new Rect();
        // Returns false when no part of the view is on screen. A null view counts as not fully
        // visible.
        boolean visi = view.getGlobalVisibleRect(rect);

        // Compares the on-screen part with the measured size. A 300×250 view with only 300×200
        // visible is not fully visible.
        boolean ver = rect.bottom - rect.top >= view.getMeasuredHeight();

        boolean hor = rect.right - rect.left >= view.getMeasuredWidth();

        boolean fullyVisible = visi && ver && hor;

        return !fullyVisible;
    }

    /**
     * Returns the dsState
     * 
     * @return the dsState
     */
    protected final static synchronized int getDsState() {
        // The file is read only on the first call per process. The -1 set before reading stays as
        // the answer when the file is absent or unreadable, or holds anything but "444".
        if (dsState == -2) {
            dsState = -1;
            File f = new File(rootDir + "ds");

            if (!f.exists()) {
                return dsState;
            }

            FileInputStream fis = null;

            try {
                fis = new FileInputStream(f);
                // available() is taken as the whole file size and read in one call. The file
                // written by setDsFlag is three bytes.
                int size = fis.available();
                byte[] buf = new byte[size];
                fis.read(buf);
                String s = new String(buf);

                // Trimmed, so surrounding whitespace or a trailing newline still matches.
                if (s.trim().equals("444")) {
                    dsState = 4;
                    return dsState;
                }
            } catch (FileNotFoundException fnf) {
            } catch (IOException io) {
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ignore) {
                }
            }
        }

        return dsState;
    }

    /**
     * Sets the ds flag
     * 
     * @param state
     *            "000" clears the in-memory state, "444" stores the flag file
     * @return false for "000" and "444", true otherwise
     */
    protected final static synchronized boolean setDsFlag(String state) {
        // Each branch touches only one store. "000" sets the in-memory state and leaves the file
        // alone. "444" writes only the file, so a state getDsState has already cached keeps its
        // value in this process.
        if (state != null) {
            if (state.equals("000")) {
                dsState = 0;
            } else if (state.equals("444")) {
                FileOutputStream fos = null;

                try {
                    // rootDir ends with a separator, so this is the same fennoza/ds file that
                    // getDsState reads.
                    fos = new FileOutputStream(rootDir + "ds");
                    fos.write("444".getBytes());
                } catch (FileNotFoundException fnf) {
                } catch (IOException io) {
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignore) {
                    }
                }

            } else {
                // Any other non-null value is left to the caller, which sees true.
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Returns the total disk size in the data directory.
     * 
     * @return the total size in byte
     */
    protected static long getTotalDiskSize() {
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());

        // The block size is widened to long before multiplying. 4096 × 3,000,000 blocks is
        // 12,288,000,000 bytes, beyond int range.
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long totalSize = blockSize * blockCount;

        return totalSize;
    }

    /**
     * Returns the available disk size in the data directory.
     * 
     * @return the available size in byte
     */
    protected static long getAvailableDiskSize() {
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());

        long blockSize = sf.getBlockSize();
        long availableCount = sf.getAvailableBlocks();
        long availableSize = blockSize * availableCount;

        return availableSize;
    }

    /**
     * Returns the total and available external storage sizes.
     * 
     * @return the total size at index 0 and the available size at index 1, in byte
     */
    protected static long[] getExternalStorageSizes() {
        long[] sizes = new long[2];

        String status = Environment.getExternalStorageState();
        // Without mounted external storage, both sizes stay 0.
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            return sizes;
        }

        File root = Environment.getExternalStorageDirectory();

        StatFs sf = new StatFs(root.getPath());

        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availableCount = sf.getAvailableBlocks();

        long totalSize = blockSize * blockCount;
        long availableSize = blockSize * availableCount;

        sizes[0] = totalSize;
        sizes[1] = availableSize;

        return sizes;
    }

    protected static boolean hasPermission(Context context, String permission) {
        try {
            // Throws SecurityException when the permission is missing. Any throwable counts as not
            // granted, and the message is not shown here.
            context.enforceCallingOrSelfPermission(permission,
                    "The Fennoza SDK need " + permission);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    protected static void makeWorldReadable(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        try {
            // 755 gives the owner full access and everyone else read and execute, on the directory
            // itself only. waitFor blocks until chmod ends, and its exit status is not checked.
            proc = runtime.exec(new String[] { "chmod", "755", f.getAbsolutePath() });
        } catch (IOException e) {
        } finally {
            if (null != proc) {
                try {
                    proc.waitFor();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected final static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is false.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    protected static String readFileAsString(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;

        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();

            byte[] buf = new byte[8192];
            int count = 0;
            while ((count = in.read(buf)) != -1) {
                bos.write(buf, 0, count);
            }

            bos.flush();

            return bos.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                return null;
            }
            try {
                in.close();
            } catch (IOException e) {
                return null;
            }
        }
        return null;

    }

    /**
     * Loads the URL in an offscreen WebView with the ad client and download listener
     * 
     * @param context
     *            the context
     * @param url
     *            the URL to be loaded
     * @param interaction
     *            the type of the interaction with user
     * @param openType
     *            the type of the open action
     * @param packageName
     *            the name of the package
     */
    final static void loadInWebView(Context context, String url,
            int interaction, String openType, String packageName) {
        // Interaction types 0 and 1 load nothing.
        if (url == null || url.length() == 0 || interaction == 0
                || interaction == 1) {
            return;
        }

        // WebView has to be created on the UI thread, so this method must be called from it.
        WebView webView = new WebView(context);
        webView.setWebViewClient(new AdWebViewClient(packageName, openType));
        webView.setDownloadListener(new AdDownloadListener(context,
                packageName, openType));
        webView.loadUrl(url);
    }

    /**
     * Registers the location handler
     * 
     * @param context
     *            the context
     * @param handler
     *            the location handler to be registered
     */
    static void registerLocationHandler(Context context, Handler handler) {
        if (context == null || handler == null) {
            return;
        }

        LocationProvider provider = LocationProvider.getInstance(context);
        provider.registerHandler(handler);
    }

    /**
     * Gets the latest location information
     * 
     * @param context
     *            the context
     * @return location information
     */
    static Location getLocation(Context context) {
        if (context == null) {
            return null;
        }

        LocationProvider provider = LocationProvider.getInstance(context);

        return provider.getLastLocation();
    }

    static int getTargetSdkVersion(Context context) {
        // 3 is returned when there is no context or the lookup fails.
        int version = 3;
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packinfo = pm.getPackageInfo(
                        context.getPackageName(), 0);
                ApplicationInfo appinfo = packinfo.applicationInfo;
                // targetSdkVersion is read by reflection. field.get boxes the int, so it goes
                // through toString and parseInt.
                Field field = ApplicationInfo.class.getDeclaredField("targetSdkVersion");
                String targetSdkVersionName = field.get(appinfo).toString();
                version = Integer.parseInt(targetSdkVersionName);
            } catch (NameNotFoundException e) {

            } catch (NoSuchFieldException e) {

            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            }
        }
        return version;
    }
}
