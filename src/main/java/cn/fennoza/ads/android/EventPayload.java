package cn.fennoza.ads.android;

/**
 * Gets the answer to the request of the EventRecord it was applied to.
 */
interface EventPayload {
	/** @param response the answer's body, null when the request failed */
	void onResponse(String response);
}
