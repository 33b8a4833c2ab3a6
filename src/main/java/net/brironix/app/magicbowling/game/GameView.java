package net.brironix.app.magicbowling.game;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface and renderer: it runs the main menu (view state 1) or the match (view
 * state 2), and turns touches into taps and swipes.
 * 
 * <p>
 * The 2D space has its origin at the screen centre, x from -1 to 1 and y up, so viewWidth is 2
 * and viewHeight is 2 * height / width. Layout pixels are given on a 480x320 reference with y
 * down.
 */
public final class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static GameView instance = null;

	public static int screenWidth = 480;
	public static int screenHeight = 320;
	public static float viewWidth = 2.0f;
	public static float viewHeight = 4.0f / 3.0f;
	/** Screen pixels per GL unit */
	public static float scale = 240.0f;
	/** Layout pixel scale, below 1 between beginSmallScreenScale and endSmallScreenScale */
	private static float layoutScale = 1.0f;

	/** Screen pixel points of the swipe being made, x and y in turn */
	private static final float[] gesturePoints = new float[256];
	private static int gestureCount = 0;

	int viewState = 1;
	final BaseActivity hostActivity;
	private BowlingGame game = null;

	public GameView(BaseActivity activity) {
		super(activity);
		instance = this;
		hostActivity = activity;
		setRenderer(this);
	}

	public static GameView getInstance() {
		return instance;
	}

	/**
	 * Switches between the menu (1) and the match (2). Leaving the match stops its sounds and
	 * shows the ad, or finishes the activity when Quit was chosen.
	 */
	public final void setViewState(int state) {
		viewState = state;
		UiState ui = UiState.getInstance();
		if (state == 1) {
			SoundManager.getInstance().stopAll();
			ui.refresh();
			if (ui.quitRequested) {
				hostActivity.finish();
			}
		}
		resume();
		hostActivity.runOnUiThread(state == 2 ? new AdHider(hostActivity) : new ShowAdTask(hostActivity));
	}

	/**
	 * Renders only when asked, while the pause menu is open.
	 */
	public final void pause() {
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public final void resume() {
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			gestureCount = 0;
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			addPoint(event.getX(), event.getY());
			float x = screenToGlX(event.getX());
			float y = screenToGlY(event.getY());
			if (viewState == 2 && game != null) {
				game.onTouch(x, y);
				game.onGesture(Arrays.copyOf(gesturePoints, gesturePoints.length), gestureCount, true,
						Math.max(1L, event.getEventTime() - event.getDownTime()));
			} else if (UiState.getInstance() != null) {
				UiState.getInstance().onTouch(x, y);
			}
			requestRender();
			break;
		default:
			break;
		}
		return true;
	}

	private static void addPoint(float x, float y) {
		if (gestureCount * 2 < gesturePoints.length) {
			gesturePoints[gestureCount * 2] = x;
			gesturePoints[gestureCount * 2 + 1] = y;
			gestureCount++;
		}
	}

	public static void clearGestures() {
		gestureCount = 0;
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glShadeModel(GL10.GL_SMOOTH);
		// A new context after the first has none of the textures: load them again
		if (game != null) {
			ResourceTable.loadTextures(gl);
			game.loadTextures();
		}
	}

	/**
	 * The screen size is known from here on, so the game and its textures are made on the first
	 * call.
	 */
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		screenWidth = width;
		screenHeight = height;
		viewHeight = viewWidth * height / width;
		scale = width / viewWidth;
		if (game == null) {
			game = new BowlingGame();
			game.setGameView(this);
			game.createAssets();
			ResourceTable.loadTextures(gl);
			game.loadTextures();
			new UiState(this);
		}
		game.glContext = gl;
		endScene(gl);
	}

	@Override
	public final void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		game.glContext = gl;
		if (viewState == 2) {
			game.update();
			game.draw(gl);
		} else {
			endScene(gl);
			UiState.getInstance().update(gl);
			UiState.getInstance().draw(gl);
		}
	}

	/**
	 * Sets the 3D projection from the camera rig.
	 */
	public final void beginScene(GL10 gl) {
		CameraRig camera = CameraRig.getInstance();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, (float) screenWidth / screenHeight, 0.1f, 100.0f);
		gl.glRotatef(camera.pitch, 1.0f, 0.0f, 0.0f);
		gl.glTranslatef(-camera.position[0], -camera.position[1], -camera.position[2]);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Goes back to the 2D space.
	 */
	public final void endScene(GL10 gl) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-viewWidth / 2.0f, viewWidth / 2.0f, -viewHeight / 2.0f, viewHeight / 2.0f, -10.0f, 10.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public static void beginSmallScreenScale() {
		layoutScale = 0.8333333f;
	}

	public static void endSmallScreenScale() {
		layoutScale = 1.0f;
	}

	/** Layout pixel x to a GL position */
	public static float pixelToX(int px) {
		return -viewWidth / 2.0f + px * layoutScale * viewWidth / 480.0f;
	}

	/** Layout pixel y (down) to a GL position (up) */
	public static float pixelToY(int py) {
		return viewHeight / 2.0f - py * layoutScale * viewHeight / 320.0f;
	}

	public static float pixelToWidth(int px) {
		return px * viewWidth / 480.0f;
	}

	public static float pixelToHeight(int py) {
		return py * viewHeight / 320.0f;
	}

	/** A width in layout pixels, in GL units */
	public static float scaleX(int px) {
		return pixelToWidth(px);
	}

	/** A height in layout pixels, in GL units */
	public static float scaleY(int py) {
		return pixelToHeight(py);
	}

	/** A position px on a layout ref pixels wide */
	public static float scaleX(int px, int ref) {
		return -viewWidth / 2.0f + scaleWidth(px, ref);
	}

	/** A position py (down) on a layout ref pixels high */
	public static float scaleY(int py, int ref) {
		return viewHeight / 2.0f - scaleHeight(py, ref);
	}

	public static float scaleWidth(int px, int ref) {
		return px * viewWidth / ref;
	}

	public static float scaleHeight(int py, int ref) {
		return py * viewHeight / ref;
	}

	public static float screenToGlX(float x) {
		return x / screenWidth * viewWidth - viewWidth / 2.0f;
	}

	public static float screenToGlY(float y) {
		return viewHeight / 2.0f - y / screenHeight * viewHeight;
	}

	/**
	 * @param rect x1, y1, x2, y2 in layout pixels
	 * @return the same corners in GL coordinates
	 */
	public static float[] rectToGl(int[] rect) {
		return new float[] { pixelToX(rect[0]), pixelToY(rect[1]), pixelToX(rect[2]), pixelToY(rect[3]) };
	}
}
