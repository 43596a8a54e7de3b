package cn.fennoza.ads.android;

import java.util.HashMap;
import java.util.Map;

/**
 * One per repository type: requests the records added to it (type 20000: a
 * GET of the record's requestId URL, the answer to its payload) and keeps
 * counted entries per key.
 */
final class StorageService {
	static final int TYPE_REQUEST = 20000;
	/**
	 * Guarded by the synchronized getInstance. There is one instance per type for the whole
	 * process.
	 */
	private static final Map<Integer, StorageService> instances = new HashMap<Integer, StorageService>();
	private final Map<String, String> entries = new HashMap<String, String>();

	static synchronized StorageService getInstance(int repositoryType) {
		StorageService service = instances.get(repositoryType);
		if (service == null) {
			service = new StorageService();
			instances.put(repositoryType, service);
		}
		return service;
	}

	void addRecord(final EventRecord record) {
		// Records of any other type are ignored.
		if (record.type != TYPE_REQUEST)
			return;
		// Each record gets its own thread. onResponse runs on that thread and gets null when the
		// request failed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = fetch(record.requestId);
				if (record.payload != null)
					record.payload.onResponse(response);
			}
		}).start();
	}

	// the answer, or null when the request failed
	private static String fetch(String url) {
		try {
			// Any exception, including a decoding error, is logged and turned into null.
			return new String(AdLoader.fetch(url), "UTF-8");
		} catch (Exception e) {
			AdLog.error("Request failed: " + url + " " + e);
			return null;
		}
	}

	/**
	 * Counts are stored as strings. clearEntry keeps the key at "0"; removeEntry drops it, so the
	 * default is returned afterwards.
	 */
	synchronized void setEntryValue(String repoKey, int count) {
		entries.put(repoKey, String.valueOf(count));
	}

	synchronized String getEntryValue(String repoKey, String valueDefault) {
		String value = entries.get(repoKey);
		return value != null ? value : valueDefault;
	}

	synchronized void removeEntry(String repoKey) {
		entries.remove(repoKey);
	}

	synchronized void clearEntry(String repoKey) {
		entries.put(repoKey, "0");
	}
}
