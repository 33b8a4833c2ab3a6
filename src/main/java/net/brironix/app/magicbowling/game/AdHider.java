package net.brironix.app.magicbowling.game;

import android.view.View;

import com.google.ads.AdView;

/**
 * Hides the ad.
 * 
 * <p>
 * Hides the ad by making it invisible. Also clears the focus on the view so it
 * won't steal keyboard/D-pad input.
 */
final class AdHider implements Runnable {

	private BaseActivity activity;

	/**
	 * Creates an ad hider for the specified activity.
	 * 
	 * @param activity Activity whose ad will be hidden.
	 */
	AdHider(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Literally make the ad view invisible
		AdView view = activity.adView;
		// This changes a view, so it must run on the UI thread. INVISIBLE keeps the ad's layout
		// space.
		view.setVisibility(View.INVISIBLE);
		// Stop the ad from taking focus
		view.setFocusable(false);
	}
}
