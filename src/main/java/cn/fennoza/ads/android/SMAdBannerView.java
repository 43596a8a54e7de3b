package cn.fennoza.ads.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Timer;

/**
 * Provides banner ad
 */
public class SMAdBannerView extends RelativeLayout {

	///////////////////////////////////////////////////////////////////////////////////
	// Internal variables
	///////////////////////////////////////////////////////////////////////////////////
	/** 文字换色动画 - 关闭 */
	public static final int BANNER_ANIMATION_TYPE_NONE = 0;
	/** 文字换色动画 - 随机 */
	public static final int BANNER_ANIMATION_TYPE_RANDOM = 1;
	/** 文字换色动画 - 淡入淡出 */
	public static final int BANNER_ANIMATION_TYPE_FADEINOUT = 2;
	/** 文字换色动画 - 从左翻入 */
	public static final int BANNER_ANIMATION_TYPE_FLIPFROMLEFT = 3;
	/** 文字换色动画 - 从右翻入 */
	public static final int BANNER_ANIMATION_TYPE_FLIPFROMRIGHT = 4;
	/** 文字换色动画 - 向上卷入 */
	public static final int BANNER_ANIMATION_TYPE_CURLUP = 5;
	/** 文字换色动画 - 向下卷入 */
	public static final int BANNER_ANIMATION_TYPE_CURLDOWN = 6;
	/** 文字换色动画 - 从左滑入 */
	public static final int BANNER_ANIMATION_TYPE_SLIDEFROMLEFT = 7;
	/** 文字换色动画 - 从右滑入 */
	public static final int BANNER_ANIMATION_TYPE_SLIDEFROMRIGHT = 8;

	/** 广告尺寸 - 自动 */
	public static final int PHONE_AD_BANNER_MEASURE_AUTO = 0;
	
	/** 广告尺寸 - 300*250 */
	public static final int TABLET_AD_BANNER_MEASURE_300X250 = 7;

    /** 广告尺寸 - 468*60 */
    public static final int TABLET_AD_BANNER_MEASURE_468X60 = 8;

    /** 广告尺寸 - 728*90 */
    public static final int TABLET_AD_BANNER_MEASURE_728X90 = 9;

    /**
     * Shared by every banner instance; setAdSize writes them and requestAd reads them as the
     * reported screen size.
     */
    protected static int minSideLength = 0;// 屏幕短边尺寸
    /**
     * Always kept at least minSideLength after setAdSize swaps the two, so the pair does not
     * depend on orientation.
     */
    protected static int maxSideLength = 0;// 屏幕长边尺寸
    /**
     * Stays 0 until setAdSize has run with a non-null activity.
     */
    protected static float screenDensity = 0;// 屏幕密度

	/**
	 * Enables a custom ad size.
	 */
	boolean customSizeEnabled = false;

	/**
	 * The width reported in onMeasure when a custom size is enabled.
	 */
	int measuredWidth;

	/**
	 * The height reported in onMeasure when a custom size is enabled.
	 */
	int measuredHeight;

	/**
	 * 0 means not yet computed; setAdSize fills adWidth and adHeight only while either is still 0,
	 * so they are computed once per view.
	 */
	int adWidth = 0;

	int adHeight = 0;

    /**
     * Not read by this class.
     */
    private long startTime = 0;

    // 是否正在提取广告
    static int requestState = 0;

    // 请求的类型
    int requestFlag = 0;

    // 图片广告用的动画类型
    static int animationType = 0;
    /**
     * -1 means no override; any other value wins over animationType in getEffectiveAnimationType.
     */
    static int animationTypeOverride = -1;

    // 广告是否成功提取// if ad is successfully loaded
    boolean adLoaded = false;

    // 广告的id号// id of ad space
    String adSpaceId = null;

    // 广告的尺寸
    int adSize = -1;

    /**
     * Passed unchanged to buildRequest in the non-animated request format, and cleared by reset.
     */
    String extraParam;

    // retry counter
    int retryCount;

    // 广告刷过的次数
    int refreshCount = 0;

    // whether the view is attached to a window
    boolean attached = false;

    // whether the ad space has been registered as shown
    private boolean adShown = false;

    // context
    Activity activity;

