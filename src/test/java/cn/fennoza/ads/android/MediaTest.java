/*
 * Drives SmartAdView's playVideo, playAudio and playAudioOperate, and its web chrome client's
 * custom-view callbacks, on the example banner. Each test checks where the VideoPlayerManager from
 * getInstance(activity) is attached, the player's state, and the videoState reported to the page.
 * As the assertions show, the static getState() gives 2 while playing, 3 when paused and 0 once
 * playback ends. Completion is triggered by calling the shadow's completion listener directly,
 * with idle() afterwards so the view's clean-up runs.
 */
package cn.fennoza.ads.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static cn.fennoza.ads.android.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import cn.fennoza.ads.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Plays the ad page's video and audio through the banner's bridge, as the page does. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String VIDEO = "http://srv1.example/img/v.mp4";
    private static final String AUDIO = "http://srv1.example/img/a.mp3";
    private ExampleActivity activity;
    private SmartAdView view;

    @Before
    public void setUp() {
        activity = TestSupport.startWithBannerAd();
        view = activity.banner.adView;
    }

    @Test
    public void fullScreenVideoPlaysInTheExpandedAdAndItsEndReleasesIt() {
        view.expand("{\"x\": 0, \"y\": 0, \"width\": 200, \"height\": 150}", null,
                "{\"useCustomClose\": true}");
        idle();
        // A first position value of -1 plays full screen, so the player is placed in the expanded
        // container.
        view.playVideo(VIDEO, true, false, false, false, false, new int[] {-1, 0, 0, 0}, null, null);
        idle();
        VideoPlayerManager player = VideoPlayerManager.getInstance(activity);
        assertSame(view.expandContainer, player.getParent());
        // videoPending is set while the video runs in the expanded ad and is cleared when it
        // completes.
        assertTrue(view.videoPending);
        VideoView video = player.videoView;
        assertEquals(VIDEO, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        assertEquals(2, VideoPlayerManager.getState());
        assertTrue(shadowOf(view.webView).getLastLoadedUrl().contains("videoState: 'playing'"));

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        assertNull(player.getParent());
        assertFalse(video.isPlaying());
        assertEquals(0, VideoPlayerManager.getState());
        assertFalse(view.videoPending);
        // The ad stays expanded after the video ends.
        assertEquals(2, view.expandState);
    }

    @Test
    public void inlineVideoPlaysAtItsPlaceAndItsEndShowsTheAdAgain() {
        // The four values are x, y, width and height in dp within the ad, as the margins below
        // check.
        view.playVideo(VIDEO, true, false, false, false, false, new int[] {10, 30, 120, 90}, null, null);
        idle();
        VideoPlayerManager player = VideoPlayerManager.getInstance(activity);
        FrameLayout layout = (FrameLayout) player.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
        // the page's place within the ad, in the content view that holds the player
        Rect place = new Rect();
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .offsetDescendantRectToMyCoords(view.webView, place);
        float density = activity.getResources().getDisplayMetrics().density;
        // Each value scales by density: at 1.5, the offsets 10 and 30 become 15 and 45, and 120 by
        // 90 becomes 180 by 135.
        place.offset((int) (10 * density), (int) (30 * density));
        assertEquals(place.left + "," + place.top + " " + (int) (120 * density) + "x"
                        + (int) (90 * density),
                params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
        // The holding layout has no padding, so the margins alone place the player.
        assertEquals(0, layout.getPaddingLeft() + layout.getPaddingTop());
        // The banner's ad view is hidden during inline playback and made visible again on
        // completion.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(player.videoView.isPlaying());

        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        idle();
        assertNull(layout.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void hiddenAudioPlaysAndPauses() {
        // Gives the URL 5000 ms of media info, which the shadow MediaPlayer needs to prepare that
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new MediaInfo(5000, 0));
        // A position of -1 plays the audio hidden, with the player attached to the banner itself.
        view.playAudio(AUDIO, true, false, false, new int[] {-1}, null, null);
        idle();
        VideoPlayerManager player = VideoPlayerManager.getInstance(activity);
        assertSame(activity.banner, player.getParent());
        assertEquals(State.STARTED, shadowOf(player.mediaPlayer).getState());

        view.playAudioOperate("pause");
        idle();
        assertEquals(State.PAUSED, shadowOf(player.mediaPlayer).getState());
        assertEquals(3, VideoPlayerManager.getState());
        assertTrue(shadowOf(view.webView).getLastLoadedUrl().contains("videoState: 'paused'"));

        // the audio is this ad's: it stops when the ad goes
        activity.banner.onWindowVisibilityChanged(View.GONE);
        idle();
        assertNull(player.getParent());
        assertEquals(0, VideoPlayerManager.getState());
    }

    @Test
    public void pageVideoGoesFullScreenAndReplays() {
        VideoView video = new VideoView(activity);
        FrameLayout custom = new FrameLayout(activity);
        custom.addView(video);
        video.requestFocus();
        // The frame holding a focused VideoView is passed as the page's custom view, with an empty
        // callback.
        shadowOf(view.webView).getWebChromeClient().onShowCustomView(custom, () -> { });
        idle();
        // The player wraps the frame in a VideoPlayerLayout added to the content view, two levels
        // above the video.
        VideoPlayerLayout layout = (VideoPlayerLayout) video.getParent().getParent();
        assertSame(activity.findViewById(android.R.id.content), layout.getParent());
        assertTrue(video.isPlaying());

        video.pause(); // the shadow still plays after completion; a real one has stopped
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Child 1 of the completion layout replays: clicking it hides the layout and starts the
        // video again.
        layout.completionLayout.getChildAt(1).performClick();
        assertEquals(View.GONE, layout.completionLayout.getVisibility());
        assertTrue(video.isPlaying());

        // the page hides it again, and so a custom view that is no frame
        WebChromeClient client = shadowOf(view.webView).getWebChromeClient();
        client.onHideCustomView();
        assertNull(layout.getParent());
        boolean[] hidden = {false};
        // hidden[0] records whether the page's callback ran when the custom view was hidden.
        client.onShowCustomView(new View(activity), () -> hidden[0] = true);
        client.onHideCustomView();
        assertTrue(hidden[0]);
    }
}
