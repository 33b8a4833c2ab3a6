package net.brironix.app.magicbowling.game;

/**
 * Per-stage data of the lane's foreground decoration, drawn by SpriteAnimation: the base frame
 * as texture slot, uvTable slot and frame; the layout size its pixels are taken on; its overlay
 * frames, drawn in turn over it, in the same texture; the part of each overlay drawn (x1, y1, x2,
 * y2 as fractions) and the overlay's offset (x, y).
 */
final class LaneLayout {
	static final int[][] frames = { { 2, 2, 1 }, { 3, 3, 1 }, { 4, 4, 1 }, { 5, 5, 1 }, { 6, 6, 1 } };

	static final int[][] frameSizes = { { 720, 360 }, { 720, 360 }, { 720, 360 }, { 720, 360 },
			{ 720, 360 } };

	static final int[][][] overlayFrames = { { { 2, 2, 2 } }, { { 3, 3, 2 }, { 3, 3, 3 } },
			{ { 4, 4, 2 }, { 4, 4, 3 } }, { { 5, 5, 2 }, { 5, 5, 3 } }, { { 6, 6, 2 }, { 6, 6, 3 } } };

	static final float[][] overlayCrops = { { 0.0f, 0.5f, 1.0f, 1.0f }, { 0.0f, 0.5f, 1.0f, 1.0f },
			{ 0.0f, 0.5f, 1.0f, 1.0f }, { 0.25f, 0.25f, 0.75f, 0.75f }, { 0.25f, 0.25f, 0.75f, 0.75f } };

	static final float[][] overlayOffsets = { { 0.0f, 0.0f }, { 0.0f, 0.0f }, { 0.0f, 0.0f },
			{ 0.0f, 0.0f }, { 0.0f, 0.0f } };
}