    /**
     * Null makes requestAd reset the view, so init must assign it before any request runs.
     */
    AdRequestBuilder requestBuilder;
    /**
     * Created lazily on the first request that passes validation, then reused for later requests
     * and refreshes.
     */
    AdLoader adLoader;
    // 显示广告的banner adView
    SmartAdView adView;
    // 刷新timer
    Timer refreshTimer;
	
	/**
	 * An interface for listening to ad requests.
	 */
	SMAdBannerListener listener;

	// 1 selects the animated request format, -1 means not yet known
	int requestMode = -1;

	///////////////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Creates the SMAdBannerView based on an Activity.
	 * 
	 * @param activity
	 *            The owner Activity, required to make ad requests.
	 */
	public SMAdBannerView(Activity activity) {
		// Every constructor calls init, which may reset the view and return early, so a
		// constructed view is not guaranteed to be usable; failures are only reported through
		// handler messages.
		super(activity);

		// No ad space id and no size yet; both can be set later, but each is accepted only once.
		init(activity, null, null, -1);
	}

	/**
	 * Creates the SMAdBannerView based on an Activity and embedded with adspace id.
	 * 
	 * @param activity
	 *            The owner Activity, required to make ad requests.
	 * @param adspaceId
	 *            Convenience parameter to set adspace id
	 */
	public SMAdBannerView(Activity activity, String adspaceId) {
		super(activity);

        // An invalid id here reports INVALID_ID but still continues init; requestAd rejects it
        // later.
        init(activity, null, adspaceId, -1);
	}

	/**
	 * Creates the SMAdBannerView based on an Activity and embedded with adspace id.
	 * 
	 * @param activity
	 *            The owner Activity, required to make ad requests.
	 * @param adspaceId
	 *            Convenience parameter to set adspace id
	 * @param adSize
	 *            Convenience parameter to set ad view size
	 *            <p>
	 *            Use TABLET_AD_BANNER_MEASURE_300X250 if you want ad view to be 300*250 px
	 *            <p>
	 *            Use TABLET_AD_BANNER_MEASURE_468X60 if you want ad view to be 468*60 px
             *            <p>
             *            Use TABLET_AD_BANNER_MEASURE_728X90 if you want ad view to be 728*90 px
	 */
	public SMAdBannerView(Activity activity, String adspaceId, int adSize) {
		super(activity);

        // Sizes other than 7, 8 or 9 are stored as 0, the automatic size.
        init(activity, null, adspaceId, adSize);
	}

	/**
	 * Creates the SMAdBannerView based on a XML layout file.
	 * 
	 * @param context
	 *            The context, used to parse preferences.
	 * @param attrs
	 *            Attributes parsed by the inflater.
	 */
	public SMAdBannerView(Context context, AttributeSet attrs) {
		// Inflation must use an Activity context, or this cast throws ClassCastException.
		this((Activity) context, attrs, -1);
	}

	/**
	 * Creates the SMAdBannerView based on a XML layout file.
	 * 
	 * @param context
	 *            The context, used to parse preferences.
	 * @param attrs
	 *            Attributes parsed by the inflater.
	 * @param defStyle
	 *            Default style attribute.
	 */
	public SMAdBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // The XML attributes take priority over the null adId and the -1 size passed here.
        init((Activity) context, attrs, null, -1);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// API methods
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Set the Adspace ID for the adview
	 * 
	 * @param adspaceId
	 *            id of the ad space to make request
	 */
	public void setAdSpaceId(String adspaceId) {
        // Ids must be exactly 8 characters. Only the first valid id sticks, so a later call cannot
        // replace it.
        if (adspaceId != null && adspaceId.length() == 8) {
            if (this.adSpaceId == null) {
                this.adSpaceId = adspaceId;
            }
        } else {
            // Message 4 carries an error code under the "error" key; this is the same path every
            // failure in this class uses.
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = msg.getData();
            bundle.putSerializable("error", SMRequestEventCode.INVALID_ID);
            handler.sendMessage(msg);
        }
	}

	/**
	 * Set a callback listener for the adview
	 * 
	 * @param observer
	 *            listener to listen to adview events
	 */
	public void setSMAdBannerListener(SMAdBannerListener observer) {
		this.listener = observer;
        if (this.adView != null) {
            // The view always receives this class's fetchListener, never the observer directly;
            // that wrapper is expected to forward events to listener.
            this.adView.setListener(fetchListener);
        }
	}

