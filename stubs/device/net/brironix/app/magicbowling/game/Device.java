package net.brironix.app.magicbowling.game;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device: it starts BaseActivity under Robolectric and does the GL thread's
 * part (onSurfaceCreated, onSurfaceChanged, onDrawFrame per frame) with the GL10 stand-in, and
 * the user's part: touches as MotionEvents on the GameView, the back key, pausing and resuming.
 * 
 * <p>
 * A touch script has one step a line (screen pixels, y down; # starts a comment): {@code tap X Y},
 * {@code swipe X1 Y1 X2 Y2 [MS]}, {@code frames N}, {@code wait MS} (real time, for the banners'
 * 1.5 s waits), {@code back}, {@code pause}, {@code resume}.
 */
final class Device {
	private static final String[] STATES = { "READY", "THROW", "2", "SCORE_MIDFRAME", "SCORE", "TOTALS",
			"ING", "INSTRUCTION", "TURN", "GAMEOVER", "TITLE", "ENDING", "ENDING_ANIMATION" };

	final ActivityController<BaseActivity> controller;
	final BaseActivity activity;
	final GameView view;
	GL10 gl = GlStandIn.create();
	private long clock = SystemClock.uptimeMillis();

	Device() {
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
		view = activity.glView;
		startSurface();
	}

	/**
	 * The GL thread's start on a new context: the renderer is told of it and of the screen size.
	 */
	private void startSurface() {
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, GameView.getInstance().getResources().getDisplayMetrics().widthPixels,
				GameView.getInstance().getResources().getDisplayMetrics().heightPixels);
		frames(1);
	}

	/**
	 * Resumes the activity. The view's pause released its GL context, as on a device, so the GL
	 * thread starts again on a new one.
	 */
	void resume() {
		controller.resume();
		gl = GlStandIn.create();
		startSurface();
	}

	BowlingGame game() {
		return BowlingGame.getInstance();
	}

	/**
	 * Draws n frames, as the GL thread does while it renders continuously.
	 */
	void frames(int n) {
		for (int i = 0; i < n && view.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY
				&& !activity.isFinishing(); i++) {
			view.onDrawFrame(gl);
		}
	}

	void tap(float x, float y) {
		swipe(x, y, x, y, 50);
	}

	/**
	 * A swipe of 10 moves over ms milliseconds, then the frame that handles it.
	 */
	void swipe(float x1, float y1, float x2, float y2, long ms) {
		long down = clock;
		touch(down, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			touch(down, down + ms * i / 11, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(down, down + ms, MotionEvent.ACTION_UP, x2, y2);
		clock += ms + 100;
		// The view asks for a render after a touch, also when it renders only when asked
		view.onDrawFrame(gl);
	}

	private void touch(long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Taps the middle of a button, or of its hit box where it has one.
	 */
	void tapButton(ButtonWidget button) {
		float x = button.hitbox == null ? button.x : (button.hitbox[0] + button.hitbox[2]) / 2.0f;
		float y = button.hitbox == null ? button.y : (button.hitbox[1] + button.hitbox[3]) / 2.0f;
		tap((x + GameView.viewWidth / 2.0f) * GameView.scale, (GameView.viewHeight / 2.0f - y) * GameView.scale);
	}

	/**
	 * Throws straight up the lane and plays the throw back to its end.
	 */
	void roll() {
		swipe(240, 300, 240, 40, 300);
		while (game().state == 1) {
			view.onDrawFrame(gl);
		}
	}

	/**
	 * Plays on as a user would until the match reaches the state: the human throws straight, taps
	 * through the texts, banners, score screens and story totals, and lets the computer throw.
	 */
	void playUntil(int state) {
		for (int i = 0; i < 5000 && game().state != state && view.viewState == 2; i++) {
			switch (game().state) {
			case 0:
				if (game().isMenuShown()) {
					return;
				}
				if (isHumanTurn()) {
					roll();
				} else {
					frames(1);
				}
				break;
			case 3:
			case 4:
			case 5:
			case 7:
			case 10:
			case 11:
				tap(240, 160);
				break;
			default:
				frames(1);
				break;
			}
		}
	}

	private boolean isHumanTurn() {
		try {
			Field active = BowlingGame.class.getDeclaredField("activePlayer");
			Field human = BowlingGame.class.getDeclaredField("humanPlayer");
			active.setAccessible(true);
			human.setAccessible(true);
			return active.getInt(game()) == human.getInt(game());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		view.onDrawFrame(gl);
	}

	/**
	 * @return what the screen shows: the menu, or the match's state and both boards' frame totals
	 */
	String screen() {
		if (activity.isFinishing()) {
			return "finished";
		}
		if (view.viewState != 2) {
			return "menu";
		}
		BowlingGame game = game();
		return "match state=" + STATES[game.state] + (game.isMenuShown() ? " (pause menu)" : "") + " stage="
				+ game.laneRules.mode + " A=" + totals(game.scoreboardA) + " B=" + totals(board(game, "scoreboardB"));
	}

	static ScoreRenderer board(BowlingGame game, String name) {
		try {
			Field field = BowlingGame.class.getDeclaredField(name);
			field.setAccessible(true);
			return (ScoreRenderer) field.get(game);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Frame totals as the score screens show them: "-" until a frame's rolls are complete (a
	 * strike or two balls; the tenth frame's total shows from its first ball).
	 */
	private static String totals(ScoreRenderer board) {
		StringBuilder text = new StringBuilder("[");
		for (int frame = 0; frame < 10; frame++) {
			boolean open = frame < 9 && board.getRoll(frame, 0) != 10 && board.getRoll(frame, 1) == -1;
			int total = open ? -1 : board.cumulativeScore(frame);
			text.append(frame > 0 ? " " : "").append(total == -1 ? "-" : String.valueOf(total));
		}
		return text.append("]").toString();
	}

	/**
	 * Runs one line of a touch script.
	 */
	void step(String line) throws InterruptedException {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
		case "tap":
			tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
			break;
		case "swipe":
			swipe(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]),
					Float.parseFloat(words[4]), words.length > 5 ? Long.parseLong(words[5]) : 300);
			break;
		case "frames":
			frames(Integer.parseInt(words[1]));
			break;
		case "wait":
			Thread.sleep(Long.parseLong(words[1]));
			frames(1);
			break;
		case "back":
			back();
			break;
		case "pause":
			controller.pause();
			break;
		case "resume":
			resume();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	/**
	 * Replays a touch script, printing after each step what the screen shows.
	 */
	void replay(String path, PrintStream out) throws IOException, InterruptedException {
		out.println("start -> " + screen());
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.trim().startsWith("#")) {
					continue;
				}
				step(line);
				out.println(line.trim() + " -> " + screen());
			}
		}
	}
}
