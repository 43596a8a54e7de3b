package cn.fennoza.ads.android;

/**
 * Closes a video played over the expanded ad; the ad stays expanded.
 */
final class FullscreenVideoListener implements VideoPlayerManager.CloseListener {
	private final SmartAdView view;

	FullscreenVideoListener(SmartAdView view) {
		this.view = view;
	}

	public void onClose() {
		// The ad stays expanded; only the player and the pending flag are cleared.
		VideoPlayerManager.getInstance(view.getContext()).release();
		SmartAdView.clearVideoPending(view, false);
	}
}
