/*
 * Hosts an ad web view inside a relative layout and acts as the bridge that the ad's JavaScript
 * calls into for expanding, resizing, opening links, media playback and device actions. Most
 * bridge methods only pack their arguments into a Bundle and post a numbered message to the
 * handler, and the static methods that take a view and a Bundle do the UI work from those same
 * keys. Per-instance fields such as expandState, expandType, expandContainer, expandDialog and
 * videoPending carry the ad's current presentation between those steps, while the static
 * currentState allows only one expand at a time across every instance. Each state change is
 * reported back to the page through window.srmaibridge script calls.
 */
package cn.fennoza.ads.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class SmartAdView extends RelativeLayout implements AdBridge {
	ExpandListener listener;
	/**
	 * Presentation state of this view: 0 default, 1 after handleResize, 2 after handleExpand;
	 * collapse, closeResized and resetAd set it back to 0.
	 */
	int expandState = 0;
	/**
	 * Shared by every instance and guarded by updateState, so a second ad cannot start an expand
	 * while one is already running.
	 */
	static int currentState = 0;
	/**
	 * How the current expand is shown: 1 means the web view was moved into expandContainer, 2
	 * means it was handed to expandDialog; collapse reads it to undo the matching one.
	 */
	int expandType = 1;
	AdWebView webView = null;
	RelativeLayout expandContainer = null;
	ImageView snapshotView;
	ExpandDialog expandDialog = null;
	ExpandTracker tracker;
	String baseUrl = null;
	String[] clickUrls = null;
	private String urlSuffix = null;
	String statsKey = null;
	String sourceId = null;
	String channelId = null;
	private List imageUrls = null;
	int adIndex = 0;
	int adType = 0;
	private int openMode;
	int defaultWidth = 0;
	int defaultHeight = 0;
	int originalOrientation;
	boolean animationPending;
	/**
	 * Set when a full-screen video has been prepared but not yet shown; handleExpand then adds the
	 * player, and collapse or openInternalBrowser release it.
	 */
	boolean videoPending = false;
	float density;
	private String basePath;
	boolean bannerShown;
	/**
	 * Only when this is set does onWindowVisible inject the image URLs; loadAd clears it for each
	 * new ad.
	 */
	boolean imagesPending;

	Handler handler = new MessageHandler(this);

	int loadCount = 0;

	private WebCallback callback = new WebCallbackImpl(this);

	boolean expanding = false;
	/**
	 * Set by startAnimation and cleared by handleExpand; while set, expand posts its message 800
	 * ms late so it does not start during the transition animation.
	 */
	boolean expandDelayed;
	/**
	 * The context passed in must be an Activity, since it is cast to one here and in
	 * lockOrientation.
	 */
	boolean defaultVisible = true;

	final void setListener(ExpandListener l) {
		this.listener = l;
	}

	SmartAdView(Context context, AdWebView webView) {
		super(context);
		if (tracker == null)
			tracker = new ExpandTracker();

		// The orientation is captured once here so that lockOrientation(false, ...) and the
		// internal browser can restore or reuse it later.
		originalOrientation = ((Activity) context).getRequestedOrientation();
		density = AdUtils.getDensity(context);
		this.webView = webView;
		this.webView.setWebCallback(callback);
		this.webView.setTracker(tracker);
		this.snapshotView = new ImageView(context);
		addView(this.snapshotView);
		addView(webView);

		VideoPlayerManager.getInstance(getContext().getApplicationContext());
	}

	// State 2 only asks whether an expand is in progress; other states are
	// stored and report whether they were already current.
	static synchronized boolean updateState(int state) {
		// Because expand() first stores state 1, handleExpand's updateState(2) check only passes
		// after an expand() call has claimed the slot.
		if (state == 2)
			return currentState != 0;
		if (currentState == state)
			return true;
		currentState = state;
		return false;
	}

	/**
	 * Sets the ad size before re-parenting, so a call that returns early because the web view
	 * already sits in a SmartAdView still gets the default size applied.
	 */
	final void attachWebView() {
		if (this.webView == null)
			return;
		this.webView.setAdSize(defaultWidth, defaultHeight);
		ViewGroup parent;
		if ((parent = (ViewGroup) this.webView.getParent()) != null) {
			if(parent instanceof SmartAdView)
				return;
			parent.removeView(this.webView);
		}
		addView(this.webView);
	}

	/**
	 * Runs script in the page by loading it as a javascript: URL; nothing happens once webView is
	 * null.
	 */
	private void runJavascript(String str) {
		if (this.webView != null)
			this.webView.loadUrl("javascript:" + str);
	}

	/**
	 * Stores every ad parameter on the view first, then posts message 2 carrying the path under
	 * "url", the key handleLoad reads; an empty url becomes null so open() treats it as having no
	 * fallback link.
	 */
	final void loadAd(String path, int w, int h, String url, int adType,
			String[] clickUrls, String suffix, List images, String key,
			int mode, int index, String sourceId, String channelId) {
		imagesPending = false;
		this.defaultWidth = w;
		this.defaultHeight = h;
		if ("".equals(url)) {
			url = null;
		}
		this.sourceId = sourceId;
		this.channelId = channelId;

		this.basePath = path;
		this.baseUrl = url;
		this.clickUrls = clickUrls;
		this.urlSuffix = suffix;
		this.imageUrls = images;
		this.statsKey = key;
		this.openMode = mode;
		this.adIndex = index;
		this.adType = adType;

		Message msg = new Message();
		msg.what = 2;
		// Message.getData() creates the Bundle when the message has none, so the string put here
		// travels with the message.
		Bundle bundle = msg.getData();
		bundle.putString("url", path);
		if (this.handler != null)
			this.handler.sendMessage(msg);
	}

	/**
	 * adX/adY and adWidth/adHeight are checked against the short side (screenWidth) and long side
	 * (screenHeight); with 720 and 1280, an ad at y 600 with height 200 ends at 800, past 720, so
	 * portrait is requested.
	 */
	final void lockOrientation(boolean lock, int adX, int adY, int screenWidth,
			int screenHeight, int adWidth, int adHeight) {
		if (lock) {
			// An activity that already has a fixed landscape or portrait orientation is left
			// alone.
			if (originalOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				return;
			}

			boolean bottomOutside = adY + adHeight - screenWidth > 0;
			boolean rightOutside = adX + adWidth - screenHeight > 0;

			if (bottomOutside) {
				((Activity) getContext())
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (rightOutside)
				((Activity) getContext())
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			((Activity) getContext())
					.setRequestedOrientation(originalOrientation);
		}
	}

	@Override
	protected final void onDetachedFromWindow() {
		if (this.webView != null)
			EventHelper.unregisterAll(this.webView);
		if (this.snapshotView != null) {
			this.snapshotView = null;
		}
		if (this.expandContainer != null) {
			if (currentState != 0)
				updateState(0);
			this.expandContainer.removeAllViews();
			this.expandContainer = null;
		}
		if (this.expandDialog != null) {
			if (currentState != 0)
				updateState(0);
			this.expandDialog.dismiss();
			this.expandDialog = null;
		}
		if (VideoPlayerManager.isActive()) {
			VideoPlayerManager mgr = VideoPlayerManager.getInstance(getContext());
			if (mgr.isOwnedBy(this.webView)) {
				mgr.release();
			}
		}
		this.basePath = null;
		this.expandState = 0;
		this.animationPending = false;

		super.onDetachedFromWindow();
	}

	/**
	 * Does nothing unless an expand container or dialog exists; otherwise it undoes the expand
	 * recorded in expandType, moves the web view back into this view and tells the page it is back
	 * at its default size.
	 */
	final void collapse() {
		if ((expandContainer == null) && (expandDialog == null))
			return;
		// A video prepared or started during the expand is released first, because its player was
		// added to the container or dialog being torn down.
		if (videoPending) {
			VideoPlayerManager.getInstance(getContext()).release();
			videoPending = false;
		}
		switch (expandType) {
		case 1:
			if (expandContainer != null) {
				expandContainer.removeAllViews();
				ViewGroup parent;
				if ((parent = (ViewGroup) expandContainer.getParent()) != null) {
					parent.removeView(expandContainer);
				}
				expandContainer = null;
				// Only the in-layout expand locked the orientation, so only this branch restores
				// it.
				lockOrientation(false, 0, 0, 0, 0, 0, 0);
			}
			break;
		case 2:
			if (expandDialog != null) {
				expandDialog.dismiss();
				expandDialog = null;
			}
			break;
		}
		attachWebView();
		runJavascript("window.srmaibridge.fireChangeEvent({ size: { width: "
				+ defaultWidth + ", height: " + defaultHeight + "}, state: 'default'" + "});");
		expandType = 1;
		expandState = 0;
		SmartAdView.updateState(0);
		if (listener != null) {
			listener.onCloseExpand();
			listener.onAppResume();
		}
	}

	/**
	 * Builds one img tag per URL, for example two URLs a and b give "<img src='a'/><img
	 * src='b'/>", and hands the markup to AdUtils.injectBeaconDiv; an empty or null list does
	 * nothing.
	 */
	final void loadImages() {
		if ((this.imageUrls == null) || (this.webView == null)
				|| (this.imageUrls.size() <= 0))
			return;
		StringBuilder sb = new StringBuilder();

		for (Iterator it = this.imageUrls.iterator(); it.hasNext();) {
			String item = (String) it.next();
			sb.append("<img src='" + item + "'/>");
		}
		String text = sb.toString();

		AdUtils.injectBeaconDiv(this.webView, text);
	}

	/**
	 * Images load at most once per showing: bannerShown stays true until resetShown clears it.
	 */
	final void onWindowVisible() {
		if (!(this.bannerShown) && this.imagesPending) {
			loadImages();
		}
		this.bannerShown = true;
	}

	final void resetShown() {
		this.bannerShown = false;
	}
	
	@Override
	@JavascriptInterface
	public final void expand(String dimensions, String url, String properties) {
		if (SmartAdView.updateState(1)) {
			return;
		}
		if (this.handler == null) {
			return;
		}

		try {
			// Both JSON strings are mapped into Parcelable objects so they can travel in the
			// message Bundle under the keys handleExpand reads.
			ExpandDimensions dimensionObject = (ExpandDimensions) JsonMapper
					.fromJson(new JSONObject(dimensions),
							ExpandDimensions.class);
			ExpandProperties propertiesObject = (ExpandProperties) JsonMapper.fromJson(new JSONObject(
					properties), ExpandProperties.class);

			Message msg = this.handler.obtainMessage(0);

			Bundle data = new Bundle();
			data.putParcelable("expand_dimensions", dimensionObject);
			data.putString("expand_url", url);
			data.putParcelable("expand_properties", propertiesObject);
			msg.setData(data);

			if (this.expandDelayed)
				this.handler.sendMessageDelayed(msg, 800L);
			else
				this.handler.sendMessage(msg);
		} catch (NumberFormatException ex) {
			SmartAdView.updateState(0);
		} catch (NullPointerException ex) {
			SmartAdView.updateState(0);
		} catch (IllegalAccessException e) {
			SmartAdView.updateState(0);
		} catch (InstantiationException e) {
			SmartAdView.updateState(0);
		} catch (JSONException e) {
			SmartAdView.updateState(0);
		}
	}

	@Override
	@JavascriptInterface
	public final void close() {
		if (this.handler != null)
			this.handler.sendEmptyMessage(1);
	}

	@Override
	@JavascriptInterface
	public final void open(String url, boolean allowBack, boolean allowForward,
			boolean allowRefresh) {
		if (this.handler == null)
			return;
		if (this.expanding == true)
			return;
		this.expanding = true;

		if (tracker != null) {
			tracker.setOpenTime(System.currentTimeMillis());
		}

		int mode = this.openMode;
		String target;
		// A link that is not a valid URL is treated as a click marker: the ad's baseUrl becomes
		// the target and the marker is reported with urlSuffix.
		if (!(URLUtil.isValidUrl(url))) {
			if (this.baseUrl == null) {
				this.expanding = false;
				raiseError("Invalid url", "open");
				return;
			}

			target = this.baseUrl;

			String suffix = this.urlSuffix;
			if (suffix != null) {
				int offset;
				if ((offset = suffix.indexOf("?")) == -1)
					suffix = suffix + "?";
				else if (offset != (suffix.length() - 1))
					suffix = suffix + "&";
			}
			if (url.contains("rck=1"))
				AdUtils.startTypedTask(suffix + "rck=1", 3);
			else if (url.contains("fck=1")) {
				AdUtils.startTypedTask(suffix + "fck=1", 3);
				this.expanding = false;
				return;
			} else if (url.contains("sck=1"))
				AdUtils.startTypedTask(suffix + "sck=1", 3);
		} else {
			target = url;
		}
		String redirectUrl;
		if ((this.tracker != null)
				&& ((redirectUrl = this.tracker.resolveUrl(target)) != null)) {
			target = redirectUrl;
		}
		// ad types 2 and 3 always open in the pop-up browser
		if ((this.adType != 3) && (this.adType != 2)) {
			// Mode 1 finishes everything in place and clears expanding; mode 0 leaves expanding
			// set, and openInternalBrowser, which reads these same Bundle keys, clears it.
			switch (mode) {
			case 1:

				AdUtils.reportClick(this.baseUrl, this.clickUrls);
				AdUtils.openUrlInBrowser(getContext(), target);
				if (listener != null) {
					listener.onClick();
				}
				if (tracker != null) {
					tracker.recordClick();
				}

				this.expanding = false;
				return;
			case 0:

				Message msg = this.handler.obtainMessage(8);

				Bundle data = new Bundle();
				data.putString("url", target);
				data.putBoolean("open_show_back", allowBack);
				data.putBoolean("open_show_forward", allowForward);
				data.putBoolean("open_show_refresh", allowRefresh);
				msg.setData(data);
				this.handler.sendMessage(msg);
				return;
			default:
				return;
			}
		}
		Message msg = this.handler.obtainMessage(18);

		Bundle data = new Bundle();
		data.putString("url", target);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@JavascriptInterface
	public final void raiseError(String message, String action) {
		if (this.handler != null) {
			Message msg = this.handler.obtainMessage(9);

			Bundle data = new Bundle();
			data.putString("message", message);
			data.putString("action", action);
			msg.setData(data);
			this.handler.sendMessage(msg);
		}
	}

	@Override
	@JavascriptInterface
	public final void hide() {
		AdLog.log("Hide!");
		if (this.handler != null)
			this.handler.sendEmptyMessage(10);
	}

	@Override
	@JavascriptInterface
	public final void show() {
		if (this.handler != null)
			this.handler.sendEmptyMessage(11);
	}

	@Override
	@JavascriptInterface
	public final void showAlert(String message) {
		Log.e("FennoZa_AD", message);
	}

	@Override
	@JavascriptInterface
	public final void createEvent(String date, String title, String location,
			String summary, String translation) {
		EventHelper
				.createCalendarEvent(getContext(), date, title, location, summary, translation);
	}

	@Override
	@JavascriptInterface
	public final void makeCall(String phoneNumber) {
		String number;
		if ((number = EventHelper.parsePhoneNumber(phoneNumber)) == null) {
			raiseError("Bad Phone Number", "makeCall");
			return;
		}

		EventHelper.dial(getContext(), number);
	}

	@Override
	@JavascriptInterface
	public final void sendMail(String email, String subject, String body) {
		EventHelper.sendMail(getContext(), email, subject, body);
	}

	@Override
	@JavascriptInterface
	public final void sendSMS(String phoneNumber, String text) {
		EventHelper.sendSms(getContext(), phoneNumber, text);
	}

	@Override
	@JavascriptInterface
	public final void openMap(String poiString, boolean ignored) {
		if (this.handler == null)
			return;
		Message msg = this.handler.obtainMessage(8);

		Bundle data = new Bundle();
		data.putString("url", poiString);
		data.putBoolean("open_show_back", true);
		data.putBoolean("open_show_forward", true);
		data.putBoolean("open_show_refresh", false);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public final void playAudio(String url, boolean autoplay, boolean controls,
			boolean loop, int[] startStyle, String stopStyle,
			String pauseStyle) {
		// Only starts when the shared player reports state 0; a relative url is resolved against
		// the ad's base path before being posted.
		if (this.handler == null)
			return;
		VideoPlayerManager.getInstance(getContext());
		if (VideoPlayerManager.getState() != 0)
			return;
		if (this.basePath != null) {
			url = AdUtils.resolveUrl(this.basePath, url);
		}
		PlayerProperties properties = new PlayerProperties();
		properties.setProperties(autoplay, controls, false, false, loop, startStyle,
				stopStyle, pauseStyle, false);

		Bundle data = new Bundle();
		data.putString("action", AdBridge.ACTION.PLAY_AUDIO.toString());
		data.putString("expand_url", url);
		data.putParcelable("player_properties", properties);

		Message msg = this.handler.obtainMessage(13);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public final void playVideo(String url, boolean autoplay, boolean controls,
			boolean startMute, boolean loop, boolean initStatusBar,
			int[] startStyle, String stopStyle, String pauseStyle) {
		// getInstance is called before the static getState check, which reads the shared player's
		// state.
		VideoPlayerManager.getInstance(getContext());
		if (VideoPlayerManager.getState() != 0)
			return;
		if (this.handler == null) {
			return;
		}
		if (this.basePath != null) {
			url = AdUtils.resolveUrl(this.basePath, url);
		}
		ExpandDimensions dimensions = null;

		// A first startStyle value of -1 means no position was given; otherwise the four values
		// are x, y, width and height, converted to screen coordinates and sent as
		// expand_dimensions for the inline player.
		if (startStyle[0] != -1) {
			ExpandDimensions d = new ExpandDimensions();
			d.x = startStyle[0];
			d.y = startStyle[1];
			d.width = startStyle[2];
			d.height = startStyle[3];
			dimensions = JsonMapper.toScreenDimensions(d, (Activity) getContext(), this.webView);
		}
		if (!(URLUtil.isValidUrl(url))) {
			raiseError("Invalid url", "playVideo");
			return;
		}

		Message msg = this.handler.obtainMessage(12);
		PlayerProperties properties = new PlayerProperties();
		properties.setProperties(autoplay, controls, startMute, true, loop, startStyle,
				stopStyle, pauseStyle, initStatusBar);

		Bundle data = new Bundle();
		data.putString("expand_url", url);
		data.putString("action", AdBridge.ACTION.PLAY_VIDEO.toString());
		data.putParcelable("player_properties", properties);
		if (dimensions != null) {
			data.putParcelable("expand_dimensions", dimensions);
		}
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public final void resize(int w, int h) {
		if (this.handler == null)
			return;
		Message msg = this.handler.obtainMessage(14);
		Bundle data = new Bundle();
		data.putInt("resize_width", w);
		data.putInt("resize_height", h);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public final void activate(String event) {
		// Video and audio state changes are not registered here.
		if ((event.equalsIgnoreCase("videoStateChange"))
				|| (event.equalsIgnoreCase("audioStateChange"))) {
			return;
		}
		EventHelper.activate(this.webView, event);
	}

	@Override
	@JavascriptInterface
	public final void deactivate(String event) {
		EventHelper.deactivate(this.webView, event);
	}

	@Override
	@JavascriptInterface
	public final void useCustomClose(boolean isCustomClose) {
		if (this.handler == null)
			return;
		Message msg = this.handler.obtainMessage(16);
		Bundle data = new Bundle();
		data.putBoolean("custom", isCustomClose);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public final void playVideoOperate(String states) {
		if (this.handler == null)
			return;
		Message msg = this.handler.obtainMessage(15);
		Bundle data = new Bundle();
		data.putString("mediaStates", states);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public final void playAudioOperate(String states) {
		if (this.handler == null)
			return;
		Message msg = this.handler.obtainMessage(15);
		Bundle data = new Bundle();
		data.putString("mediaStates", states);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	@JavascriptInterface
	public final void request(String url, String method) {
		// Only the "proxy" method is handled; the ProxyCallback gets the url, and handleResponse
		// reads "url" and "response" keys to return a result to the page.
		if ("proxy".equalsIgnoreCase(method)) {
			EventReporterBase reporter = new EventReporterBase(0);
			reporter.logPayload(new ProxyCallback(this, url));
			reporter.enqueueRequest(url, url, null, 20000);
		}
	}

	@Override
	@JavascriptInterface
	public final void setShakeProperties(int intensity, int interval) {
		ShakeHelper.setProperties(intensity, interval);
	}

	/**
	 * Opens the in-app browser dialog for a link; any pending full-screen video is first reported
	 * with its elapsed time and progress, released, and the expand collapsed, so the browser does
	 * not open over a playing ad.
	 */
	static void openInternalBrowser(SmartAdView view, Bundle bundle) {
		DialogFactory.init();
		DialogConfig config = new DialogConfig();
		ExpandDialog dialog = DialogFactory.create((Activity) view.getContext(), config, 0, 2, null);
		AdUtils.reportClick(view.baseUrl, view.clickUrls);
		if (dialog != null) {
			if (view.videoPending) {
				view.videoPending = false;
				VideoPlayerManager player = VideoPlayerManager.getInstance(view.getContext());
				int progress = player.getProgress();
				long elapsed = player.getElapsedTime();
				AdUtils.reportVideoStats(view.statsKey, "" + elapsed, "" + progress, "2");
				player.release();
				view.collapse();
			}
			boolean showBack = bundle.getBoolean("open_show_back");
			boolean showForward = bundle.getBoolean("open_show_forward");
			boolean showRefresh = bundle.getBoolean("open_show_refresh");
			String url = bundle.getString("url");
			dialog.setOrientation(view.originalOrientation);
			dialog.loadPage(url, null, null, 0, null, null, 0, 0, 0, view.channelId, view.sourceId);
			dialog.setNavigation(showBack, showForward, showRefresh);
			dialog.show();
			if (view.tracker != null) {
				view.tracker.recordClick();
			}
			if (view.listener != null) {
				view.listener.onClick();
				view.listener.onAppSuspend();
			}
		}
		// Cleared even when no dialog could be created, so open() is never left blocked.
		view.expanding = false;
	}

	/**
	 * Runs only when no container or dialog exists yet and both parsed objects are present, and it
	 * needs the slot claimed by expand() through updateState(2).
	 */
	static void handleExpand(SmartAdView view, Bundle bundle) {
		if (view.expandContainer != null || view.expandDialog != null)
			return;
		ExpandDimensions dimensions = (ExpandDimensions) bundle.getParcelable("expand_dimensions");
		String url = bundle.getString("expand_url");
		ExpandProperties properties = (ExpandProperties) bundle.getParcelable("expand_properties");
		if (dimensions == null || properties == null)
			return;
		int x = dimensions.x;
		int y = dimensions.y;
		int height = dimensions.height;
		int width = dimensions.width;
		boolean useBackground = properties.useBackground;
		int backgroundColor = 0;
		if (properties.useBackground) {
			// Opacity 0..1 is scaled to 0..255 and multiplied by 2^24 to land in the alpha byte;
			// 0.5 gives 127, so alpha 0x7F is ORed over the colour; 255 wraps the int to the bit
			// pattern 0xFF000000.
			backgroundColor = properties.backgroundColor
					| (int) (properties.backgroundOpacity * 255.0F) * 16777216;
		}
		int screenWidth = SMAdBannerView.minSideLength;
		int screenHeight = SMAdBannerView.maxSideLength;
		// A size matching the screen in either orientation, such as 720x1280 or 1280x720 on a
		// 720x1280 screen, counts as full screen; any negative value forces full screen at the
		// screen's size.
		boolean fullScreen = screenWidth == width && screenHeight == height
				|| screenWidth == height && screenHeight == width;
		if (dimensions.x < 0 || dimensions.y < 0 || dimensions.height < 0 || dimensions.width < 0) {
			fullScreen = true;
			width = screenWidth;
			height = screenHeight;
		}
		FrameLayout content;
		if ((content = (FrameLayout) view.getRootView().findViewById(android.R.id.content)) != null
				&& updateState(2)) {
			if (view.videoPending) {
				AdUtils.reportExpand(view.statsKey, view.adIndex);
			}
			view.expandDelayed = false;
			// Full-screen expands hand the web view to a dialog; others move it into a new
			// container added to the activity content, offset from the top-left by padding of x
			// and y.
			if (fullScreen) {
				view.expandType = 2;
				view.removeView(view.webView);
				DialogFactory.init();
				DialogConfig config = new DialogConfig();
				view.expandDialog = DialogFactory.create((Activity) view.getContext(), config, 0, 0, view.webView);
				if (view.expandDialog != null) {
					view.expandDialog.setSize(width, height);
					view.expandDialog.show();
				}
			} else {
				view.lockOrientation(true, x, y, screenWidth, screenHeight, width, height);
				view.expandType = 1;
				view.removeView(view.webView);
				view.expandContainer = new RelativeLayout(view.getContext());
				if (useBackground) {
					view.expandContainer.setBackgroundColor(backgroundColor);
				}
				view.webView.setAdSize(width, height);
				view.expandContainer.addView(view.webView);
				view.expandContainer.setPadding(x, y, 0, 0);
				content.addView(view.expandContainer);
			}
			// The page is told the requested width and height from the dimensions, not the screen
			// size that replaced them for negative values.
			view.runJavascript("window.srmaibridge.fireChangeEvent({ size: { width: "
					+ dimensions.width + ", height: " + dimensions.height
					+ "},state: 'expanded'" + " });");
			VideoPlayerManager.setSize(width, height);
			// A video prepared before the expand is now placed full size behind the web view,
			// which is brought to the front so the ad's controls stay on top.
			if (view.videoPending) {
				ViewGroup parent;
				if ((parent = (ViewGroup) view.webView.getParent()) == null)
					return;
				VideoPlayerManager player = VideoPlayerManager.getInstance(view.getContext());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				parent.addView(player, params);
				parent.bringChildToFront(view.webView);
				player.setCloseListener(new ExpandVideoListener(view, player));
				player.start();
			}
			if (!properties.useCustomClose) {
				EventHelper.setCustomClose(view.webView, view, false);
			}
			view.expandState = 2;
			if (view.listener != null) {
				view.listener.onExpand();
				view.listener.onAppSuspend();
			}
		}
	}

	static void handleResize(SmartAdView view, Bundle bundle) {
		view.expandState = 1;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// A missing width or height key keeps the current layout value.
		params.height = bundle.getInt("resize_height", params.height);
		params.width = bundle.getInt("resize_width", params.width);
		view.webView.setAdSize(params.width, params.height);
		view.runJavascript("window.srmaibridge.fireChangeEvent({ size: { width: " + params.width
				+ ", height: " + params.height + "},state: 'resized'" + "});");
	}

	static void handleClose(SmartAdView view, Bundle bundle) {
		view.collapse();
	}

	/**
	 * Puts the view back to its default size and visibility after a resize, reporting the default
	 * state to the page first.
	 */
	static void closeResized(SmartAdView view, Bundle bundle) {
		String script = "window.srmaibridge.fireChangeEvent({  size: { width: " + view.defaultWidth
				+ ", height: " + view.defaultHeight + "},state: 'default'" + "});";
		Log.d("FennoZa_AD", "closeResized: injection: " + script);
		view.runJavascript(script);
		view.expandState = 0;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = view.defaultHeight;
		params.width = view.defaultWidth;
		view.webView.setAdSize(view.defaultWidth, view.defaultHeight);
		view.webView.setVisibility(View.VISIBLE);
		view.webView.requestLayout();
	}

	/**
	 * When a transition animation is configured, the current ad is copied into snapshotView and
	 * the web view is hidden until startAnimation plays; the new ad is then loaded.
	 */
	static void handleLoad(SmartAdView view, Bundle bundle) {
		String url = bundle.getString("url");
		Bitmap snapshot = null;
		// keep a snapshot of the current ad for the transition animation
		if (SMAdBannerView.getEffectiveAnimationType() != 0) {
			View current;
			if ((current = view.webView) != null) {
				current.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				current.buildDrawingCache();
				Bitmap drawingCache;
				if ((drawingCache = current.getDrawingCache()) != null) {
					snapshot = Bitmap.createBitmap(drawingCache);
					current.destroyDrawingCache();
				}
			}
		}
		if (snapshot != null) {
			view.snapshotView.setImageBitmap(snapshot);
			ViewGroup.LayoutParams params = view.snapshotView.getLayoutParams();
			params.width = view.defaultWidth;
			params.height = view.defaultHeight;
			view.snapshotView.setLayoutParams(params);
			view.snapshotView.setScaleType(ScaleType.CENTER);
			view.snapshotView.setVisibility(View.VISIBLE);
			if (view.webView != null) {
				view.webView.setVisibility(View.INVISIBLE);
			}
			view.animationPending = true;
		}
		if (view.webView != null) {
			view.webView.setAdSize(view.defaultWidth, view.defaultHeight);
		}
		if (view.webView != null) {
			view.loadCount++;
			String lower;
			// Paths without an http prefix are local; an index.html file is read and loaded with
			// the bridge script prepended and its directory as base URL, so "/data/ad/index.html"
			// uses base "/data/ad/".
			if (!(lower = url.toLowerCase()).startsWith("https") && !lower.startsWith("http")) {
				if (lower.endsWith("index.html")) {
					String content;
					if ((content = AdUtils.readFileText(url, true)) != null) {
						String base = url;
						int lastIndexOf;
						if ((lastIndexOf = url.lastIndexOf("/")) != -1) {
							base = base.substring(0, lastIndexOf + 1);
						}
						if (view.webView != null) {
							view.webView.loadDataWithBaseURL(base,
									AdUtils.getHtmlHeader() + "<script>" + AdUtils.getBridgeScript() + "</script>" + content,
									"text/html", "UTF-8", null);
						}
					}
					return;
				}
				view.webView.loadUrl(url);
			} else if (view.webView != null) {
				// Remote pages are fetched on a background thread, which receives the incremented
				// loadCount along with the view's handler.
				new Thread(new PageLoader(url, view.loadCount, view.webView, view.handler, view, null)).start();
			}
		}
	}

	/**
	 * Plays only once per load, because handleLoad sets animationPending only after it has taken a
	 * snapshot.
	 */
	static void startAnimation(SmartAdView view, Bundle bundle) {
		if (view.animationPending) {
			AdLog.log("Start Animation");
			int type = bundle.getInt("type");
			view.expandDelayed = true;
			AdLog.animate(view.snapshotView, view.webView, type);
			view.animationPending = false;
		}
	}

	static void fireError(SmartAdView view, Bundle bundle) {
		String message = bundle.getString("message");
		String action = bundle.getString("action");
		// The message and action are placed inside double quotes without escaping.
		String script = "window.srmaibridge.fireErrorEvent(\"" + message + "\", \"" + action + "\")";
		view.runJavascript(script);
	}

	static void handleHide(SmartAdView view, Bundle bundle) {
		view.webView.setVisibility(View.INVISIBLE);
		view.runJavascript("window.srmaibridge.fireChangeEvent({ state: 'hidden' });");
	}

	static void handleShow(SmartAdView view, Bundle bundle) {
		view.runJavascript("window.srmaibridge.fireChangeEvent({ state: 'default' });");
		view.webView.setVisibility(View.VISIBLE);
	}

	static void handlePlayVideo(SmartAdView view, Bundle bundle) {
		if (view.listener != null) {
			view.listener.onClick();
		}
		VideoPlayerManager player = VideoPlayerManager.getInstance(view.getContext());
		PlayerProperties properties = (PlayerProperties) bundle.getParcelable("player_properties");
		ExpandDimensions dimensions = (ExpandDimensions) bundle.getParcelable("expand_dimensions");
		String url;
		if ((url = bundle.getString("expand_url")) == null || properties == null || player == null)
			return;
		if (!player.canPlay(view.webView)) {
			player.notifyState(VideoPlayerManager.getState(), view.webView);
			return;
		}
		// A full-screen video played before the ad is expanded is only prepared and marked
		// pending, and handleExpand shows it; if already expanded it is shown at once behind the
		// web view.
		if (properties.isFullScreen()) {
			properties.inline = false;
			properties.showControl = false;
			if (view.expandState != 2) {
				properties.autoPlay = true;
				player.prepare(properties, url);
				view.videoPending = true;
				view.webView.loadUrl("javascript:window.srmaibridge.fireChangeEvent({videoState: 'prepared'});");
				return;
			}
			player.prepare(properties, url);
			ViewGroup parent;
			if ((parent = (ViewGroup) view.webView.getParent()) != null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				parent.addView(player, params);
				parent.bringChildToFront(view.webView);
				player.setCloseListener(new FullscreenVideoListener(view));
				view.videoPending = true;
				player.start();
			}
			return;
		}
		if (properties.useExternalPlayer()) {
			AdUtils.openFileWithIntent(view.getContext(), url, "video/*");
			return;
		}
		VideoPlayerManager inlinePlayer = VideoPlayerManager.getInstance(view.getContext());
		inlinePlayer.prepare(properties, url);
		// The inline player is positioned in a full-size overlay in the activity content using the
		// posted dimensions, and this ad view is hidden while it plays.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dimensions.width, dimensions.height);
		params.topMargin = dimensions.y;
		params.leftMargin = dimensions.x;
		inlinePlayer.setLayoutParams(params);
		FrameLayout layout = new FrameLayout(view.getContext());
		FrameLayout content = (FrameLayout) view.getRootView().findViewById(android.R.id.content);
		content.addView(layout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(inlinePlayer);
		view.setVisibility(View.INVISIBLE);
		inlinePlayer.setCloseListener(new InlineVideoListener(view, layout));
		inlinePlayer.start();
	}

	static void handlePlayAudio(SmartAdView view, Bundle bundle) {
		PlayerProperties properties = (PlayerProperties) bundle.getParcelable("player_properties");
		String url = bundle.getString("expand_url");
		VideoPlayerManager player = VideoPlayerManager.getInstance(view.getContext());
		if (!player.canPlay(view.webView))
			return;
		player.prepare(properties, url);
		// Audio uses the same player view at a 1x1 size, added next to this ad view and started
		// hidden.
		player.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		ViewGroup parent;
		if ((parent = (ViewGroup) view.getParent()) != null) {
			parent.addView(player);
		}
		player.startHidden();
	}

	static void handleMediaOperate(SmartAdView view, Bundle bundle) {
		String states = bundle.getString("mediaStates");
		VideoPlayerManager.getInstance(view.getContext()).operate(states);
	}

	static void handleCustomClose(SmartAdView view, Bundle bundle) {
		// The custom close setting only applies while the ad is expanded.
		if (view.expandState == 2) {
			boolean custom = bundle.getBoolean("custom");
			EventHelper.setCustomClose(view.webView, view, custom);
		}
	}

	static void handleResponse(SmartAdView view, Bundle bundle) {
		String response = bundle.getString("response");
		String url = bundle.getString("url");
		if (response != null) {
			// Both strings are JSON-quoted, and percent signs become %25 so that decoding the
			// javascript: URL does not read them as escape sequences.
			view.runJavascript(("window.srmaibridge.fireResponseEvent(" + JSONObject.quote(url) + ","
					+ JSONObject.quote(response) + ")").replace("%", "%25"));
		}
	}

	/**
	 * Prepares the view for a new ad: restarts the tracker, releases a player this web view owns,
	 * returns the web view to this view and removes any expand container or dialog, releasing the
	 * shared expand slot.
	 */
	static void resetAd(SmartAdView view) {
		if (view.tracker != null) {
			view.tracker.reset();
			view.tracker.setStartTime(System.currentTimeMillis());
		}
		VideoPlayerManager player;
		if (VideoPlayerManager.isActive()
				&& (player = VideoPlayerManager.getInstance(view.getContext())).isOwnedBy(view.webView)) {
			player.release();
		}
		if (view.webView != null) {
			EventHelper.unregisterAll(view.webView);
		}
		view.attachWebView();
		ViewGroup parent;
		if (view.expandContainer != null && (parent = (ViewGroup) view.expandContainer.getParent()) != null) {
			parent.removeView(view.expandContainer);
			view.expandContainer = null;
			updateState(0);
		}
		if (view.expandDialog != null) {
			view.expandDialog.dismiss();
			view.expandDialog = null;
			updateState(0);
		}
		view.expandType = 1;
		view.expandState = 0;
	}

	static void injectJavascript(SmartAdView view, String script) {
		view.runJavascript(script);
	}

	static void sendAnimation(SmartAdView view, int type) {
		// Posts message 4 with the animation type under "type", the key startAnimation reads.
		if (view.handler != null) {
			Message msg = new Message();
			msg.what = 4;
			Bundle data = msg.getData();
			data.putInt("type", type);
			view.handler.sendMessage(msg);
		}
	}

	/**
	 * Clears videoPending whatever pending is, and always returns false.
	 */
	static boolean clearVideoPending(SmartAdView view, boolean pending) {
		view.videoPending = false;
		return false;
	}

}
