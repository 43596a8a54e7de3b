/*
 * Replays a finished video: when playback is stopped, a tap hides the current completion overlay
 * and starts the VideoView again.
 */
package cn.fennoza.ads.android;

import android.view.View;
import android.view.View.OnClickListener;

final class ReplayClickListener
  implements OnClickListener
{
	private VideoPlayerLayout videoPlayerLayout;
  
  ReplayClickListener(VideoPlayerLayout control) {
	  videoPlayerLayout = control;
  }
  
  public final void onClick(View view) {
    if (!videoPlayerLayout.videoView.isPlaying()) {
    	videoPlayerLayout.completionLayout.setVisibility(View.GONE);
    	videoPlayerLayout.videoView.start();
    }
  }
}
