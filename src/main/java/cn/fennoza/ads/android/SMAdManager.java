package cn.fennoza.ads.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds the application id and the targeting values that every ad request carries.
 */
public final class SMAdManager {
    /**
     * All state is static: one set of values per process, shared by every ad view. Only the
     * ad-space methods are synchronized.
     */
    private static String applicationId;
    private static String channel;
    private static String keyword;
    /**
     * Reads false until setMale is called.
     */
    private static boolean male;
    private static String age;
    private static String birthday;
    private static String favorite;
    private static String catalog;
    private static String postCode;
    private static String workStatus;
    private static String clientInfo;
    // request modes from the config answer, by ad type (1 banner, 2 interstitial)
    private static int bannerMode = -1;
    private static int interstitialMode = -1;
    // ad space ids on screen, by activity
    private static Map<Context, Set<String>> shownAdSpaces = new WeakHashMap<Context, Set<String>>();

    private SMAdManager() {
    }

    /**
     * Sets the application id.
     *
     * @param context
     *            the app's context
     * @param id
     *            the 16-character application id, or null to read it and the channel from the
     *            manifest's meta-data "FENNOZA_APPID" and "FENNOZA_CHANNEL"
     */
    public static void setApplicationId(Context context, String id) {
        // The channel changes only on this path, so an explicit id keeps any channel read earlier.
        if (id == null) {
            id = AdUtils.getMetaDataString(context, "FENNOZA_APPID");
            channel = AdUtils.getMetaDataString(context, "FENNOZA_CHANNEL");
        }
        // No length or format check is done here.
        applicationId = id;
    }

    /**
     * Returns the application id.
     *
     * @return the application id, or null if none is set
     */
    public static String getApplicationId() {
        return applicationId;
    }

    static String getChannel() {
        return channel;
    }

    /**
     * Same value as the application id, so changing the id changes the key.
     */
    static String getEncodeKey() {
        return applicationId;
    }

    static String getKeyword() {
        return keyword;
    }

    /**
     * Sets the keywords ads are targeted with.
     *
     * @param value
     *            the keywords
     */
    public static void setKeyword(String value) {
        keyword = value;
    }

    static boolean isMale() {
        return male;
    }

    /**
     * Sets the user's gender.
     *
     * @param value
     *            true for male
     */
    public static void setMale(boolean value) {
        male = value;
    }

    static String getAge() {
        return age;
    }

    /**
     * Sets the user's age.
     *
     * @param value
     *            the age
     */
    public static void setAge(String value) {
        age = value;
    }

    static String getBirthday() {
        return birthday;
    }

    /**
     * Sets the user's birthday.
     *
     * @param value
     *            the birthday
     */
    public static void setBirthday(String value) {
        birthday = value;
    }

    static String getFavorite() {
        return favorite;
    }

    /**
     * Sets the user's interests.
     *
     * @param value
     *            the interests
     */
    public static void setFavorite(String value) {
        favorite = value;
    }

    static String getCatalog() {
        return catalog;
    }

    /**
     * Sets the app's category.
     *
     * @param value
     *            the category
     */
    public static void setCatalog(String value) {
        catalog = value;
    }

    static String getPostCode() {
        return postCode;
    }

    /**
     * Sets the user's post code.
     *
     * @param value
     *            the post code
     */
    public static void setPostCode(String value) {
        postCode = value;
    }

    static String getWorkStatus() {
        return workStatus;
    }

    /**
     * Sets the user's work status.
     *
     * @param value
     *            the work status
     */
    public static void setWorkStatus(String value) {
        workStatus = value;
    }

    // 1 in landscape, 0 otherwise
    static int getAppState(Activity activity) {
        // Portrait, square and undefined orientations all give 0.
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    static void setClientInfo(String info) {
        clientInfo = info;
    }

    // -1 until the config answer gave it
    static int getRequestMode(int adType) {
        // Any adType other than 1 reads the interstitial mode.
        return adType == 1 ? bannerMode : interstitialMode;
    }

    /**
     * As in getRequestMode, every adType but 1 writes the interstitial mode.
     */
    static void setRequestMode(int adType, int mode) {
        if (adType == 1) {
            bannerMode = mode;
        } else {
            interstitialMode = mode;
        }
    }

    // false if the ad space is already on screen in this activity
    static synchronized boolean registerAdSpace(Context context, String adSpaceId) {
        // The set for an activity is made on first use.
        Set<String> ids = shownAdSpaces.get(context);
        if (ids == null) {
            ids = new HashSet<String>();
            shownAdSpaces.put(context, ids);
        }
        // Set.add refuses a duplicate, so the same id twice in one activity gives false. Different
        // activities are counted separately.
        return ids.add(adSpaceId);
    }

    /**
     * An unknown activity or id is left alone.
     */
    static synchronized void unregisterAdSpace(Context context, String adSpaceId) {
        Set<String> ids = shownAdSpaces.get(context);
        if (ids != null) {
            ids.remove(adSpaceId);
        }
    }
}