	/**
	 * 
	 * @param adsize
	 *            Sets the ad view size
	 *            <p>
	 *            Use TABLET_AD_BANNER_MEASURE_300X250 if you want ad view to be 300*250 px
	 *            <p>
	 *            Use TABLET_AD_BANNER_MEASURE_468X60 if you want ad view to be 468*60 px
             *            <p>
             *            Use TABLET_AD_BANNER_MEASURE_728X90 if you want ad view to be 728*90 px
	 */
	public void setAdSize(int adsize) {

        // -1 means "not given". A size that is already set is never changed, so the first real
        // call wins, even if it came from init.
        if (adsize == -1 || adSize != -1) {
            return;
        }

                if (adsize == 7 || adsize == 8 || adsize == 9) {
                    adSize = adsize;
                } else {
                    // Unknown values fall back to the automatic size, which on tablets gives
                    // 640x100.
                    adSize = 0;
                }

        // The pixel size is computed only once; later calls leave adWidth and adHeight unchanged.
        if (adHeight == 0 || adWidth == 0) {
            // Without an activity the size stays 0x0 and is computed on a later call.
            if (activity == null) {
                return;
            }
            int[] screenSize = AdUtils.getScreenSize(activity);

            minSideLength = screenSize[0];
            maxSideLength = screenSize[1];
            // Swapped so the result does not depend on the current orientation, e.g. 800x480
            // becomes min 480, max 800.
            if (minSideLength > maxSideLength) {
                int temp = minSideLength;
                minSideLength = maxSideLength;
                maxSideLength = temp;
            }

            screenDensity = AdUtils.getDensity(activity);


            // Phone-sized screens ignore the requested tablet size. At density 1.5 the banner is
            // 480x75; at density 2.0 it is 640x100.
            if (minSideLength <= 640) {
                if (screenDensity >= 1.0f) {
                    adWidth =
                            (int) (320 * (screenDensity));
                    adHeight =
                            (int) (50 * (screenDensity));
                } else {
                    // For a low-density screen with a short side of 240, the banner is 240x36,
                    // because 15% of the width is used as the height.
                    if (minSideLength <= 240) {
                        adWidth = minSideLength;
                        adHeight = (int) (minSideLength * 0.15);
                    } else {
                        adWidth = 320;
                        adHeight = 50;
                    }
                }
            } else {
                // Only screens whose short side is larger than 640 use the fixed tablet sizes.
                switch (adSize) {
                    case TABLET_AD_BANNER_MEASURE_300X250: {
                        adWidth = 300;
                        adHeight = 250;
                        break;
                    }
                    case TABLET_AD_BANNER_MEASURE_468X60: {
                        adWidth = 468;
                        adHeight = 60;
                        break;
                    }
                    case TABLET_AD_BANNER_MEASURE_728X90: {
                        adWidth = 728;
                        adHeight = 90;
                        break;
                    }
                    default: {
                        adWidth = 640;
                        adHeight = 100;
                        break;
                    }
                }
            }
        }
	}

