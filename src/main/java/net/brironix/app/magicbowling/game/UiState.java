package net.brironix.app.magicbowling.game;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * The main menu, and the widgets that the match shares with it.
 * 
 * <p>
 * The menu offers Practice (mode 0), Versus (mode 1), Story (mode 2 from stage 0) and, while a
 * story is saved, Continue.
 */
public final class UiState implements TouchHandler {
	private static UiState instance = null;

	private static final int PRACTICE = 0;
	private static final int VERSUS = 1;
	private static final int STORY = 2;
	private static final int CONTINUE = 3;

	private final GameView gameView;
	/** Back to the menu */
	ButtonWidget startButton;
	ButtonWidget restartButton;
	ButtonWidget nextStageButton;
	ButtonWidget quitButton;
	ButtonWidget infoButton;
	/** The menu button frame */
	ButtonWidget[] frameSprites;
	final NameRenderer nameRenderer = new NameRenderer();
	/** The best saved high score, shown in the lite extras */
	final ScoreRenderer summaryBoard;
	boolean needsRefresh = false;
	boolean quitRequested = false;
	int unlockedStage;

	private final ButtonWidget[] menuButtons = new ButtonWidget[4];
	private boolean continueOffered = false;
	private boolean tapPending = false;
	private float touchX;
	private float touchY;

	UiState(GameView gameView) {
		instance = this;
		this.gameView = gameView;
		frameSprites = new ButtonWidget[] { new ButtonWidget(0.0f, 0.0f, sprite(1, 3), sprite(1, 2), null) };
		float bottom = -GameView.viewHeight / 2.0f + frameSprites[0].normalSprite().height;
		startButton = button(17, 7, 8, -0.5f, bottom);
		restartButton = button(17, 5, 22, 0.5f, bottom);
		nextStageButton = button(17, 9, 10, 0.5f, bottom);
		quitButton = button(1, 1, 0, -0.5f, bottom);
		infoButton = button(17, 11, 13, 0.5f, bottom);
		float spacing = frameSprites[0].normalSprite().height * 1.2f;
		for (int i = 0; i < menuButtons.length; i++) {
			menuButtons[i] = button(0, i + 1, i + 1, 0.0f, spacing * (1.5f - i) - 0.05f);
		}
		summaryBoard = new ScoreRenderer(ResourceTable.textureIds[13]);
		unlockedStage = GameDatabase.instance.loadUnlockedStage();
		refresh();
	}

	public static UiState getInstance() {
		return instance;
	}

	private static Sprite sprite(int tex, int frame) {
		Vec2 size = ResourceTable.size(tex, frame, 720, 360);
		Sprite sprite = new Sprite(size.x, size.y, ResourceTable.uv(tex, frame));
		sprite.setTexture(ResourceTable.textureIds[tex]);
		return sprite;
	}

	private ButtonWidget button(int tex, int normal, int pressed, float x, float y) {
		return new ButtonWidget(x, y, frameSprites[0].copyNormal(), sprite(tex, normal),
				frameSprites[0].copyPressed(), sprite(tex, pressed));
	}

	/**
	 * Reads again what the menu shows from the database: whether a story is saved, and the best
	 * high score for the summary board.
	 */
	final void refresh() {
		continueOffered = GameDatabase.instance.loadStoryPlayingInfo() != null;
		Vector cells = new Vector();
		GameDatabase.instance.loadHiscores(cells);
		summaryBoard.reset();
		if (!cells.isEmpty()) {
			summaryBoard.rolls = (int[][]) cells.get(0);
		}
		needsRefresh = false;
	}

	final void onTouch(float x, float y) {
		tapPending = true;
		touchX = x;
		touchY = y;
	}

	/**
	 * Handles the tap made since the last frame.
	 */
	final void update(GL10 gl) {
		if (tapPending) {
			tapPending = false;
			for (int i = 0; i < menuButtons.length; i++) {
				if ((i != CONTINUE || continueOffered) && menuButtons[i].contains(touchX, touchY)) {
					SoundManager.getInstance().play(11, false);
					menuButtons[i].performClick(1, this, i);
					break;
				}
			}
		}
	}

	final void draw(GL10 gl) {
		ResourceTable.drawFrame(gl, 0, 0, 0.0f, 0.0f, GameView.viewWidth, GameView.viewHeight, 48);
		for (int i = 0; i < menuButtons.length; i++) {
			if (i != CONTINUE || continueOffered) {
				menuButtons[i].draw(gl);
			}
		}
	}

	@Override
	public final void onButtonPressed(int id) {
	}

	@Override
	public final void onButtonClick(ButtonWidget button, int id) {
		BowlingGame game = BowlingGame.getInstance();
		switch (id) {
		case PRACTICE:
			game.startGame(game.glContext, 0, 0, 0, 0, null);
			break;
		case VERSUS:
			game.startGame(game.glContext, 1, 0, 1, 0, null);
			break;
		case STORY:
			game.startGame(game.glContext, 2, 0, 1, 0, null);
			break;
		case CONTINUE:
			StoryPlayingInfo saved = GameDatabase.instance.loadStoryPlayingInfo();
			if (saved != null) {
				game.startGame(game.glContext, 2, 0, saved.stage + 1, saved.stage, saved);
			}
			break;
		default:
			break;
		}
	}

	public static void drawStoryBackground(GL10 gl) {
		ResourceTable.drawFrame(gl, 20, 0, 0.0f, 0.0f, GameView.viewWidth, GameView.viewHeight, 48);
	}

	/**
	 * Darkens the screen under a menu or the extras.
	 */
	final void dimScreen(GL10 gl) {
		gl.glColor4f(1.0f, 1.0f, 1.0f, 0.6f);
		ResourceTable.drawFrame(gl, 16, 0, 0.0f, 0.0f, GameView.viewWidth, GameView.viewHeight, 48);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/**
	 * The way out of the pause menu when the match does not go on: back to the menu.
	 */
	final void dismiss() {
		gameView.setViewState(1);
	}
}
