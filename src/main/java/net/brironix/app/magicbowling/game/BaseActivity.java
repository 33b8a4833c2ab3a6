package net.brironix.app.magicbowling.game;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdView;

/**
 * The activity that Android starts: the game's view with the ad above it.
 */
public class BaseActivity extends Activity {
	public static final String TAG = "Bowling";

	/** The display is small; this also gates the lite extras after stage 1 */
	static boolean smallScreen = false;
	static boolean adjustTextBox = false;
	static int sdkVersion = Build.VERSION.SDK_INT;
	/** This is the lite package */
	static boolean fullVersion = false;
	static boolean koreanBuild = false;
	static boolean partnerBuild = false;
	static boolean amazonBuild = false;

	GameView glView;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		smallScreen = (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
		GlUtil.setContext(this);
		new GameDatabase(this);
		new SoundManager(this);
		glView = new GameView(this);
		adView = new AdView(this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(glView);
		layout.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	/**
	 * A running match opens its pause menu.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (glView.viewState == 2 && BowlingGame.getInstance() != null) {
			BowlingGame.getInstance().showMenu();
		}
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		new ResumeRenderTask(this).run();
	}

	/**
	 * During a match the back key goes to the game; in the menu it leaves the app.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && glView.viewState == 2 && BowlingGame.getInstance() != null) {
			return BowlingGame.getInstance().onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (UiState.getInstance() != null && UiState.getInstance().quitRequested) {
			new RestartPackageTask(this).run();
		}
		GameDatabase.instance.close();
		BowlingGame.release();
	}
}
