package net.brironix.app.magicbowling.widget;

import javax.microedition.khronos.opengles.GL10;

import net.brironix.app.magicbowling.game.ResourceTable;
import net.brironix.app.magicbowling.game.Sprite;

/**
 * The speech box of one side of the story dialog: its line is revealed one letter per advance.
 */
public final class RollIndicator {
	private final float[] uv;
	/** left, bottom, right, top */
	private final float[] box;
	private final float[] textBounds;
	private String text = null;
	private int shown = 0;

	/**
	 * @param uv the box's texture rect in the bound texture
	 * @param box the box's left, bottom, right and top
	 * @param textLeft where the text starts from the box's left edge
	 * @param textWidth width of the text
	 */
	public RollIndicator(float[] uv, float[] box, float textLeft, float textWidth) {
		this.uv = uv;
		this.box = box;
		textBounds = new float[] { box[0] + textLeft, box[1], box[0] + textLeft + textWidth,
				box[3] - (box[3] - box[1]) * 0.1f };
	}

	/**
	 * @param text the line to reveal, or null for none
	 */
	public final void setText(String text) {
		this.text = text;
		shown = 0;
	}

	public final void draw(GL10 gl) {
		Sprite.drawFrame(gl, 0, uv, box[0], box[1], box[2] - box[0], box[3] - box[1], 5);
		if (text != null) {
			ResourceTable.drawText(gl, text, shown, textBounds, 1.0f, 1.0f);
		}
	}

	/**
	 * Shows one more letter.
	 */
	public final void advance() {
		if (text != null && shown < text.length()) {
			shown++;
		}
	}

	public final boolean isFinished() {
		return text == null || shown >= text.length();
	}

	/**
	 * @return the top of the box
	 */
	public final float currentY() {
		return box[3];
	}
}
