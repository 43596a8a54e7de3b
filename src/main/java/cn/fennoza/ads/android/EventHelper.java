/*
 * Connects an ad page's web view to device features. activate and deactivate switch shake and
 * location listening per web view, keeping at most one of each in two maps, and the readings reach
 * the page as window.srmaibridge.fireChangeEvent calls. setCustomClose adds or removes a tagged
 * close button beside the web view, and the device actions build intents that all go through
 * start.
 */
package cn.fennoza.ads.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The ad page's device events (shake, locationChange), its close button and
 * the device actions it asks for (calendar, call, mail, SMS).
 */
final class EventHelper {
	private static final String CLOSE_TAG = "srmai_close";
	/**
	 * Keyed by web view so each page has its own listener; both maps are used only inside the
	 * synchronized activate and deactivate.
	 */
	private static final Map<WebView, ShakeHelper> shakes = new HashMap<WebView, ShakeHelper>();
	private static final Map<WebView, Handler> locations = new HashMap<WebView, Handler>();

	private EventHelper() {
	}

	static void fireChangeEvent(WebView webView, String change) {
		// change is inserted as raw JavaScript, so it must already be a valid expression, for
		// example { location: { lat: 1.5, lon: 2.5, acc: 10.0 } } from the location handler.
		webView.loadUrl("javascript:window.srmaibridge.fireChangeEvent(" + change + ");");
	}

	// custom false: a close button at the top right of the expanded ad that
	// closes it through the bridge; true: the page closes itself.
	static void setCustomClose(WebView webView, final SmartAdView view, boolean custom) {
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (parent == null)
			return;
		// Looking up the tag finds a button added earlier, so repeated calls do not stack buttons.
		View button = parent.findViewWithTag(CLOSE_TAG);
		if (custom) {
			if (button != null)
				parent.removeView(button);
			return;
		}
		if (button != null)
			return;
		ImageButton close = new ImageButton(webView.getContext());
		close.setTag(CLOSE_TAG);
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setBackgroundColor(0);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.close();
			}
		});
		ViewGroup.LayoutParams params;
		if (parent instanceof RelativeLayout) {
			// RelativeLayout rules refer to the web view by id, so an id is generated when the
			// view has none.
			if (webView.getId() == View.NO_ID)
				webView.setId(View.generateViewId());
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_TOP, webView.getId());
			p.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
			params = p;
		} else {
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		}
		parent.addView(close, params);
	}

	/**
	 * If neither kind was active, both calls do nothing.
	 */
	static void unregisterAll(WebView webView) {
		deactivate(webView, "shake");
		deactivate(webView, "locationChange");
	}

	static synchronized void activate(final WebView webView, String event) {
		if ("shake".equalsIgnoreCase(event)) {
			// A second activation for the same web view does nothing, so a page never gets two
			// shake listeners.
			if (!shakes.containsKey(webView)) {
				ShakeHelper shake = new ShakeHelper(webView);
				shakes.put(webView, shake);
				shake.start();
			}
		} else if ("locationChange".equalsIgnoreCase(event) && !locations.containsKey(webView)) {
			// Bound to the main looper, so fireChangeEvent and its loadUrl run on the UI thread
			// whichever thread sends the location.
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Location l = (Location) msg.obj;
					fireChangeEvent(webView, "{ location: { lat: " + l.getLatitude() + ", lon: "
							+ l.getLongitude() + ", acc: " + l.getAccuracy() + " } }");
				}
			};
			locations.put(webView, handler);
			AdUtils.registerLocationHandler(webView.getContext(), handler);
		}
	}

	static synchronized void deactivate(WebView webView, String event) {
		if ("shake".equalsIgnoreCase(event)) {
			ShakeHelper shake = shakes.remove(webView);
			if (shake != null)
				shake.stop();
		} else if ("locationChange".equalsIgnoreCase(event)) {
			Handler handler = locations.remove(webView);
			if (handler != null)
				LocationProvider.getInstance(webView.getContext()).unregisterHandler(handler);
		}
	}

	// date as yyyyMMddHHmm; translation is the event's transparency
	// ("transparent": free, else busy).
	static void createCalendarEvent(Context context, String date, String title, String location,
			String summary, String translation) {
		// "transparent" maps to AVAILABILITY_FREE, and any other value, null included, maps to
		// BUSY.
		Intent intent = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI)
				.putExtra(Events.TITLE, title).putExtra(Events.EVENT_LOCATION, location)
				.putExtra(Events.DESCRIPTION, summary)
				.putExtra(Events.AVAILABILITY, "transparent".equalsIgnoreCase(translation)
						? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY);
		try {
			// The date is parsed in the device's default time zone; if it does not fit the
			// pattern, the begin time stays unset and the insert screen still opens.
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
					new SimpleDateFormat("yyyyMMddHHmm").parse(date).getTime());
		} catch (ParseException e) {
		}
		start(context, intent);
	}

	// A tel: prefix and separators dropped; null unless digits remain, with an
	// optional leading '+'.
	static String parsePhoneNumber(String phoneNumber) {
		// Example: " TEL:+1 (555) 010-99 " is trimmed, loses its prefix in any case, then loses
		// spaces, dashes and parentheses, giving +155501099; "12a4" fails the final pattern and
		// yields null.
		String number = phoneNumber.trim();
		if (number.toLowerCase().startsWith("tel:"))
			number = number.substring(4);
		number = number.replaceAll("[\\s\\-().]", "");
		return number.matches("\\+?\\d+") ? number : null;
	}

	static void dial(Context context, String number) {
		start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	static void sendMail(Context context, String email, String subject, String body) {
		start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
				.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body));
	}

	static void sendSms(Context context, String number, String text) {
		start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number))
				.putExtra("sms_body", text));
	}

	private static void start(Context context, Intent intent) {
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
		// activity.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AdLog.error("No activity for " + intent);
		}
	}
}
