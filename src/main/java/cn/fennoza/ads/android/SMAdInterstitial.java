package cn.fennoza.ads.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * An interstitial ad.
 */
public class SMAdInterstitial {

	/** 插屏广告动画 - 关闭 */
	public static final int INTERSTITIAL_ANIMATION_TYPE_NONE = 0;

	/** 插屏广告动画 - 淡入淡出 */
	public static final int INTERSTITIAL_ANIMATION_TYPE_FADEINOUT = 1;

	/** 插屏广告动画 - 从下往上   */
	public static final int INTERSTITIAL_ANIMATION_TYPE_POPUP = 2;

	/** 插屏广告尺寸 - 自动 */
	public static final int AD_INTERSTITIAL_MEASURE_AUTO = 0;

	/** 广告尺寸 - UMAP */
	public static final int AD_INTERSTITIAL_MEASURE_UMAP = 1;

    // ad size
    int adSize;
    /**
     * Not assigned in this class.
     */
    AdRequestBuilder adRequestBuilder;
    AdLoader adLoader;

    /**
     * Also serves as the owner for show(); while it is null, show always returns false.
     */
    Activity activity;

    String adId;

    // listener
	SMAdInterstitialListener listener;
	
	// adview object
	InterstitialDialog interstitialView;

    // state of the ad, 2: loaded
    int state;

    // lock object to synchronize loading and viewing
    private static Object lock;

    // shared across all interstitial objects of the application
    static boolean showing;

    /**
     * Set by show and cleared by clearShown.
     */
    boolean shown;

    /**
     * Set true by init and false when requestAd fails validation.
     */
    boolean requested;
    
    // id of ad space
	String adSpaceId;
	
	private AdRequest adRequest;
	
	/**
	 * Not read by this class.
	 */
	int animationTypeOverride = -1;
	private static int animationType = -1;
	/**
	 * Static, so it is shared by all interstitials; -1 means not set.
	 */
	static int sharedAnimationTypeOverride = -1;

	private AdRequestListener requestListener = new InterstitialRequestListener(this);

    Handler handler = new InterstitialHandler(this);

    AdLoaderCallback adCallback = new InterstitialLoaderCallback(this);

    ExpandListener fetchListener = new InterstitialFetchListener(this);

	///////////////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates an SMAdInterstitial object.
	 * 
	 * @param activity
	 *            The associated activity of the ad.
	 */
	public SMAdInterstitial(Activity activity) {
		// initialize initial values
        init(activity, null, 0);
	}

	/**
	 * Create an SMAdInterstitial object.
	 * 
	 * @param activity
	 *            The owner Activity, required to make ad requests.
	 * @param adspaceId
	 *            Alternative parameter to set adspace id
	 */
	public SMAdInterstitial(Activity activity, String adspaceId) {
        init(activity, adspaceId, 0);
	}

