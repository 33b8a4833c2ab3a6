package net.brironix.app.magicbowling.game;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured rectangle in the 2D space of GameView.
 * 
 * <p>
 * Anchors are bit flags that say which point of the rectangle x and y give: LEFT 1, RIGHT 2,
 * BOTTOM 4, TOP 8, HCENTER 16, VCENTER 32 (48 is the centre, 9 the top-left corner).
 */
public final class Sprite {
	static final int LEFT = 1;
	static final int RIGHT = 2;
	static final int BOTTOM = 4;
	static final int TOP = 8;

	private static final FloatBuffer quadVertices = GlUtil.toFloatBuffer(new float[8]);
	private static final FloatBuffer quadTexCoords = GlUtil.toFloatBuffer(new float[8]);

	public float width;
	public float height;
	private final float[] uv;
	/** 0 draws with the texture already bound */
	private int textureId = 0;

	// Where the sprite was drawn last, for snapshot and draw(gl)
	private float lastX;
	private float lastY;
	private int lastAnchor = 48;

	/**
	 * @param pixelRect x1, y1 (bottom), x2, y2 (top) in a texture 512 pixels wide
	 * @param textureHeight height of that texture
	 */
	public Sprite(int[] pixelRect, int textureHeight) {
		this(GameView.scaleX(Math.abs(pixelRect[2] - pixelRect[0])),
				GameView.scaleY(Math.abs(pixelRect[1] - pixelRect[3])),
				GlUtil.normalizeRect(pixelRect, 512, textureHeight));
	}

	public Sprite(float width, float height, float[] uv) {
		this.width = width;
		this.height = height;
		this.uv = uv;
	}

	public final void setTexture(int id) {
		textureId = id;
	}

	/**
	 * Draws the sprite where it was drawn when snapshot() was taken.
	 */
	public final void draw(GL10 gl) {
		drawAnchored(gl, lastX, lastY, lastAnchor);
	}

	/**
	 * Draws the sprite centred on x, y.
	 */
	public final void draw(GL10 gl, float x, float y) {
		drawAnchored(gl, x, y, 48);
	}

	public final void drawAnchored(GL10 gl, float x, float y, int anchor) {
		lastX = x;
		lastY = y;
		lastAnchor = anchor;
		drawFrame(gl, textureId, uv[0], uv[1], uv[2], uv[3], x, y, width, height, anchor);
	}

	/**
	 * Draws the sprite at a point given in the 480x320 layout pixels.
	 */
	public final void drawAt(GL10 gl, int px, int py, int anchor) {
		drawAnchored(gl, GameView.pixelToX(px), GameView.pixelToY(py), anchor);
	}

	/**
	 * Draws the sprite at a point given in GL coordinates.
	 */
	public final void drawAt(GL10 gl, float x, float y, int anchor) {
		drawAnchored(gl, x, y, anchor);
	}

	/**
	 * @return a copy of this sprite that draw(gl) draws where this one was drawn last
	 */
	public final Sprite snapshot() {
		Sprite copy = new Sprite(width, height, uv);
		copy.textureId = textureId;
		copy.lastX = lastX;
		copy.lastY = lastY;
		copy.lastAnchor = lastAnchor;
		return copy;
	}

	public static void drawFrame(GL10 gl, int texId, float[] uv, float x, float y, float w, float h) {
		drawFrame(gl, texId, uv, x, y, w, h, 48);
	}

	public static void drawFrame(GL10 gl, int texId, float[] uv, float x, float y, float w, float h,
			int anchor) {
		drawFrame(gl, texId, uv[0], uv[1], uv[2], uv[3], x, y, w, h, anchor);
	}

	/**
	 * Draws a quad of the texture rect u1, v1 (bottom-left) to u2, v2 (top-right).
	 * 
	 * @param texId texture to bind, or 0 to keep the bound one
	 */
	public static void drawFrame(GL10 gl, int texId, float u1, float v1, float u2, float v2,
			float x, float y, float w, float h, int anchor) {
		float left = (anchor & LEFT) != 0 ? x : (anchor & RIGHT) != 0 ? x - w : x - w / 2.0f;
		float bottom = (anchor & BOTTOM) != 0 ? y : (anchor & TOP) != 0 ? y - h : y - h / 2.0f;
		quadVertices.put(new float[] { left, bottom, left + w, bottom, left, bottom + h,
				left + w, bottom + h });
		quadVertices.position(0);
		quadTexCoords.put(new float[] { u1, v1, u2, v1, u1, v2, u2, v2 });
		quadTexCoords.position(0);
		if (texId != 0) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
