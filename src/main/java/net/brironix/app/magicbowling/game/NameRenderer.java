package net.brironix.app.magicbowling.game;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the names of players 0 (the human) to 6.
 */
final class NameRenderer {
	private static final String[] NAMES = { "You", "Rookie", "Gale", "Molly", "Post", "Champion",
			"Champion" };
	/** Text size of a small name in GL units; a large one is 1.5 times that */
	private static final float TEXT_SIZE = 0.06f;

	void drawName(GL10 gl, int player, boolean large, float x, float y, float scale, int anchor) {
		float size = TEXT_SIZE * scale * (large ? 1.5f : 1.0f);
		ResourceTable.textSprite(gl, NAMES[player], size * 8.0f, size, true).drawAnchored(gl, x, y, anchor);
	}

	/**
	 * @return the height of a small name
	 */
	float nameHeight(int player) {
		return TEXT_SIZE * 1.2f;
	}
}
