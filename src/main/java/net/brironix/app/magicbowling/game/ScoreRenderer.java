package net.brironix.app.magicbowling.game;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the score information.
 * 
 * <p>
 * The bowling score is complex, so it gets a class to itself. This renderer
 * keeps track of all the rolls of the game session and draws them to the screen
 * in the appropriate place, skipping frames that have not been bowled yet.
 */
public final class ScoreRenderer {

	/**
	 * Texture ID of the texture containing all the score bitmaps. This
	 * includes the header and the symbols. There is only one texture
	 * containing the score data.
	 */
	private int textureId;

	/**
	 * Holds the scores recorded for all the frames of the game. There are 3
	 * rolls per frame. Every roll that has not been bowled has a value of -1.
	 */
	int[][] rolls = new int[10][3];

	/**
	 * Sprite for the header image, as well as an array of sprites for
	 * each symbol or letter on the header.
	 */
	Sprite headerSprite;
	/**
	 * One sprite per entry of symbols, at the same index, so the 13 sprites, the 13 characters and
	 * the 13 rects must stay in the same order.
	 */
	private Sprite[] symbolSprites = new Sprite[13];

	/**
	 * Pixel coordinates of the header sprite in the texture.
	 */
	private final int[] headerRect = new int[] { 1, 77, 438, 1 };
	
	/**
	 * All the symbols used in the score.
	 */
	private final char[] symbols = "1234567890-/x".toCharArray();

	/**
	 * Array coordinates of each symbol sprite in the texture.
	 */
	private final int[][] symbolRects = new int[][] { { 13, 89, 22, 79 },
			{ 26, 89, 36, 78 }, { 41, 90, 52, 78 }, { 56, 89, 68, 78 },
			{ 72, 90, 84, 78 }, { 88, 90, 100, 78 }, { 104, 89, 114, 80 },
			{ 118, 90, 130, 78 }, { 134, 90, 146, 78 }, { 150, 89, 161, 79 },
			{ 166, 86, 176, 82 }, { 181, 90, 190, 78 }, { 194, 89, 205, 80 } };
	
	private final int[] tempCounts = new int[3];
	
	/**
	 * Magical numbers that define the placement of each of the 3 score symbols
	 * on a frame relative to the leftmost edge of the 0th frame, which is
	 * itself calculated at runtime. Only applies to the first 9 frames, since
	 * the last frame has slightly different rules.
	 */
	private final float[] frameOffsets = new float[] { 14, 31, 22 };
	
	/**
	 * Tenth frame has different positioning rules.
	 */
	private final float[] lastFrameOffsets = new float[] { 14, 31, 48, 30 };
	
	/**
	 * Holds the texture coordinates for both frame markers. The first one is
	 * used for the tenth frame, the second one for all other frames.
	 */
	private final int[][] markRects = new int[][] { { 439, 74, 490, 38 },
			{ 439, 36, 471, 0 } };
	
	/**
	 * Sprite rendering the markers.
	 */
	private Sprite[] markSprites = new Sprite[2];
	
	// Some hardcoded positioning.
	private float rowSpacing = 7.0f / 120.0f;
	private float margin = 10.0f;
	private float cellWidth = 15.0f;
	private float cellHeight = 14;
	private float boxWidth = 176f;
	private float boxLeft = 245f;
	private float boxRight = 247f;
	private float boxTop = 38f;
	private float boxBottom = 50f;
	private float boxHeight = 246f;
	private float textY = 115f;

	public ScoreRenderer(int textureId) {
		this.textureId = textureId;
		// Make all the scoring symbol sprites.
		for (int i = 0; i < symbolSprites.length; i++) {
			// Sprite i is cut from symbolRects[i], and drawText finds a glyph by its index in
			// symbols, so reordering either array swaps the glyphs drawn.
			symbolSprites[i] = new Sprite(symbolRects[i], 256);
		}
		// Marks every roll as -1 (unbowled), so a new renderer draws no frames until rolls are
		// recorded.
		reset();
		// Make the header sprite.
		headerSprite = new Sprite(headerRect, 256);
		// Make both the frame mark sprites.
		for (int i = 0; i < markSprites.length; i++) {
			markSprites[i] = new Sprite(markRects[i], 256);
		}
		// Convert pixel offsets into screen coordinates.
		for (int i = 0; i < frameOffsets.length; i++) {
			// The offsets are written as whole pixels and converted in place once, so they must
			// not be scaled again later.
			frameOffsets[i] = GameView.scaleX((int)frameOffsets[i]);
		}
		for (int i = 0; i < lastFrameOffsets.length; i++) {
			lastFrameOffsets[i] = GameView.scaleX((int)lastFrameOffsets[i]);
		}
	}

