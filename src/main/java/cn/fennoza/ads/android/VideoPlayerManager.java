package cn.fennoza.ads.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;

/**
 * The one player of the process: a video in a VideoView, or a hidden audio in a MediaPlayer,
 * played for the web view that asked for it.
 */
final class VideoPlayerManager extends FrameLayout
		implements OnPreparedListener, OnCompletionListener, OnErrorListener, View.OnClickListener {

	/** Told when the player closes or its playback ends. */
	interface CloseListener {
		void onClose();
	}

	private static final String[] STATE_NAMES = { "stopped", "prepared", "playing", "paused" };

	/**
	 * Built with the first context it is given; the contexts of later calls are ignored.
	 */
	private static VideoPlayerManager instance;
	/** 0 idle, 1 prepared, 2 playing, 3 paused. */
	private static int state = 0;
	/**
	 * -1 equals MATCH_PARENT, so until setSize the full-screen player fills this view.
	 */
	private static int width = -1;
	private static int height = -1;

	private PlayerProperties properties;
	private String url;
	private WebView owner;
	private CloseListener closeListener;
	private long startTime;
	VideoView videoView;
	/** The hidden audio's player, or the video's own once it is prepared. */
	MediaPlayer mediaPlayer;

	private VideoPlayerManager(Context context) {
		super(context);
	}

	static synchronized VideoPlayerManager getInstance(Context context) {
		if (instance == null)
			instance = new VideoPlayerManager(context);
		return instance;
	}

	static int getState() {
		return state;
	}

	static boolean isActive() {
		return instance != null && state != 0;
	}

	/** The size of the full-screen player. */
	static void setSize(int w, int h) {
		width = w;
		height = h;
	}

	void prepare(PlayerProperties properties, String url) {
		this.properties = properties;
		this.url = url;
		// The state is set directly, so the owner is not told "prepared".
		state = 1;
	}

	/** Shows the video in this view and plays it when asked to start by itself. */
	void start() {
		videoView = new VideoView(getContext());
		// Inline fills this view; otherwise the video is centered at the setSize size.
		FrameLayout.LayoutParams params = properties.inline ? new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
				: new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
		addView(videoView, params);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		if (properties.showControl) {
			videoView.setMediaController(new MediaController(getContext()));
			ImageView close = new ImageView(getContext());
			close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			close.setOnClickListener(this);
			addView(close, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		videoView.setVideoURI(Uri.parse(url));
		if (properties.autoPlay) {
			// Without autoPlay the video waits for operate("play"), and the state stays 1.
			videoView.start();
			setState(2);
		}
	}

	/** Plays the audio without showing anything. */
	void startHidden() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(url);
			// Audio is prepared asynchronously; onPrepared starts it when autoPlay is set.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			AdLog.error("audio: " + e);
			// Goes through the close listener when one is set.
			close();
		}
	}

	/** One of play, pause, stop, mute, unmute. */
	void operate(String states) {
		if ("play".equals(states)) {
			if (videoView != null)
				videoView.start();
			else if (mediaPlayer != null)
				mediaPlayer.start();
			setState(2);
		} else if ("pause".equals(states)) {
			if (videoView != null)
				videoView.pause();
			else if (mediaPlayer != null)
				mediaPlayer.pause();
			setState(3);
		} else if ("stop".equals(states)) {
			close();
		} else if (mediaPlayer != null && "mute".equals(states)) {
			mediaPlayer.setVolume(0f, 0f);
		} else if (mediaPlayer != null && "unmute".equals(states)) {
			mediaPlayer.setVolume(1f, 1f);
		}
	}

	/** Stops playing, leaves the view tree and becomes idle. */
	void release() {
		// VideoView.stopPlayback releases its own player, so the video's mediaPlayer is not
		// released again.
		if (videoView != null)
			videoView.stopPlayback();
		else if (mediaPlayer != null)
			mediaPlayer.release();
		// Done before owner is cleared, so the owning page is told "stopped".
		setState(0);
		videoView = null;
		mediaPlayer = null;
		owner = null;
		closeListener = null;
		properties = null;
		startTime = 0;
		// Also removes the close button.
		removeAllViews();
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView(this);
	}

	boolean isOwnedBy(WebView webView) {
		return owner == webView;
	}

	/** Idle, or already playing for this web view; an idle player is taken for it. */
	boolean canPlay(WebView webView) {
		// Has a side effect: an idle player is claimed by the asking web view.
		if (state == 0)
			owner = webView;
		return owner == webView;
	}

	void notifyState(int state, WebView webView) {
		// Only states 0 to 3 have names; any other index throws.
		webView.loadUrl("javascript:window.srmaibridge.fireChangeEvent({videoState: '"
				+ STATE_NAMES[state] + "'});");
	}

	/** How much of it was played, in percent. */
	int getProgress() {
		int duration;
		// Example: 30000 ms of 120000 gives 25. A duration of 0 or less gives 0. The product
		// overflows int past about 21.4 million ms.
		if (videoView != null && (duration = videoView.getDuration()) > 0)
			return videoView.getCurrentPosition() * 100 / duration;
		if (mediaPlayer != null && (duration = mediaPlayer.getDuration()) > 0)
			return mediaPlayer.getCurrentPosition() * 100 / duration;
		return 0;
	}

	/** Milliseconds since playing started. */
	long getElapsedTime() {
		// Wall-clock time counted from the first play; pauses are not subtracted.
		return startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
	}

	void setCloseListener(CloseListener listener) {
		closeListener = listener;
	}

	private void setState(int s) {
		// Only the first play sets startTime; later resumes keep it.
		if (s == 2 && startTime == 0)
			startTime = System.currentTimeMillis();
		state = s;
		if (owner != null)
			notifyState(s, owner);
	}

	private void close() {
		// When a listener is set, it decides what to do; release is not called here.
		if (closeListener != null)
			closeListener.onClose();
		else
			release();
	}

	public void onPrepared(MediaPlayer mp) {
		// For a video this is the VideoView's own player.
		mediaPlayer = mp;
		mp.setLooping(properties.loop);
		if (properties.startMute)
			mp.setVolume(0f, 0f);
		// start() already handled a video's autoPlay; here only audio is started.
		if (videoView == null && properties.autoPlay) {
			mp.start();
			setState(2);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		close();
	}

	/** Closes the player instead of letting the VideoView show its error dialog. */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		close();
		// Returning true also stops onCompletion from being called for this error.
		return true;
	}

	public void onClick(View v) {
		close();
	}
}
