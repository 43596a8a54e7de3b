package cn.fennoza.ads.android;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Logs under the SDK's tag, and runs the banner's transition from the old ad to the new one.
 */
final class AdLog {

    private static final String TAG = "FennoZa_AD";

    private static final int SELF = Animation.RELATIVE_TO_SELF;

    static void log(String message) {
        Log.i(TAG, message);
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Whether debug logging is on for the tag (adb shell setprop log.tag.FennoZa_AD DEBUG).
     */
    static boolean getVersion() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Animates from the old ad's snapshot to the new web view with one of SMAdBannerView's
     * animation types (1 picks one of 2..8); the snapshot ends hidden, the web view visible.
     */
    static void animate(View from, View to, int type) {
        if (type == SMAdBannerView.BANNER_ANIMATION_TYPE_RANDOM) {
            type = 2 + (int) (Math.random() * 7);
        }
        Animation out = null;
        Animation in = null;
        switch (type) {
            case SMAdBannerView.BANNER_ANIMATION_TYPE_FADEINOUT:
                out = new AlphaAnimation(1f, 0f);
                in = new AlphaAnimation(0f, 1f);
                break;
            case SMAdBannerView.BANNER_ANIMATION_TYPE_FLIPFROMLEFT:
            case SMAdBannerView.BANNER_ANIMATION_TYPE_FLIPFROMRIGHT: {
                float pivot = type == SMAdBannerView.BANNER_ANIMATION_TYPE_FLIPFROMLEFT ? 0f : 1f;
                out = new ScaleAnimation(1f, 0f, 1f, 1f, SELF, 1f - pivot, SELF, 0.5f);
                in = new ScaleAnimation(0f, 1f, 1f, 1f, SELF, pivot, SELF, 0.5f);
                break;
            }
            case SMAdBannerView.BANNER_ANIMATION_TYPE_CURLUP:
            case SMAdBannerView.BANNER_ANIMATION_TYPE_CURLDOWN: {
                float pivot = type == SMAdBannerView.BANNER_ANIMATION_TYPE_CURLUP ? 1f : 0f;
                out = new ScaleAnimation(1f, 1f, 1f, 0f, SELF, 0.5f, SELF, 1f - pivot);
                in = new ScaleAnimation(1f, 1f, 0f, 1f, SELF, 0.5f, SELF, pivot);
                break;
            }
            case SMAdBannerView.BANNER_ANIMATION_TYPE_SLIDEFROMLEFT:
            case SMAdBannerView.BANNER_ANIMATION_TYPE_SLIDEFROMRIGHT: {
                float side = type == SMAdBannerView.BANNER_ANIMATION_TYPE_SLIDEFROMLEFT ? -1f : 1f;
                out = new TranslateAnimation(SELF, 0f, SELF, -side, SELF, 0f, SELF, 0f);
                in = new TranslateAnimation(SELF, side, SELF, 0f, SELF, 0f, SELF, 0f);
                break;
            }
            default:
                break;
        }
        // A view set invisible while it animates is still drawn until its animation ends.
        from.setVisibility(View.INVISIBLE);
        to.setVisibility(View.VISIBLE);
        if (out != null) {
            out.setDuration(500);
            in.setDuration(500);
            from.startAnimation(out);
            to.startAnimation(in);
        }
    }
}
