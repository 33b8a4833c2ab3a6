package net.brironix.app.magicbowling.game.model;

/**
 * Collision outline shared by the ball and the pins.
 * 
 * <p>
 * Describes a bowling pin as 18 (radius, height) pairs, from the base at
 * height -0.24 to the top at 0.24, heights measured from the pin's centre.
 */
public final class BallModel {

	/**
	 * The pin outline: 18 pairs of (radius, height), heights evenly spaced
	 * 0.48 / 17 apart. Pair 3 is the belly (the widest radius), pair 13 the
	 * neck and pair 17 the top.
	 */
	private static final float[] PROFILE = {
			0.05f, -0.24f,
			0.062f, -0.211765f,
			0.072f, -0.183529f,
			0.076256f, -0.155294f,
			0.075f, -0.127059f,
			0.072f, -0.098824f,
			0.067f, -0.070588f,
			0.061f, -0.042353f,
			0.054f, -0.014118f,
			0.047f, 0.014118f,
			0.041f, 0.042353f,
			0.037f, 0.070588f,
			0.035f, 0.098824f,
			0.035f, 0.127059f,
			0.04f, 0.155294f,
			0.045f, 0.183529f,
			0.041f, 0.211765f,
			0.025f, 0.24f };

	public BallModel() {
	}

	/**
	 * Returns the pin outline.
	 * 
	 * @return 36 floats: 18 pairs of (radius, height from the pin's centre).
	 *         The same array is returned on every call.
	 */
	public float[] profile() {
		return PROFILE;
	}
}