	/**
	 * Draws a string in the score symbol font onto the current frame buffer.
	 * 
	 * <p>
	 * The string is centered on the specified x coordinate. Characters that
	 * are not in the score font are skipped.
	 * 
	 * @param gl
	 *            OpenGL state
	 * @param text
	 *            String to draw
	 * @param x
	 *            X coordinate to draw at
	 * @param y
	 *            Y coordinate to draw at
	 */
	private void drawText(GL10 gl, String text, float x, float y) {
		// Calculate the total length of the string using the sprite widths.
		float width = 0;
		// Width uses the same 1.1 spacing factor as the drawing loop below, so the centering
		// matches what is drawn; characters outside the font add no width.
		for (int i = 0; i < text.length(); i++) {
			for (int symbolIndex = 0; symbolIndex < symbols.length; symbolIndex++) {
				if (symbols[symbolIndex] == text.charAt(i)) {
					width += symbolSprites[symbolIndex].width * 1.1f;
					break;
				}
			}
		}
		// Subtract half the length from the x position, so the string will be
		// centered.
		x -= width / 2.0f;
		// Render the symbols one by one, in order.
		for (int i = 0; i < text.length(); i++) {
			for (int j = 0; j < symbols.length; j++) {
				if (symbols[j] == text.charAt(i)) {
					symbolSprites[j].drawAnchored(gl, x, y, 48);
					x += symbolSprites[j].width * 1.1f;
					break;
				}
			}
		}
	}

	/**
	 * Returns -1 for a frame with no bowled roll. Otherwise a strike adds the next two bowled
	 * rolls and a spare adds the next one. For example, a strike followed by 3 and 4 scores 17,
	 * and 6, 4 followed by 5 scores 15.
	 */
	private int frameScore(int frame) {
		int score = 0;
		boolean frameBowled = false;

		// The frame counts as bowled as soon as any of its rolls is set
		for (int i = 0; i < rolls[frame].length; i++) {
			if (rolls[frame][i] != -1) {
				frameBowled = true;
				break;
			}
		}
		// If the frame is bowled, calculate the relevant score.
		if (frameBowled) {
			// The tenth frame's bonus balls are its own third roll, so it is a plain sum with no
			// look-ahead.
			if (frame == 9) {
				for (int i = 0; i < 3; i++) {
					if (rolls[9][i] != -1) {
						score += rolls[9][i];
					}
				}
				return score;
			}
			// Tabulate the score for the frame according to 3 different rules.
			if (rolls[frame][0] == 10) { // Strike
				score = 10 + sumRollsFrom(frame + 1, 2);
			} else if (rolls[frame][0] + rolls[frame][1] == 10) { // Spare
				score = 10 + sumRollsFrom(frame + 1, 1);
			} else { // Regular score frame
				score = rolls[frame][0] + ((rolls[frame][1] == -1) ? 0 : rolls[frame][1]);
			}
		} else {
			score = -1;
		}

		return score;
	}

	/**
	 * Sums up to limit bowled rolls from the two frames after startFrame, reading only the first
	 * two slots of each and stopping at frame 9. Two strikes in a row therefore take one roll from
	 * each frame. Unbowled rolls are skipped, so the bonus grows as later rolls arrive.
	 */
	private int sumRollsFrom(int startFrame, int limit) {
		int score = 0;
		int count = 0; // Rolls added so far
		// Start at the specified frame
		for (int i = startFrame; i < startFrame + 2; i++) {
			if (i >= 10) {
				break; // Already hit the last frame
			}
			for (int j = 0; j < 2; j++) {
				// If this roll exists, add its value to the score
				if (rolls[i][j] != -1) {
					score += rolls[i][j];
					count++;
					// Stop after a certain number of rolls have been logged
					if (count == limit) {
						return score;
					}
				}
			}
		}
		return score;
	}

	/**
	 * Returns -1 if this frame is unbowled, otherwise the total of frames 0 through frame. Every
	 * earlier frame is rescored on each call.
	 */
	public final int cumulativeScore(int frame) {
		int score = frameScore(frame);
		if (score == -1) {
			return -1; // Can't record score on unbowled frame
		}
		// Add the scores of all previous frames
		for (int i = 0; i < frame; i++) {
			score += frameScore(i);
		}
		return score;
	}

	public final int getRoll(int frame, int roll) {
		return rolls[frame][roll];
	}

	public final void reset() {
		// rolls is package-visible and not final, so it is reallocated here if it was cleared.
		if (rolls == null) {
			rolls = new int[10][3];
		}
		for (int i = 0; i < rolls.length; i++) {
			for (int j = 0; j < rolls[i].length; j++) {
				rolls[i][j] = -1;
			}
		}
	}

