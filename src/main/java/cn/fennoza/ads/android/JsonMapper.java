package cn.fennoza.ads.android;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the ad page's JSON arguments into objects and page units into screen pixels.
 */
final class JsonMapper {

	// A new instance of clazz whose fields take the values of the keys of the same name;
	// a missing key keeps the field's default.
	static Object fromJson(JSONObject json, Class clazz)
			throws IllegalAccessException, InstantiationException, JSONException {
		// Needs a no-argument constructor the caller can reach. Fields are set without
		// setAccessible, so a private field makes this throw IllegalAccessException.
		Object obj = clazz.newInstance();
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			String name = field.getName();
			if (!json.has(name))
				continue;
			Class type = field.getType();
			// Only int, float, boolean and String fields are filled; fields of any other type keep
			// their defaults even when the key is present.
			if (type == int.class)
				field.setInt(obj, json.getInt(name));
			else if (type == float.class)
				field.setFloat(obj, (float) json.getDouble(name));
			else if (type == boolean.class)
				field.setBoolean(obj, json.getBoolean(name));
			else if (type == String.class)
				field.set(obj, json.getString(name));
		}
		return obj;
	}

	// Page units to screen pixels, placed relative to the activity's content view
	// (android.R.id.content, below any status and action bar).
	static ExpandDimensions toScreenDimensions(ExpandDimensions d, Activity activity, WebView webView) {
		float density = AdUtils.getDensity(activity);
		int[] location = new int[2];
		webView.getLocationOnScreen(location);
		int[] content = new int[2];
		activity.findViewById(android.R.id.content).getLocationOnScreen(content);
		// Example: page x 10 at density 2.0, web view at screen x 30, content view at x 0 gives
		// 10*2 + 30 - 0 = 50. The cast truncates.
		d.x = (int) (d.x * density) + location[0] - content[0];
		d.y = (int) (d.y * density) + location[1] - content[1];
		d.width = (int) (d.width * density);
		d.height = (int) (d.height * density);
		// The argument itself is changed and returned.
		return d;
	}
}
