package net.brironix.app.magicbowling.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import net.gamefang.app.magicbowling.lite.R;

/**
 * The game's textures, their frames, and its texts.
 * 
 * <p>
 * Texture slots: 0 main menu, 1 menu button frames and the quit label, 2 to 6 the lanes of modes
 * 0 to 4, 7 to 10 and 12 the pins of modes 0 to 4, 11 ending, 13 score board, pin board and aim
 * guides, 14 full-version banner, 15 strike and spare, 16 UI, 17 help screens and labels, 18
 * speech box and results, 19 story box, 20 story background, 21 prompts, 22 win, tie and titles,
 * 23 back button. Frames are pixel rects x1, y1 (bottom), x2, y2 (top) in a texture 512 pixels
 * wide.
 */
public final class ResourceTable {
	private static final int[] TEXTURES = { R.raw.tex_0, R.raw.tex_1, R.raw.tex_2, R.raw.tex_3,
			R.raw.tex_4, R.raw.tex_5, R.raw.tex_6, R.raw.tex_7, R.raw.tex_8, R.raw.tex_9, R.raw.tex_10,
			R.raw.tex_11, R.raw.tex_12, R.raw.tex_13, R.raw.tex_14, R.raw.tex_15, R.raw.tex_16,
			R.raw.tex_17, R.raw.tex_18, R.raw.tex_19, R.raw.tex_20, R.raw.tex_21, R.raw.tex_22,
			R.raw.tex_23 };

	/** Texture height of each slot; slot 13 is 512x256, the others 512x512 */
	static final int[] HEIGHTS = { 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512,
			512, 256, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512 };

	static final int[][][] RECTS = {
			// 0 main menu: background, Practice, Versus, Story, Continue
			atlas(5, 0, 0, 319, 511, 0, 1, 16, 375, 208, 327, 2, 224, 375, 416, 327, 3, 16, 431, 208, 383,
					4, 224, 431, 416, 383),
			// 1 Quit pressed and normal, button frame normal and pressed
			atlas(4, 0, 0, 47, 191, 0, 1, 0, 95, 191, 48, 2, 0, 191, 223, 128, 3, 256, 191, 479, 128),
			lane(), lane(), lane(), lane(), lane(),
			atlas(1, 0, 0, 511, 511, 0), atlas(1, 0, 0, 511, 511, 0), atlas(1, 0, 0, 511, 511, 0),
			atlas(1, 0, 0, 511, 511, 0),
			// 11 ending: figure 8, background 9
			atlas(10, 8, 0, 511, 127, 320, 9, 0, 319, 511, 0),
			atlas(1, 0, 0, 511, 511, 0),
			// 13 score texture; its rects are in ScoreRenderer and BowlingGame
			atlas(1, 0, 0, 255, 511, 0),
			// 14 full-version banner
			atlas(1, 0, 0, 255, 511, 0),
			// 15 strike, spare
			atlas(2, 0, 0, 79, 255, 0, 1, 0, 175, 255, 96),
			// 16 panel 0, Resume 4 and pressed 5, opponent icon 8, player icon 9, next 17 and
			// pressed 18, hand 25
			atlas(26, 0, 0, 511, 255, 256, 4, 256, 47, 447, 0, 5, 256, 95, 447, 48, 8, 0, 63, 63, 0,
					9, 64, 63, 127, 0, 17, 128, 63, 191, 0, 18, 192, 63, 255, 0, 25, 0, 191, 63, 128),
			// 17 help 6 and 12; Restart 5/22, Menu 7/8, Next stage 9/10, Info 11/13 (normal/pressed)
			atlas(23, 6, 0, 95, 479, 0, 12, 0, 191, 479, 96, 5, 0, 239, 191, 192, 22, 256, 239, 447, 192,
					7, 0, 287, 191, 240, 8, 256, 287, 447, 240, 9, 0, 335, 191, 288, 10, 256, 335, 447, 288,
					11, 0, 383, 191, 336, 13, 256, 383, 447, 336),
			// 18 speech box 2, lose 5, ending title 6
			atlas(7, 2, 0, 191, 511, 0, 5, 0, 255, 255, 192, 6, 256, 255, 511, 192),
			// 19 speaker icons 0 to 2, scan line 3, story box 4
			atlas(5, 0, 0, 319, 63, 272, 1, 64, 319, 127, 272, 2, 128, 319, 191, 272, 3, 0, 263, 511, 256,
					4, 0, 255, 511, 0),
			// 20 story background
			atlas(1, 0, 0, 511, 511, 0),
			// 21 prompt 2, ending message 3, ornament 4
			atlas(5, 2, 0, 47, 191, 0, 3, 0, 127, 383, 64, 4, 384, 127, 447, 64),
			// 22 win 0, title frames 1 to 3, tie 4
			atlas(5, 0, 0, 63, 255, 0, 1, 256, 63, 511, 0, 2, 256, 127, 511, 64, 3, 256, 191, 511, 128,
					4, 0, 127, 255, 64),
			// 23 back pressed 0, normal 1
			atlas(2, 0, 0, 63, 127, 0, 1, 128, 63, 255, 0) };

