/*
 * Shows a loaded interstitial ad view centred in a titleless dialog over the interstitial's
 * activity, with a transparent window and a close button. The dialog is its own show and dismiss
 * listener. On show, the ad view learns it is visible and the listener is told; on dismiss, the
 * interstitial's showing flags are cleared before the listener hears.
 */
package cn.fennoza.ads.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * The dialog an interstitial ad shows in: the ad view with a close button at its top right.
 */
final class InterstitialDialog extends Dialog implements View.OnClickListener,
		DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

	private final SMAdInterstitial interstitial;

	private final SmartAdView view;

	InterstitialDialog(SMAdInterstitial interstitial, SmartAdView view) {
		super(interstitial.activity);
		this.interstitial = interstitial;
		this.view = view;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A zero colour is fully transparent, so only the ad and the button draw over the
		// activity.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		FrameLayout box = new FrameLayout(getContext());
		box.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		ImageButton close = new ImageButton(getContext());
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setBackgroundColor(0);
		close.setOnClickListener(this);
		box.addView(close, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(box);
		setOnShowListener(this);
		setOnDismissListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// read at show time: 1 fades, 2 pops up from the bottom, 0 none
		int type = SMAdInterstitial.getAnimationType();
		// Set in onStart rather than the constructor, so a type changed between shows applies to
		// the next one.
		getWindow().setWindowAnimations(type == SMAdInterstitial.INTERSTITIAL_ANIMATION_TYPE_FADEINOUT
				? android.R.style.Animation_Toast
				: type == SMAdInterstitial.INTERSTITIAL_ANIMATION_TYPE_POPUP
						? android.R.style.Animation_InputMethod : 0);
	}

	public void onClick(View v) {
		// Dismissing here also runs onDismiss below.
		dismiss();
	}

	public void onShow(DialogInterface dialog) {
		// on screen now: the impression images may load
		view.onWindowVisible();
		if (interstitial.listener != null) {
			interstitial.listener.onShowAd(interstitial);
		}
	}

	public void onDismiss(DialogInterface dialog) {
		// Runs for every dismissal, whether by button, back key or code, and resets both flags
		// before the listener is told.
		SMAdInterstitial.clearShowing(false);
		SMAdInterstitial.clearShown(interstitial, false);
		if (interstitial.listener != null) {
			interstitial.listener.onDismissAd(interstitial);
		}
	}
}
