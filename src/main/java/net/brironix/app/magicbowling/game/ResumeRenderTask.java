package net.brironix.app.magicbowling.game;

import android.opengl.GLSurfaceView;

/**
 * Resumes the game if its menu is open, and switches the GLSurfaceView back
 * to continuous rendering.
 */
final class ResumeRenderTask implements Runnable {

	private BaseActivity activity;

	ResumeRenderTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Resumes only when a game exists, its menu is open and the view state is 1. Continuous
		// rendering is set in every case.
		if (BowlingGame.getInstance() != null && BowlingGame.getInstance().isMenuShown()
				&& GameView.getInstance().viewState == 1) {
			BowlingGame.getInstance().hideMenu();
		}
		// Return to continuous rendering mode so the game can animate.
		activity.glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
}