	/** GL ids of the 24 texture slots */
	public static final int[] textureIds = new int[TEXTURES.length];
	/** GL id of the ball's texture in each lane mode */
	public static final int[] ballTextures = new int[5];
	private static final int[] BALL_COLOURS = { 0xFF2040C0, 0xFF20A040, 0xFFC08020, 0xFFA02080, 0xFFC02020 };
	private static final int[] LANE_SLOTS = { 2, 3, 4, 5, 6 };
	private static final int[] PIN_SLOTS = { 7, 8, 9, 10, 12 };

	/** Normalized texture rects of each slot's frames */
	public static final float[][][] uvTable = new float[RECTS.length][][];

	static {
		for (int i = 0; i < RECTS.length; i++) {
			uvTable[i] = GlUtil.normalizeRects(RECTS[i], 512, HEIGHTS[i]);
		}
	}

	/** Frames of the speaker icon in slot 19, in turn */
	public static final int[] iconFrames = { 0, 1, 2 };
	/** Frames of the ending title in slot 22, in turn */
	public static final int[] titleFrames = { 1, 2, 3 };

	public static final String[] stageIntros = {
			"Stage 1. The corner alley. The rookie who bowls here every night wants a game. "
					+ "Swipe sideways low on the screen to place the ball, then swipe up to throw.",
			"Stage 2. The windy lane. A draught blows across this lane and pushes every ball "
					+ "to the right. Aim to the left of the pins.",
			"Stage 3. The sticky lane. Dark patches on the boards slow the ball down. "
					+ "Throw hard or the ball may stop short.",
			"Stage 4. The bumper lane. Posts stand on the boards and turn the ball aside. "
					+ "Find the line between them.",
			"Stage 5. The final lane. A post slides across the boards and the draught is back. "
					+ "Beat the champion to finish the tour." };

	/** Dialog lines of each stage; stage 5 is the ending, and its line 8 starts the white flash */
	public static final String[][] storyLines = {
			{ "New here? Let's see what you can do.", "I'm ready. Set them up.",
					"Ten frames. Best total wins." },
			{ "Feel that draught? It blows every ball right.", "Then I'll aim left.",
					"We'll see." },
			{ "My lane is slow. Most balls never reach the pins.", "Mine will.",
					"Throw hard, then." },
			{ "Nobody gets past my posts.", "One good line is all I need.", "Show me." },
			{ "So you beat them all. Now face the champion.", "That's why I came.",
					"Then bowl your best game." },
			{ "You beat me. That was a great game.", "Thank you. It was close.",
					"The tour is yours now.", "What happens next?", "Every lane in town is open to you.",
					"Then I'll keep bowling.", "Good. One last thing.", "What is it?",
					"Look at the lights!", "They're shining for the new champion." } };

	/** Whether the human says the first line of each stage's dialog */
	public static final boolean[] humanSpeaksFirst = { false, false, false, false, false, false };

	/** Text sprites made by textSprite and their GL ids, by text, width, size and wrap; the least used is deleted past 16 */
	private static final LinkedHashMap<String, Sprite> textCache = new LinkedHashMap<String, Sprite>();
	private static final Map<String, Integer> textTextures = new HashMap<String, Integer>();

	/**
	 * Loads the slots' textures and the balls' colours; the texts are made again as they are drawn.
	 */
	static void loadTextures(GL10 gl) {
		textCache.clear();
		textTextures.clear();
		for (int i = 0; i < TEXTURES.length; i++) {
			textureIds[i] = GlUtil.loadRawTexture(gl, TEXTURES[i]);
		}
		for (int i = 0; i < ballTextures.length; i++) {
			int c = BALL_COLOURS[i];
			ballTextures[i] = GlUtil.loadBitmapTexture(gl,
					GlUtil.createArgbBitmap(c >>> 24, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF));
		}
	}

	public static float[] uv(int tex, int frame) {
		return uvTable[tex][frame];
	}

	/**
	 * @return the frame's size in GL units, its pixels taken on a refW x refH layout
	 */
	public static Vec2 size(int tex, int frame, int refW, int refH) {
		return new Vec2(frameWidth(tex, frame, refW), frameHeight(tex, frame, refH));
	}

	public static float frameWidth(int tex, int frame, int refW) {
		int[] r = RECTS[tex][frame];
		return GameView.scaleWidth(Math.abs(r[2] - r[0]), refW);
	}

	public static float frameHeight(int tex, int frame, int refH) {
		int[] r = RECTS[tex][frame];
		return GameView.scaleHeight(Math.abs(r[1] - r[3]), refH);
	}

