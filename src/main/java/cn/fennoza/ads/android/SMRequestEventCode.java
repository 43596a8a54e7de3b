package cn.fennoza.ads.android;

/**
 * The result codes an ad view reports to its listener.
 */
public enum SMRequestEventCode {
    /** The request or the action succeeded. */
    SUCCESS,
    /** The application id or the ad space id is missing or malformed. */
    INVALID_ID,
    /** The library could not start or handle the answer. */
    INTERNAL_ERROR,
    /** The ad server could not be reached. */
    NETWORK_ERROR,
    /** The app lacks a permission the library needs. */
    PERMISSION_INCOMPLETE,
    /** The ad space is already shown in this activity. */
    AD_TO_MUCH_ON_SCREEN,
    /** The ad view is outside the screen or covered. */
    INVALID_AREA_OR_BE_COVERED
}
