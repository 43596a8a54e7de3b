package cn.fennoza.ads.android;

/**
 * Keeps an ad view's times for its click log, and where its web view was last sent.
 */
final class ExpandTracker {
	private long startTime;
	private long openTime;
	private String lastFrom;
	private String lastTo;

	void setStartTime(long time) {
		startTime = time;
	}

	void setOpenTime(long time) {
		openTime = time;
	}

	void recordClick() {
		long now = System.currentTimeMillis();
		// A time still 0 after reset makes its difference count from the epoch.
		AdLog.debug("click " + (now - startTime) + " ms after load, " + (now - openTime)
				+ " ms after open");
	}

	void reset() {
		startTime = 0;
		openTime = 0;
		lastFrom = null;
		lastTo = null;
	}

	/**
	 * Records that the web view was sent from one URL to another.
	 */
	void recordUrl(String from, String to) {
		lastFrom = from;
		lastTo = to;
	}

	/**
	 * The URL the web view was last sent to from this URL, or null.
	 */
	String resolveUrl(String url) {
		// Only the last hop is kept, so any other URL gives null.
		return url != null && url.equals(lastFrom) ? lastTo : null;
	}
}
