package net.brironix.app.magicbowling.game;

import android.view.View;

import com.google.ads.AdView;

/**
 * Task that shows the ad.
 */
final class ShowAdTask implements Runnable {

	private BaseActivity activity;

	ShowAdTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Show the ad view to the user again.
		AdView view = activity.adView;
		view.setDrawingCacheBackgroundColor(400707);
		view.setVisibility(View.VISIBLE);
		// Reverses AdHider, so the ad can take focus again.
		view.setFocusable(true);
	}
}
