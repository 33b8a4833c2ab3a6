package net.brironix.app.magicbowling.game;

/**
 * A width and height, or a point, in GL units.
 */
public final class Vec2 {
	public float x;
	public float y;

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
