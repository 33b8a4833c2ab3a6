package net.brironix.app.magicbowling.game;

/**
 * A normalized region of a texture (u1, v1, u2, v2) and the aspect that it is drawn with.
 */
final class TextureRegion {
	final float u1;
	final float v1;
	final float u2;
	final float v2;
	final float aspect;

	TextureRegion(float u1, float v1, float u2, float v2, float aspect) {
		this.u1 = u1;
		this.v1 = v1;
		this.u2 = u2;
		this.v2 = v2;
		this.aspect = aspect;
	}
}