	/**
	 * Draws a frame at its size on a 720x360 layout, times scale.
	 */
	public static void drawScaled(GL10 gl, int tex, int frame, float x, float y, int anchor, float scale) {
		Vec2 size = size(tex, frame, 720, 360);
		drawFrame(gl, tex, frame, x, y, size.x * scale, size.y * scale, anchor);
	}

	public static void drawFrame(GL10 gl, int tex, int frame, float x, float y, float w, float h, int anchor) {
		Sprite.drawFrame(gl, textureIds[tex], uvTable[tex][frame], x, y, w, h, anchor);
	}

	/**
	 * @return the slot of the pins' texture in a lane mode
	 */
	public static int pinTexture(int mode) {
		return PIN_SLOTS[mode];
	}

	static int laneTexture(int mode) {
		return LANE_SLOTS[mode];
	}

	/**
	 * @return the store page of the full version
	 */
	public static String infoUrl() {
		return "market://details?id=net.brironix.app.magicbowling.full";
	}

	public static boolean drawText(GL10 gl, String text, int count, float[] bounds, float scale, float progress) {
		return drawText(gl, text, count, bounds, scale, progress, true);
	}

	/**
	 * Draws the first count letters of text from the top of bounds (left, bottom, right, top),
	 * faded in by progress (0 to 1).
	 * 
	 * @param wordWrap break lines between words; false breaks them at any letter
	 * @return whether the whole text is shown
	 */
	public static boolean drawText(GL10 gl, String text, int count, float[] bounds, float scale, float progress,
			boolean wordWrap) {
		String shown = text.substring(0, Math.min(count, text.length()));
		Sprite sprite = textSprite(gl, shown, bounds[2] - bounds[0], 0.07f * scale, wordWrap);
		float alpha = Math.min(progress, 1.0f);
		gl.glColor4f(alpha, alpha, alpha, alpha);
		sprite.drawAnchored(gl, bounds[0], bounds[3], 9);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		return count >= text.length() && progress >= 1.0f;
	}

	/**
	 * @return a sprite of the text in white, wrapped to width, with its own texture
	 */
	static Sprite textSprite(GL10 gl, String text, float width, float textSize, boolean wordWrap) {
		String key = text + '|' + width + '|' + textSize + '|' + wordWrap;
		Sprite sprite = textCache.remove(key);
		if (sprite == null) {
			if (textCache.size() >= 16) {
				String oldest = textCache.keySet().iterator().next();
				textCache.remove(oldest);
				gl.glDeleteTextures(1, new int[] { textTextures.remove(oldest) }, 0);
			}
			sprite = renderText(gl, key, text, width, textSize, wordWrap);
		}
		textCache.put(key, sprite);
		return sprite;
	}

	private static Sprite renderText(GL10 gl, String key, String text, float width, float textSize, boolean wordWrap) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(Math.max(1.0f, textSize * GameView.scale));
		float maxWidth = width * GameView.scale;
		ArrayList<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : wordWrap ? text.split(" ") : text.split("")) {
			String next = line.length() == 0 ? word : line + (wordWrap ? " " : "") + word;
			if (line.length() > 0 && paint.measureText(next) > maxWidth) {
				lines.add(line);
				line = word;
			} else {
				line = next;
			}
		}
		lines.add(line);
		int lineHeight = (int) Math.ceil(paint.getFontSpacing());
		int w = Math.max(1, (int) Math.ceil(maxWidth));
		int h = Math.max(1, lineHeight * lines.size());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for (int i = 0; i < lines.size(); i++) {
			canvas.drawText(lines.get(i), 0.0f, lineHeight * i - paint.ascent(), paint);
		}
		int id = GlUtil.loadBitmapTexture(gl, bmp);
		Sprite sprite = new Sprite(w / GameView.scale, h / GameView.scale, new float[] { 0.0f, 0.0f, 1.0f, 1.0f });
		sprite.setTexture(id);
		textTextures.put(key, id);
		return sprite;
	}

	/**
	 * Rects of one texture's frames: count frames, of which those named are given as index, x1,
	 * y1, x2, y2; the others are empty.
	 */
	private static int[][] atlas(int count, int... named) {
		int[][] rects = new int[count][4];
		for (int i = 0; i < named.length; i += 5) {
			rects[named[i]] = new int[] { named[i + 1], named[i + 2], named[i + 3], named[i + 4] };
		}
		return rects;
	}

	/**
	 * Rects of a lane texture: the lane 0, a decoration 1 with its overlays 2 and 3, and the lane
	 * effect 4 (slow zone or bumper).
	 */
	private static int[][] lane() {
		return atlas(5, 0, 0, 383, 511, 0, 1, 0, 511, 127, 384, 2, 128, 511, 255, 384, 3, 256, 511, 383, 384,
				4, 384, 511, 511, 384);
	}
}
