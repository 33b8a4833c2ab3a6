package net.brironix.app.magicbowling.game;

import javax.microedition.khronos.opengles.GL10;

/**
 * A button centred on x, y: a frame sprite with an optional label on it, and its pressed look.
 */
public final class ButtonWidget {
	final float x;
	final float y;
	private final Sprite normal;
	private final Sprite pressed;
	private final Sprite labelNormal;
	private final Sprite labelPressed;
	/** left, bottom, right, top; null means the normal sprite's bounds */
	final float[] hitbox;
	private float scale = 1.0f;
	/** Draws left to show the pressed look after a click */
	private int pressedDraws = 0;

	/**
	 * @param pressed sprite shown while pressed, may be null
	 * @param normal sprite shown otherwise, may be null
	 * @param hitbox left, bottom, right, top in GL coordinates
	 */
	public ButtonWidget(float x, float y, Sprite pressed, Sprite normal, float[] hitbox) {
		this(x, y, normal, null, pressed, null, hitbox);
	}

	public ButtonWidget(float x, float y, Sprite frameNormal, Sprite labelNormal,
			Sprite framePressed, Sprite labelPressed) {
		this(x, y, frameNormal, labelNormal, framePressed, labelPressed, null);
	}

	private ButtonWidget(float x, float y, Sprite normal, Sprite labelNormal, Sprite pressed,
			Sprite labelPressed, float[] hitbox) {
		this.x = x;
		this.y = y;
		this.normal = normal;
		this.labelNormal = labelNormal;
		this.pressed = pressed;
		this.labelPressed = labelPressed;
		this.hitbox = hitbox;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	public final void draw(GL10 gl) {
		boolean down = pressedDraws > 0;
		if (down) {
			pressedDraws--;
		}
		drawScaled(gl, down ? pressed : normal);
		drawScaled(gl, down ? labelPressed : labelNormal);
	}

	private void drawScaled(GL10 gl, Sprite sprite) {
		if (sprite != null) {
			float w = sprite.width;
			float h = sprite.height;
			sprite.width *= scale;
			sprite.height *= scale;
			sprite.draw(gl, x, y);
			sprite.width = w;
			sprite.height = h;
		}
	}

	/**
	 * @return whether the GL point x, y is on the button
	 */
	public final boolean contains(float px, float py) {
		if (hitbox != null) {
			return px >= hitbox[0] && px <= hitbox[2] && py >= hitbox[1] && py <= hitbox[3];
		}
		return normal != null && Math.abs(px - x) <= normal.width * scale / 2.0f
				&& Math.abs(py - y) <= normal.height * scale / 2.0f;
	}

	/**
	 * Shows the pressed look for the given number of draws and reports the click.
	 */
	public final void performClick(int pressedDraws, TouchHandler handler, int id) {
		this.pressedDraws = pressedDraws;
		handler.onButtonClick(this, id);
	}

	public final Sprite normalSprite() {
		return normal;
	}

	public final Sprite pressedSprite() {
		return pressed;
	}

	public final Sprite copyNormal() {
		return normal.snapshot();
	}

	public final Sprite copyPressed() {
		return pressed.snapshot();
	}
}