	/**
	 * Initializes the view from constructor arguments or XML attributes.
	 */
	private void init(final Activity activity, AttributeSet attrs, String adId, int adSize) {
        // init SDK
        AdUtils.init(activity);
        // State 4 is treated as an SDK init failure; reset clears handler, so later messages from
        // this view are dropped.
        if (AdUtils.getDsState() == 4) {
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = msg.getData();
            bundle.putSerializable("error", SMRequestEventCode.INTERNAL_ERROR);
            if (handler != null) {
                handler.sendMessage(msg);
            }

            reset();
            return;
        }

        // Assigned only after the init check, so a failed init leaves activity null and setAdSize
        // cannot compute a size.
        this.activity = activity;

        // read xml params
        int xmlAnimationType = 0;
        if (attrs != null) {
            // Attributes are read from the app's own resource namespace, so the layout must
            // declare that namespace for them to be found.
            String namespace =
                    "http://schemas.android.com/apk/res/"
                            + activity.getPackageName();
            // read ad space id
            adId = attrs.getAttributeValue(namespace, "adSpaceId");
            // A layout without adSpaceId aborts init here, before any request is started.
            if (adId == null || adId.length() == 0) {
                Message msg = new Message();
                msg.what = 4;
                Bundle bundle = msg.getData();
                bundle.putSerializable("error", SMRequestEventCode.INVALID_ID);
                if (handler != null) {
                    handler.sendMessage(msg);
                }

                reset();
                return;
            }

            // read ad space measurement
            adSize = attrs.getAttributeIntValue(namespace, "adSize", 0);

            // read ad banner animation type
            xmlAnimationType =
                    attrs.getAttributeIntValue(namespace,
                            "adBannerAnimationType", 0);
        }

        // set id if not set from xml layout
        this.setAdSpaceId(adId);

        // get application id if it was not set
        String appid = SMAdManager.getApplicationId();
        // Application ids must be 16 characters; one reload attempt is made before giving up.
        if (appid == null || appid.length() != 16) {
            SMAdManager.setApplicationId(this.activity, null);
            appid = SMAdManager.getApplicationId();
            if (appid == null || appid.length() != 16) {
                adLoaded = false;
                Message msg = new Message();
                msg.what = 4;
                Bundle bundle = msg.getData();
                bundle.putSerializable("error", SMRequestEventCode.INVALID_ID);
                if (handler != null) {
                    handler.sendMessage(msg);
                }

                reset();
                return;
            }
        }
		// set animation type
		setAdAnimationType(xmlAnimationType);
		
		// Runs only after both ids have been checked.
		AdUtils.prepare();
		
		// These make the banner take focus and clicks, while descendants still get focus first.
		this.setFocusable(true);
		this.setClickable(true);
		this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// Gets ad view sizes
		setAdSize(adSize);

		// Kept if already present, so a builder set earlier is not replaced.
		if(requestBuilder == null) {
			requestBuilder = AdRequestBuilder.getInstance();
		}

        ExpandOptions loadOption = new ExpandOptions();
        DialogFactory.getInstance();
        // The view must exist before setSMAdBannerListener is called, or the listener is never
        // attached to it.
        adView = DialogFactory.createView(activity, loadOption, 1);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The banner is centred at the top of this layout.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.addView(adView, layoutParams);

        // Must be true before the request starts, because requestAd and the attach and visibility
        // callbacks all return early while it is false.
        adLoaded = true;
        AdRequest adRequest =
                new AdRequest(loadListener);
        adRequest.start(activity);
	}

	/**
	 * These listeners and receivers are created by field initializers, which run before the
	 * constructor body and so before init.
	 */
	private AdRequestListener loadListener = new BannerRequestListener(this);

    Handler handler = new BannerHandler(this);

    private BroadcastReceiver screenOffReceiver = new BannerScreenOffReceiver(this);

    /**
     * Once true, the refresh timer never restarts, and detaching the view does a full reset.
     */
    boolean refreshStopped = false;

    /**
     * Refresh stays off until enableRefresh sets this to true.
     */
    boolean refreshEnabled = false;

    private BroadcastReceiver screenOnReceiver = new BannerScreenOnReceiver(this);

    /**
     * Adds animation type to be applied to ad text
     * 
     * @param adBannerAnimationType
     *            the following are various animation types:
     *            <p>
     *            <code>BANNER_ANIMATION_TYPE_RANDOM</code>, <code>BANNER_ANIMATION_TYPE_FADEINOUT</code>, <code>BANNER_ANIMATION_TYPE_FLIPFROMLEFT</code>,
     *            <code>BANNER_ANIMATION_TYPE_FLIPFROMRIGHT</code>, <code>BANNER_ANIMATION_TYPE_CURLUP</code>, <code>
     *            <p>
     *            BANNER_ANIMATION_TYPE_CURLDOWN</code>, <code>BANNER_ANIMATION_TYPE_SLIDEFROMLEFT</code>, <code>BANNER_ANIMATION_TYPE_SLIDEFROMRIGHT</code>, 
     */
    public static final void setAdAnimationType(
            final int adBannerAnimationType) {
        // Only the first valid value is kept. The value is static, so it applies to every banner
        // in the process; 0 or out-of-range values are ignored.
        if (animationType == 0) {
            if (adBannerAnimationType > 0
                    && adBannerAnimationType <= BANNER_ANIMATION_TYPE_SLIDEFROMRIGHT) {
                animationType = adBannerAnimationType;
            }
        }

    }

    protected static final int getAnimationType() {
        return animationType;
    }

