/*
 * Holds one queued request and takes the payload applied just before it was created. The
 * constructor takes the pending payload and clears it, so each payload reaches at most one record
 * and applyPayload must be called right before construction.
 */
package cn.fennoza.ads.android;

import java.util.Hashtable;

/**
 * A request queued with StorageService; it takes the payload applied last.
 */
final class EventRecord {
	private static EventPayload pending;
	final EventPayload payload;
	Hashtable properties;
	int type;
	String repoKey;
	String requestId;

	EventRecord() {
		// applyPayload locks the same class object, so a hand-off and a construction cannot
		// interleave.
		synchronized (EventRecord.class) {
			payload = pending;
			pending = null;
		}
	}

	static synchronized void applyPayload(EventPayload payload) {
		pending = payload;
	}

	void setProperties(Hashtable properties) {
		this.properties = properties;
	}

	void setType(int type) {
		this.type = type;
	}

	void setKeys(String repoKey, String requestId) {
		this.repoKey = repoKey;
		this.requestId = requestId;
	}
}