	/**
	 * Create an SMAdInterstitial object.
	 * 
	 * @param activity
	 *            The owner Activity, required to make ad requests.
	 * @param adspaceId
	 *            Alternative parameter to set adspace id
	 * @param adSize
	 *            Alternative parameter to set ad view size
	 *            <p>
	 *            Use AD_INTERSTITIAL_MEASURE_UMAP or AD_INTERSTITIAL_MEASURE_AUTO
	 */
	public SMAdInterstitial(Activity activity, String adspaceId, int adSize) {
        init(activity, adspaceId, adSize);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// API methods
	///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set the Adspace ID for the interstitial ad space
	 * 
	 * @param adspaceId
	 *            id of the ad space to make request
	 */
	public void setAdSpaceId(String adspaceId) {
		// Ids that are not 8 characters are ignored without an error. Unlike the banner, a valid
		// id replaces an earlier one.
		if (adspaceId != null && adspaceId.length() == 8) {
			this.adSpaceId = adspaceId;
		}
	}

    /**
     * Set a ad interstitial size
     * 
     * <p>
     * Use AD_INTERSTITIAL_MEASURE_UMAP or AD_INTERSTITIAL_MEASURE_AUTO; any other value falls back to AD_INTERSTITIAL_MEASURE_AUTO.
     * 
     * @param adSize
     *            Id of the ad view size
     */
    public void setAdSize(int adSize) {
        if (adSize == 0 || adSize == 1) {
            this.adSize = adSize;

        } else {
            this.adSize = 0;
        }
    }

	/**
	 * Set a callback listener
	 * 
	 * @param listener
	 *            listener to listen to adview events
	 */
	public void setSMAdInterstitialListener(SMAdInterstitialListener listener) {
		this.listener = listener;
	}


	/**
	 * Request an ad for this interstitial. This must be called before you
	 * attempt to show the interstitial ad.
	 */
	public void requestAd() {
        // Checked before the application id, so a bad ad space id fails without trying to reload
        // the app id.
        if (adSpaceId == null || adSpaceId.length() != 8) {
            requested = false;
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = msg.getData();
            bundle.putSerializable("error", SMRequestEventCode.INVALID_ID);
            handler.sendMessage(msg);
            return;
        }

        // get application id
        String appid = SMAdManager.getApplicationId();

        // One reload attempt is made before the request is rejected.
        if (appid == null || appid.length() != 16) {
            SMAdManager.setApplicationId(activity, null);
            appid = SMAdManager.getApplicationId();
            if (appid == null || appid.length() != 16) {
                requested = false;
                Message msg = new Message();
                msg.what = 4;
                Bundle bundle = msg.getData();
                bundle.putSerializable("error", SMRequestEventCode.INVALID_ID);
                handler.sendMessage(msg);
                return;
            }
        }

        // A single AdRequest is reused, so repeated calls restart the same request object.
        if(adRequest == null) {
            adRequest = new AdRequest(requestListener);
        }
				adRequest.start(activity);
	}

	/**
	 * Displays the interstitial ad if one has been requested.
	 * 
	 * @return Whether the ad was actually presented.
	 */
	public boolean show() {

		// lock is static, so a show from one interstitial and a show from another cannot overlap.
		synchronized (lock) {
			// showing is static, so only one interstitial in the app can be on screen until
			// clearShowing runs. State 2 means an ad is loaded and ready.
			if (showing || state != 2 || interstitialView == null
					|| activity == null) {
				return false;
			}

			// A finishing activity cannot host the dialog, so the loaded ad is dropped and must be
			// requested again.
			if (activity.isFinishing()) {
				state = 0;
				return false;
			}
			interstitialView.show();

			// State goes back to 0 only if the dialog really appeared, so each loaded ad is shown
			// at most once.
			if (interstitialView.isShowing()) {
				state = 0;
				shown = true;
				showing = true;
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Initializes internal variables.
	 * 
	 * @param activity
	 *            the owner activity
	 * @param adspaceId
	 *            id of the ad space
	 * @param adSize
	 *            the ad view size
	 */
	private void init(Activity activity, String adspaceId, int adSize) {
	
		// Created on the first init and then shared by every interstitial.
		if (lock == null) {
			lock = new Object();
		}

        adId = null;

		AdUtils.init(activity);

		// set fields
		this.activity = activity;
		this.adSpaceId = adspaceId;
		// Set before any request is made.
		this.requested = true;

		setAdSize(adSize);
		
		AdUtils.prepare();
	}

	/**
	 * Set animation type of the interstitial ad
	 * 
	 * @param animationType
	 *            takes this values <br>
	 *            <ul>
	 *            <li><code>INTERSTITIAL_ANIMATION_TYPE_NONE</code>
	 *            <li><code>INTERSTITIAL_ANIMATION_TYPE_FADEINOUT</code>
	 *            <li><code>INTERSTITIAL_ANIMATION_TYPE_POPUP</code>
	 *            </ul>
	 */
	public static final void setAnimationType(int animationType) {

		// Only 0 to 2 are accepted; other values leave the current setting unchanged.
		if (animationType < INTERSTITIAL_ANIMATION_TYPE_NONE
				|| animationType > INTERSTITIAL_ANIMATION_TYPE_POPUP) {
			return;
		}

		SMAdInterstitial.animationType = animationType;
	}

	protected static final int getAnimationType() {
		// Until a value is set, the default is no animation.
		if (animationType == -1) {
			animationType =
					INTERSTITIAL_ANIMATION_TYPE_NONE;
		}
		return animationType;
	}

    protected static final void setAnimationTypeOverride(int animationTypeAttrib) {
        // Values outside 0 to 2 are stored as 0.
        if (animationTypeAttrib < INTERSTITIAL_ANIMATION_TYPE_NONE
                || animationTypeAttrib > INTERSTITIAL_ANIMATION_TYPE_POPUP) {
            sharedAnimationTypeOverride = 0;
        } else {
            sharedAnimationTypeOverride = animationTypeAttrib;
        }
    }

    protected static final int getEffectiveAnimationType() {
        if (sharedAnimationTypeOverride == 0) {
            return getAnimationType();
        }

        return sharedAnimationTypeOverride;
    }

    static boolean clearShown(SMAdInterstitial interstitial, boolean value) {
        interstitial.shown = false;
        return false;
    }

    static boolean clearShowing(boolean value) {
        // Static: this clears showing for all interstitials, so the next show can go ahead.
        showing = false;
        return false;
    }
}