    protected static final void setAnimationTypeOverride(
            final int adBannerAnimationTypeAttrib) {
        // Set once. Values outside 0 to 8 fall back to 1, the random animation.
        if (animationTypeOverride == -1) {
            if (adBannerAnimationTypeAttrib < BANNER_ANIMATION_TYPE_NONE
                    || adBannerAnimationTypeAttrib > BANNER_ANIMATION_TYPE_SLIDEFROMRIGHT) {
                animationTypeOverride =
                        BANNER_ANIMATION_TYPE_RANDOM;
            } else {
                animationTypeOverride =
                        adBannerAnimationTypeAttrib;
            }
        }
    }

    protected static final int getEffectiveAnimationType() {
        if (animationTypeOverride == -1) {
            return animationType;
        }

        return animationTypeOverride;
    }

    /**
     * Used internally to change the layout type parameter to <code>WRAP_CONTENT</code>
     * 
     * @see android.view.View#setLayoutParams(android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Any requested width or height is replaced by WRAP_CONTENT, so the size comes from
        // onMeasure.
        if (params != null) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        super.setLayoutParams(params);
    }

    /**
     * Used internally to reset an ad view to reset all variables
     */
    final void reset() {
        // The timer is stopped first, so no refresh can start on a half-cleared view.
        updateRefreshTimer(false);
        if (adView != null) {
            adView = null;
        }
        // An ad space is unregistered only if it was registered, which keeps the manager's count
        // of shown ad spaces balanced.
        if (adShown) {
            SMAdManager.unregisterAdSpace(activity, adSpaceId);
        }
        attached = false;
        adSpaceId = null;
        extraParam = null;
        retryCount = 0;
        adShown = false;
        adLoaded = false;
        if (handler != null) {
            // With handler null, every later handler.send in this class is skipped, and the view
            // sends no more events.
            handler = null;
        }
        // The shared request state is cleared only when this view set it, so another banner's
        // request is left alone.
        if (requestState == 1
                && requestFlag == 1) {
            requestState = 0;
            requestFlag = 0;
        }
        AdLog.debug("stopped to request ad!!");
    }