	/**
	 * All sprites come from the one bound texture. Frames are placed by index rather than by
	 * bowled count, so an unbowled frame leaves its slot empty.
	 */
	public final void draw(GL10 gl, float centerX, float centerY) {
		// Bind the scores texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Project the score image to the screen.
		headerSprite.draw(gl, centerX, centerY);
		// Calculate where the score will be placed horizontally, starting at
		// the left of the image.
		float sx = centerX - headerSprite.width / 2.0f + GameView.scaleX(17);
		// The width of each box.
		float frameWidth = GameView.scaleX(390) / 10.0f;
		// Vertical position of the roll symbols.
		float sy = centerY + GameView.scaleY(18);
		// Vertical position of the frame markers.
		float markY = centerY + headerSprite.height / 2.0f - GameView.scaleY(12);
		
		for (int frameIndex = 0; frameIndex < 10; frameIndex++) {
			// A frame with no bowled roll is skipped entirely, including its marker.
			int cumulativeScore = cumulativeScore(frameIndex);
			if (cumulativeScore == -1) {
				// Don't draw the score for an unbowled frame.
				continue;
			}
			// Draw the frame mark.
			markSprites[frameIndex == 9 ? 0 : 1].drawAnchored(gl,
					sx + frameIndex * frameWidth, markY, 9);
			// Determine the offsets for drawing the symbols in this frame.
			float[] xOffset = frameIndex == 9 ? lastFrameOffsets : frameOffsets;
			
			// Get the score for each roll.
			int roll1 = getRoll(frameIndex, 0);
			int roll2 = getRoll(frameIndex, 1);
			// A space means the slot stays empty; the drawing loop below skips spaces.
			char x = ' ', y = ' ', z = ' ';
			if (roll1 == -1) {
				// Unbowled first roll
			} else if (roll1 == 0) {
				// Gutterball
				x = '-';
			} else if (roll1 > 0 && roll1 < 10) {
				// Score of 1-9
				x = (char) (roll1 + '0');
			} else if (roll1 == 10) {
				// Strike
				x = 'x';
			}
			if (roll2 == -1) { // Unbowled second roll
				// Only frames 0 to 8 look ahead, which keeps frameIndex + 1 inside the rolls
				// array.
				if (frameIndex < 9) {
					// If the next frame has been bowled, the missing second
					// roll is shown as a gutterball
					if (getRoll(frameIndex + 1, 0) != -1) {
						y = '-';
					}
				}
			} else if (roll2 == 0) { // Gutterball
				y = '-';
			} else if (roll2 == 10) { // Strike or spare
				// A second-slot 10 after a strike only happens in the tenth frame, where the pins
				// are reset; otherwise 0 then 10 is a spare.
				if (roll1 == 10) {
					y = 'x';
				} else {
					y = '/';
				}
			} else if (((roll2 == -1) ? 0 : roll2)
					+ ((roll1 == -1) ? 0 : roll1) == 10) {
				if (roll1 != 10) {
					// Spare
					y = '/';
				}
			} else if (roll2 > 0 && roll2 < 10) {
				// Score of 1-9
				y = (char) (roll2 + '0');
			}
			if (frameIndex == 9) {
				// Tabulate third ball (tenth frame only)
				int roll3 = getRoll(frameIndex, 2);
				// Only the tenth frame has a third roll.
				if (roll3 != -1) {
					if (roll3 == 0) {
						// Gutterball
						z = '-';
					} else if (roll3 > 0 && roll3 < 10) {
						// Score of 1-9
						if (roll2 + roll3 == 10 && x == 'x') {
							// Spare
							z = '/';
						} else {
							// The digit glyph is found by adding to '0', so a roll of 7 becomes
							// '7'.
							z = (char) (roll3 + '0');
						}
					} else if (roll3 == 10) {
						// A third-ball 10 is a strike only when the second slot cleared the pins
						// (a spare or a strike); otherwise it is shown as a spare.
						if (y == '/' || y == 'x') {
							// Strike
							z = 'x';
						} else {
							// Spare
							z = '/';
						}
					}
				}
			}
			// Draw the symbols.
			char[] symbols = new char[] { x, y, z };
			// This local array shadows the field symbols, but drawText still reads the field. Slot
			// i uses xOffset[i], and for frames 0 to 8 the third slot is always a space.
			for (int i = 0; i < symbols.length; i++) {
				if (symbols[i] != ' ') {
					drawText(gl, "" + symbols[i],
							frameIndex * frameWidth + sx
									+ xOffset[i], sy);
				}
			}
			// Draw the frame score
			if (frameIndex == 9) {
				// Tenth frame, so use last frame offset
				drawText(gl, "" + cumulativeScore,
						frameIndex * frameWidth + sx
								+ lastFrameOffsets[3], centerY - 2.0f / GameView.scale);
			} else {
				// frameOffsets[2] also serves as the x position of the running total for frames 0
				// to 8.
				drawText(gl, "" + cumulativeScore,
						frameIndex * frameWidth + sx + frameOffsets[2]
								, centerY - 2.0f / GameView.scale);
			}
		}
	}
}
