/*
 * Each time it runs, it asks the given view to redraw.
 */
package cn.fennoza.ads.android;

import android.view.View;

/**
 * Invalidates the view.
 */
final class ViewRefreshTask implements Runnable {

    private final View view;

    ViewRefreshTask(View view, boolean top) {
        this.view = view;
    }

    public void run() {
        view.invalidate();
    }
}
