package net.brironix.app.magicbowling.game;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

/**
 * Task that restarts the app's package on devices older than API level 8.
 * 
 * @see BaseActivity
 */
final class RestartPackageTask implements Runnable {

	private BaseActivity activity;

	/**
	 * Creates a restart task for the specified activity.
	 * 
	 * @param activity Activity that will restart.
	 */
	RestartPackageTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			// Determine which package to restart based on the build flavour.
			String[] packages = new String[] { "net.brironix.app.magicbowling.full",
					"net.brironix.app.magicbowling.lite" };
			// The flavour flags are checked in order and the first true one wins; with none set,
			// the default pair is used.
			if (BaseActivity.koreanBuild) {
				packages = new String[] {
						"net.brironix.app.magicbowling.full.korean",
						"net.brironix.app.magicbowling.lite.korean" };
			} else if (BaseActivity.partnerBuild) {
				packages = new String[] { "com.xoom.app.bowling.full",
						"com.xoom.app.bowling.lite" };
			} else if (BaseActivity.amazonBuild) {
				packages = new String[] {
						"net.brironix.app.magicbowling.full.amazon",
						"net.brironix.app.magicbowling.lite.amazon" };
			}
			ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			String name;
			// Restart the correct version of the app.
			if (BaseActivity.fullVersion) {
				// Index 0 is the full package and index 1 is the lite package in every pair.
				name = packages[0];
			} else {
				name = packages[1];
			}
			// ActivityManager.restartPackage is deprecated from API level 8.
			if (BaseActivity.sdkVersion < 8) {
				// Only restart the package below API level 8.
				manager.restartPackage(name);
			}
		} catch (Exception e) {
			// Any failure is only logged, so this task never throws.
			Log.e(BaseActivity.TAG, "", e);
		}
	}
}
