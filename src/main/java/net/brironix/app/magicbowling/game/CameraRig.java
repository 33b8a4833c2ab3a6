package net.brironix.app.magicbowling.game;

/**
 * The 3D camera: its position and its downward pitch, read by GameView.beginScene.
 */
public final class CameraRig {
	private static CameraRig instance = null;

	/** x, y (height above the lane) and z */
	public final float[] position = new float[] { 0.0f, 2.0f, 3.5f };
	float pitch = 20.0f;

	public static CameraRig getInstance() {
		if (instance == null) {
			instance = new CameraRig();
		}
		return instance;
	}

	/**
	 * @param pitchDegrees how far the camera looks down
	 * @param z the camera's place along the lane
	 */
	public final void moveTo(float pitchDegrees, float z) {
		pitch = pitchDegrees;
		position[2] = z;
	}
}
