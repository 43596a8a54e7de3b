/*
 * Builds the example screen: it takes the banner from the layout and gives it a listener, then
 * creates an interstitial with its own listener and asks it for an ad. Every callback of both
 * listeners goes through event, which prints the line and appends it to events, so a test can poll
 * that list. When the interstitial reports a received ad, its listener calls show() at once and
 * records the boolean result as part of the line.
 */
package cn.fennoza.ads.example;

import android.app.Activity;
import android.os.Bundle;

import cn.fennoza.ads.android.SMAdBannerListener;
import cn.fennoza.ads.android.SMAdBannerView;
import cn.fennoza.ads.android.SMAdInterstitial;
import cn.fennoza.ads.android.SMAdInterstitialListener;
import cn.fennoza.ads.android.SMRequestEventCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The example app: a banner from the layout and an interstitial shown once it is received.
 * Each listener event is printed and kept in {@link #events}.
 */
public class ExampleActivity extends Activity {

    /**
     * Public so that code outside the activity, such as ExampleRun, can reach the banner and the
     * views inside it.
     */
    public SMAdBannerView banner;
    public SMAdInterstitial interstitial;
    /**
     * Grows by one line per listener callback, in callback order; ExampleRun waits until it holds
     * the entry "interstitial show() true".
     */
    public final List<String> events = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold an SMAdBannerView with id banner; without one, banner is null and
        // the next call throws.
        setContentView(R.layout.main);

        banner = (SMAdBannerView) findViewById(R.id.banner);
        banner.setSMAdBannerListener(new SMAdBannerListener() {
            public void onReceivedAd(SMAdBannerView view) { event("banner onReceivedAd"); }
            public void onFailedToReceiveAd(SMAdBannerView view, SMRequestEventCode code) {
                // The code is appended through string concatenation, so a null code shows as the
                // text null.
                event("banner onFailedToReceiveAd " + code);
            }
            public void onAttachedToScreen(SMAdBannerView view, SMRequestEventCode code) {
                event("banner onAttachedToScreen " + code);
            }
            public void onDetachedFromScreen(SMAdBannerView view) { event("banner onDetachedFromScreen"); }
            public void onClickAd(SMAdBannerView view) { event("banner onClickAd"); }
            public void onExpandAd(SMAdBannerView view) { event("banner onExpandAd"); }
            public void onCloseExpandAd(SMAdBannerView view) { event("banner onCloseExpandAd"); }
            public void onLeaveApplication(SMAdBannerView view) { event("banner onLeaveApplication"); }
            public void onReturnToApplication(SMAdBannerView view) { event("banner onReturnToApplication"); }
        });

        interstitial = new SMAdInterstitial(this, "int00001");
        interstitial.setSMAdInterstitialListener(new SMAdInterstitialListener() {
            public void onReceivedAd(SMAdInterstitial ad) {
                event("interstitial onReceivedAd");
                // show() runs inside the received callback, so the interstitial is shown as soon
                // as it arrives; its result ends the recorded line, e.g. "interstitial show()
                // true".
                event("interstitial show() " + ad.show());
            }
            public void onFailedToReceiveAd(SMAdInterstitial ad, SMRequestEventCode code) {
                event("interstitial onFailedToReceiveAd " + code);
            }
            public void onShowAd(SMAdInterstitial ad) { event("interstitial onShowAd"); }
            public void onDismissAd(SMAdInterstitial ad) { event("interstitial onDismissAd"); }
            public void onClickAd(SMAdInterstitial ad) { event("interstitial onClickAd"); }
            public void onExpandAd(SMAdInterstitial ad) { event("interstitial onExpandAd"); }
            public void onCloseExpandAd(SMAdInterstitial ad) { event("interstitial onCloseExpandAd"); }
            public void onLeaveApplication(SMAdInterstitial ad) { event("interstitial onLeaveApplication"); }
            public void onReturnToApplication(SMAdInterstitial ad) { event("interstitial onReturnToApplication"); }
        });
        // The request comes after setSMAdInterstitialListener, so the listener is already in place
        // when a result comes back.
        interstitial.requestAd();
    }

    /**
     * Prints the line with an "event: " prefix but stores it in events without the prefix.
     */
    void event(String line) {
        System.out.println("event: " + line);
        events.add(line);
    }
}
