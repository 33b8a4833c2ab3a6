/*
 * Draws one layout slot as a textured quad from LaneLayout and ResourceTable. It can also draw a
 * cycling overlay frame, cropped and offset, on top of that quad. The overlay only advances and
 * draws on calls made with update set; other calls draw the base frame alone.
 */
package net.brironix.app.magicbowling.game;

import javax.microedition.khronos.opengles.GL10;

final class SpriteAnimation {
	private int frameCount = 3;
	private int frameIndex = 0;
	private int slot;

	public SpriteAnimation(int slot) {
		// One step per overlay frame plus one with no overlay; for example, two overlays give the
		// cycle 1, 2, 0, 1.
		this.frameCount = LaneLayout.overlayFrames[slot].length + 1;
		this.slot = slot;
	}

	public final float measureWidth() {
		return ResourceTable.frameWidth(LaneLayout.frames[slot][1], LaneLayout.frames[slot][2],
				LaneLayout.frameSizes[slot][1]);
	}

	public final void draw(GL10 gl, boolean update, float tx, float ty,
			float scale, int mode) {
		float[] texels = ResourceTable
				.uvTable[LaneLayout.frames[slot][1]][LaneLayout.frames[slot][2]];
		Vec2 v = ResourceTable.size(LaneLayout.frames[slot][1],
				LaneLayout.frames[slot][2], LaneLayout.frameSizes[slot][0],
				LaneLayout.frameSizes[slot][1]);

		// Scaled base height, kept before v is replaced by the overlay size.
		float baseHeight = v.y * scale;

		Sprite.drawFrame(gl, ResourceTable.textureIds[LaneLayout.frames[slot][0]],
				texels[0], texels[1], texels[2], texels[3],
				tx, ty, v.x * scale,
				v.y * scale, mode);

		// The index advances before drawing, so the first updating call shows overlay frame 1.
		if (update) {
			// frame 0 draws no overlay
			this.frameIndex = (this.frameIndex + 1) % this.frameCount;
			if (this.frameIndex > 0) {
				texels = ResourceTable
						.uvTable[LaneLayout.overlayFrames[slot][frameIndex - 1][1]][LaneLayout.overlayFrames[slot][frameIndex - 1][2]];
				v = ResourceTable
						.size(LaneLayout.overlayFrames[slot][frameIndex - 1][1], LaneLayout.overlayFrames[slot][frameIndex - 1][2],
								LaneLayout.frameSizes[slot][0], LaneLayout.frameSizes[slot][1]);

				// crop the overlay frame to its part of the texture
				float dx = texels[2] - texels[0];
				float dy = texels[3] - texels[1];
				// Crop fractions are {left, top, right, bottom}. For example, {0.25, 0, 0.75, 1}
				// keeps the middle half of the texture width, and the quad below is shifted right
				// by a quarter of the scaled width.
				float dx1 = dx * LaneLayout.overlayCrops[slot][0];
				float dx2 = dx * LaneLayout.overlayCrops[slot][2];
				float dy1 = dy * LaneLayout.overlayCrops[slot][1];
				float dy2 = dy * LaneLayout.overlayCrops[slot][3];
				float px1 = v.x * scale * LaneLayout.overlayCrops[slot][0];
				float py1 = v.y * scale * (1.0f - LaneLayout.overlayCrops[slot][3]);
				v.x *= scale;
				v.y *= scale;
				v.x *= LaneLayout.overlayCrops[slot][2] - LaneLayout.overlayCrops[slot][0];
				v.y *= LaneLayout.overlayCrops[slot][3] - LaneLayout.overlayCrops[slot][1];
				Sprite.drawFrame(gl, 0, texels[0] + dx1, texels[1] + dy1,
						texels[0] + dx2, texels[1] + dy2,
						LaneLayout.overlayOffsets[slot][0] + tx + px1,
						ty + baseHeight - LaneLayout.overlayOffsets[slot][1] - py1,
						v.x, v.y, 9
						);
			}
		}
	}
}
