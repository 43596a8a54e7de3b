/*
 * Hosts a custom view handed over through WebChromeClient's CustomViewCallback. When that view is
 * a FrameLayout whose focused child is a VideoView, the VideoView is moved into its own centered
 * wrapper. A spinner with localized text shows until onPrepared hides it, and each completion
 * overlays a replay button served by ReplayClickListener. Other FrameLayouts are added as they
 * are. dismiss stops playback, notifies the callback and detaches this layout from its FrameLayout
 * parent.
 */
package cn.fennoza.ads.android;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

final class VideoPlayerLayout extends RelativeLayout
  implements OnCompletionListener, OnErrorListener, OnPreparedListener
{
  /**
   * dismiss calls onCustomViewHidden on it, and only the four-argument constructor sets it.
   */
  private CustomViewCallback customViewCallback;
  private LinearLayout loadingLayout;
  private ProgressBar progressBar;
  /**
   * Null until the first onCompletion, which replaces it on every completion; ReplayClickListener
   * reads it.
   */
  RelativeLayout completionLayout;
  private RelativeLayout videoWrapper;
  /**
   * Set only when the hosted view was a FrameLayout whose focused child is a VideoView.
   */
  VideoView videoView;
  
  public VideoPlayerLayout(Context context) {
    super(context);
  }

  /**
   * The view is only hosted when it is a FrameLayout; any other view leaves this layout empty.
   */
  public VideoPlayerLayout(Context context, View view, int what, CustomViewCallback callback)
  {
    super(context);
    customViewCallback = callback;
    if ((view instanceof FrameLayout)) {
    	// Cast view to FrameLayout
        FrameLayout cvFrame = (FrameLayout)view;
      // if FocusedChild is video try to play it
      if ((cvFrame.getFocusedChild() instanceof VideoView)) {    	  
    	videoView = (VideoView)cvFrame.getFocusedChild();
        // With no media controller attached, the only playback control shown is the replay button
        // after completion.
        videoView.setMediaController(null);
        // The VideoView must leave its old parent before being added to videoWrapper, since
        // Android rejects adding a view that already has a parent.
        cvFrame.removeView(videoView);
        setBackgroundColor(Color.BLACK);
        videoWrapper = new RelativeLayout(context);
        RelativeLayout.LayoutParams vvParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vvParams.addRule(CENTER_IN_PARENT);
        videoView.setLayoutParams(vvParams);
        videoWrapper.addView(videoView);
        addView(videoWrapper, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        loadingLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llParams.addRule(CENTER_IN_PARENT);
        loadingLayout.setLayoutParams(llParams);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        // A transparent background keeps only the spinner visible over the black backdrop.
        progressBar.setBackgroundColor(0);
        loadingLayout.addView(progressBar);
        TextView text = new TextView(context);
        text.setText(AdUtils.getLocalizedResource("VIDEOLODING"));
        loadingLayout.addView(text);
        // Added after videoWrapper, so the loading indicator draws above the video.
        addView(loadingLayout);
        // Listeners are registered before start so that this playback's prepared, error and
        // completion callbacks reach this layout.
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.start();

      } else {
        // Shown as it is: videoView stays null, as it does for a view that is no FrameLayout, and
        // dismiss skips stopPlayback whenever there is no videoView.
        setBackgroundColor(Color.BLACK);
        addView(view, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
      }
    }
  }
  
  protected final void dismiss()
  {
    if (videoView != null) {
      videoView.stopPlayback();
    }
    customViewCallback.onCustomViewHidden();
    // The parent is read before detaching, so this layout must be attached to a FrameLayout when
    // dismiss runs or the cast and removal fail.
    FrameLayout parent = (FrameLayout)getParent();
    removeAllViews();
    parent.removeView(this);
  }
  
  public final void onCompletion(MediaPlayer mediaplayer) {
    Context context = getContext();
    // A fresh overlay is built and added on top at every completion; replay hides it with GONE
    // rather than removing it.
    completionLayout = new RelativeLayout(context);
    LayoutParams layoutparams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    completionLayout.setLayoutParams(layoutparams);
    ImageView frame = new ImageView(context);
    frame.setBackgroundResource(android.R.drawable.toast_frame);
    LayoutParams frameParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    frameParams.addRule(CENTER_IN_PARENT);
    // The toast frame is added first, so the play icon, also centered, draws above it.
    completionLayout.addView(frame, frameParams);
    ImageView replayButton = new ImageView(context);
    replayButton.setBackgroundResource(android.R.drawable.ic_media_play);
    replayButton.setOnClickListener(new ReplayClickListener(this));
    LayoutParams replayParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    replayParams.addRule(CENTER_IN_PARENT);
    completionLayout.addView(replayButton, replayParams);
    addView(completionLayout);
  }
  
  public final boolean onError(MediaPlayer mediaplayer, int what, int extra)
  {
    // Returning false leaves the error unhandled, and MediaPlayer then calls the completion
    // listener, so an error also brings up the replay overlay.
    return false;
  }
  
  public final void onPrepared(MediaPlayer mediaplayer)
  {
    // loadingLayout exists only on the VideoView path, which is also the only path that registers
    // this listener.
    loadingLayout.setVisibility(GONE);
  }
  
  public final boolean onTouchEvent(MotionEvent motionevent)
  {
    // Returning true consumes every touch, so events do not fall through to views beneath the
    // player.
    return true;
  }
}
