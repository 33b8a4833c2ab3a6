package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service's banner view: a plain View that shows no ad.
 */
public class AdView extends View {
	public AdView(Activity activity) {
		super(activity);
	}
}
