package net.brironix.app.magicbowling.graphics;

/**
 * A sprite that sweeps an arc from one angle to another, with its size in pixels and its
 * normalized texture rect.
 */
public final class RotatingSprite {
	final float startAngle;
	final float endAngle;
	final int width;
	final int height;
	final float[] uv;

	public RotatingSprite(float startAngle, float endAngle, int width, int height, float[] uv) {
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.width = width;
		this.height = height;
		this.uv = uv;
	}
}
