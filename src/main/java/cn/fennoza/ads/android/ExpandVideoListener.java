package cn.fennoza.ads.android;

/**
 * Closes a video that waited for the expand: the player goes and the ad collapses.
 */
final class ExpandVideoListener implements VideoPlayerManager.CloseListener {
	private final SmartAdView view;
	private final VideoPlayerManager player;

	ExpandVideoListener(SmartAdView view, VideoPlayerManager player) {
		this.view = view;
		this.player = player;
	}

	public void onClose() {
		// Unlike FullscreenVideoListener, this also collapses the ad, and it releases the player
		// it was given.
		SmartAdView.clearVideoPending(view, false);
		player.release();
		view.collapse();
	}
}
