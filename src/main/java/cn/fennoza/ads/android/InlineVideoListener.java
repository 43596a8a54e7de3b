package cn.fennoza.ads.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Closes a video played at its place: its layout goes and the ad is shown again.
 */
final class InlineVideoListener implements VideoPlayerManager.CloseListener {
	private final SmartAdView view;
	private final FrameLayout layout;

	InlineVideoListener(SmartAdView view, FrameLayout layout) {
		this.view = view;
		this.layout = layout;
	}

	public void onClose() {
		VideoPlayerManager.getInstance(view.getContext()).release();
		ViewGroup parent = (ViewGroup) layout.getParent();
		// The layout may already be detached. Then only the player is released and the ad shown.
		if (parent != null)
			parent.removeView(layout);
		// The ad view shows again where the video played.
		view.setVisibility(View.VISIBLE);
	}
}