    /**
     * This would be called by android if the visibility of the window for the
     * AdView changed.
     */
    @Override
    protected void onWindowVisibilityChanged(int winVisibility) {
        super.onWindowVisibilityChanged(winVisibility);
        if (!adLoaded) {
            return;
        }

        // Any state other than VISIBLE, INVISIBLE as well as GONE, stops refresh and gives up this
        // view's claim on the shared request state.
        if (winVisibility != View.VISIBLE) {
            if (requestState == 1
                    && requestFlag == 1) {
                requestState = 0;
                requestFlag = 0;
            }
            updateRefreshTimer(false);
        } else {
            updateRefreshTimer(true);
        }
        if (handler != null) {
            // GONE sends messages 3 and 5; any other state sends message 6.
            if (winVisibility == View.GONE) {
                handler.sendEmptyMessage(3);
                handler.sendEmptyMessage(5);
            } else {
                handler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * This is called by android when the AdView detaches from a
     * window.
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // Message 1 is sent before the adLoaded check, so it goes out even for a view that
            // never loaded.
            handler.sendEmptyMessage(1);
        }
        if (adView != null) {
            adView.resetShown();
        }

        // Unregistering a receiver that was never registered throws, for example when attach
        // failed, so all errors are ignored.
        try {
            if (activity != null) {
                activity.unregisterReceiver(screenOffReceiver);
                activity.unregisterReceiver(screenOnReceiver);
            }
        } catch (Throwable e) {
            // pass
        }
        if (!adLoaded) {
            return;
        }
        adLoaded = false;
        // A view whose refresh was stopped is fully reset. Otherwise only the ad space
        // registration is released, so the view can be attached again.
        if (refreshStopped) {
            reset();
        } else {
            if (adShown == true) {
                SMAdManager.unregisterAdSpace(activity, adSpaceId);
                adShown = false;
            }
        }
    }

    /**
     * This is called by android when the AdView is attached to a
     * window.
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!adLoaded) {
            return;
        }
        this.attached = true;

        // check for ad source id
        if (adSpaceId != null) {
            // The registration can be refused; the AD_TO_MUCH_ON_SCREEN code sent below is for
            // that case.
            this.adLoaded = SMAdManager.registerAdSpace(activity, adSpaceId);
            if (this.adLoaded == false) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    Bundle data = msg.getData();
                    data.putSerializable("msg", SMRequestEventCode.AD_TO_MUCH_ON_SCREEN);
                    handler.sendMessage(msg);
                }
                adShown = false;

                reset();
                return;
            }

            if (handler != null) {
                Message msg = new Message();
                msg.what = 0;
                Bundle data = msg.getData();
                data.putSerializable("msg", SMRequestEventCode.SUCCESS);
                handler.sendMessage(msg);
            }

            if (adView != null) {
                adView.onWindowVisible();
            }
            // Must be set only after a successful registration, because reset and detach
            // unregister only when this is true.
            adShown = true;

            try {
                if (activity != null) {
                    // The screen on and off receivers are registered only after a successful
                    // registration and are removed again on detach.
                    activity.registerReceiver(screenOffReceiver, new IntentFilter(
                            Intent.ACTION_SCREEN_OFF));
                    activity.registerReceiver(screenOnReceiver, new IntentFilter(
                            Intent.ACTION_SCREEN_ON));
                }
            } catch (Throwable e) {
                // pass
            }
        } else {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 0;
                Bundle data = msg.getData();
                data.putSerializable("msg", SMRequestEventCode.INVALID_ID);
                handler.sendMessage(msg);
            }

            reset();
        }
    }

    AdLoaderCallback adCallback = new BannerLoaderCallback(this);

    private ExpandListener fetchListener = new BannerAdViewListener(this);
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without a custom size the normal RelativeLayout measurement is kept.
        if(!customSizeEnabled) {
        	return;
        }
        this.setMeasuredDimension (measuredWidth,measuredHeight);
    }

    /**
     * Synchronized because the refresh task and the UI thread both start and stop the timer.
     */
    private synchronized void updateRefreshTimer(boolean start) {
        if (start && !refreshStopped && refreshEnabled) {
            if (refreshTimer == null) {
                // The first refresh runs after 2000 ms and then every 2000 ms. An existing timer
                // is never replaced.
                refreshTimer = new Timer();
                refreshTimer.schedule(new BannerRefreshTask(this), 2000, 2000);
            }
        } else {
            // Timer.cancel stops future runs; a null timer is skipped.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    static boolean enableRefresh(SMAdBannerView view, boolean flag) {
        // Sets the flag to true whatever the flag argument is.
        view.refreshEnabled = true;
        return true;
    }

    static void startRefresh(SMAdBannerView view, boolean flag) {
        view.updateRefreshTimer(true);
    }

    /**
     * Validates the ids and the view state, then builds the request url and
     * hands it to the loader.
     */
    static void requestAd(SMAdBannerView view) {
        // Checked first because a reset view has no usable state.
        if (!view.adLoaded || view.requestBuilder == null) {
            view.reset();
            return;
        }

        String appid = SMAdManager.getApplicationId();
        if (appid == null || appid.length() != 16) {
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = msg.getData();
            bundle.putSerializable("error", SMRequestEventCode.INVALID_ID);
            if (view.handler != null) {
                view.handler.sendMessage(msg);
            }
            AdLog.error("Invalid application id!!");
            view.reset();
            return;
        }

        if (view.adSpaceId == null || view.adSpaceId.length() != 8) {
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = msg.getData();
            bundle.putSerializable("error", SMRequestEventCode.INVALID_ID);
            if (view.handler != null) {
                view.handler.sendMessage(msg);
            }
            AdLog.error("Invalid adSpace id!!");
            view.reset();
            return;
        }

        if (view.activity == null) {
            return;
        }

        // A missing network reports an error but does not reset, so a later refresh can try again.
        if (!AdUtils.isNetworkConnected(view.activity)) {
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = msg.getData();
            bundle.putSerializable("error", SMRequestEventCode.NETWORK_ERROR);
            if (view.handler != null) {
                view.handler.sendMessage(msg);
            }
            return;
        }

        // Already ruled out by the first check, so in this method it is never true.
        if (view.requestBuilder == null) {
            view.adLoaded = false;
            return;
        }

        if (!view.requestBuilder.checkPermissions(view.getContext())) {
            Message msg = new Message();
            msg.what = 4;
            Bundle bundle = msg.getData();
            bundle.putSerializable("error", SMRequestEventCode.PERMISSION_INCOMPLETE);
            if (view.handler != null) {
                view.handler.sendMessage(msg);
            }
            view.reset();
            return;
        }

        if (view.adLoader == null) {
            view.adLoader = new AdLoader(view.getContext(), view.adSpaceId);
            view.adLoader.setCallback(view.adCallback);
        }

        // The request format is resolved once per view; while it stays -1 the request is dropped
        // without an error.
        if (view.requestMode == -1) {
            view.requestMode = SMAdManager.getRequestMode(1);
            if (view.requestMode == -1) {
                return;
            }
        }

        // refreshCount stops at 2, so the attach and coverage checks below run on every request
        // after the first.
        if (view.refreshCount < 2) {
            view.refreshCount++;
        }
        if (view.refreshCount == 2) {
            if (!view.attached) {
                view.reset();
                return;
            }
            // Only a custom-size banner is refused for being covered; a normal-size banner still
            // requests.
            if (AdUtils.isNotFullyVisible(view) && view.customSizeEnabled) {
                Message msg = new Message();
                msg.what = 4;
                Bundle bundle = msg.getData();
                bundle.putSerializable("error", SMRequestEventCode.INVALID_AREA_OR_BE_COVERED);
                if (view.handler != null) {
                    view.handler.sendMessage(msg);
                }
                return;
            }
        }

        // A size that was never set becomes the automatic size before the URL is built.
        if (view.adSize == -1) {
            view.setAdSize(0);
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String deviceId = deviceInfo.getDeviceId();
        int screenWidth = minSideLength;
        int screenHeight = maxSideLength;
        // older platforms report scaled sizes
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR_MR1 && screenDensity >= 1.0F) {
            screenWidth = (int) (screenWidth / screenDensity);
            screenHeight = (int) (screenHeight / screenDensity);
        }

        String url = null;
        // Only the first banner to claim the shared state sends requestFlag 1; other banners keep
        // sending 0.
        if (requestState == 0) {
            requestState = 1;
            view.requestFlag = 1;
        }
        if (view.requestMode == 1) {
            // Sends the raw banner value, not getEffectiveAnimationType, so the override does not
            // affect the request.
            int bannerAnimation = animationType;
            int interstitialAnimation = SMAdInterstitial.getAnimationType();
            if (view.activity != null) {
                int appState = SMAdManager.getAppState(view.activity);
                String clientInfo = ClientInfo.getInstance().collect(view.activity);
                SMAdManager.setClientInfo(clientInfo);
                if (view.requestBuilder != null) {
                    url = view.requestBuilder.buildCs3Url(appid, view.adSpaceId, "1", deviceId,
                            view.adSize, view.requestFlag, AdLog.getVersion(), appState, bannerAnimation,
                            interstitialAnimation, clientInfo, screenWidth, screenHeight,
                            String.valueOf(screenDensity));
                }
            }
        } else {
            String sessionId = SessionInfo.getSessionId();
            if (view.requestBuilder != null) {
                url = view.requestBuilder.buildCs3PacUrl(appid, view.adSpaceId, "1", deviceId,
                        view.adSize, view.requestFlag, AdLog.getVersion(), SMAdManager.getChannel(),
                        sessionId, view.extraParam, 0L, screenWidth, screenHeight,
                        String.valueOf(screenDensity));
            }
        }

        // A null url, for example when activity is null in the animated format, sends nothing.
        if (view.adLoader != null && url != null) {
            view.adLoader.load(url);
        }
    }

    static boolean stopRefresh(SMAdBannerView view, boolean flag) {
        // Permanent for this view: updateRefreshTimer will not start the timer again.
        view.refreshStopped = true;
        return true;
    }

    static Timer clearRefreshTimer(SMAdBannerView view, Timer timer) {
        // Only drops the reference; it does not cancel the timer.
        view.refreshTimer = null;
        return null;
    }

    static int increaseRetryCount(SMAdBannerView view, int count) {
        // Adds 2 on each call whatever count is passed, and returns the new total.
        return view.retryCount += 2;
    }

    static int resetRetryCount(SMAdBannerView view, int count) {
        view.retryCount = 0;
        return 0;
    }

    static boolean enableCustomSize(SMAdBannerView view, boolean flag) {
        // Sets the flag to true whatever the flag argument is; onMeasure then reports
        // measuredWidth by measuredHeight.
        view.customSizeEnabled = true;
        return true;
    }
}
