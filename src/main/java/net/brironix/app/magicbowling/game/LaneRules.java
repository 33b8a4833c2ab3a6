package net.brironix.app.magicbowling.game;

import javax.microedition.khronos.opengles.GL10;

/**
 * The lane of each stage and its rule: mode 0 plain, 1 a force to one side, 2 slow zones, 3
 * fixed bumpers, 4 a moving bumper with the side force. Also draws the lane, its effects and the
 * stage's foreground decoration.
 */
public final class LaneRules {
	/**
	 * Slow zones of mode 2: left, right, far z, near z. A zone d deep costs a ball about d / 10 of
	 * its speed a frame, so a ball down the middle loses some 0.4 in the two: a hard throw still
	 * reaches the pins, a slow one stops short.
	 */
	private static final float[][] SLOW_ZONES = { { -1.0f, 0.2f, -14.5f, -12.5f },
			{ -0.2f, 1.0f, -25.5f, -23.5f } };
	/** Side force per step of strength; the force pushes the ball to the right */
	private static final float FORCE_STEP = 0.006f;
	/** Farthest a ball moves in one frame, plus a bumper's contact radius */
	private static final float BUMPER_REACH = 2.0f;
	/** The moving bumper's sideways travel per frame and how far it goes from the centre */
	private static final float BUMPER_SPEED = 0.03f;
	private static final float BUMPER_RANGE = 0.9f;

	int mode = 0;
	/** Sideways acceleration that applySpin gives the ball in modes 1 and 4 */
	float sideForce = 0.0f;
	private int strength = 0;
	/** Fixed bumpers of mode 3: x, z */
	final float[][] bumpers = { { -0.45f, -14.0f }, { 0.45f, -21.0f }, { -0.4f, -28.0f } };
	/** The moving bumper of mode 4: x, z */
	final float[] movingBumper = { 0.0f, -20.0f };
	private float bumperDirection = 1.0f;
	private final float[] savedBumper = new float[2];

	private final BowlingGame game;
	private final BallScene scene;
	private final TrackMesh track;
	private final Mesh effectMesh;
	private SpriteAnimation animation;

	public LaneRules(BowlingGame game, GameView view) {
		this.game = game;
		scene = new BallScene();
		track = new TrackMesh();
		// A unit square on the lane, scaled to each zone or bumper
		effectMesh = new Mesh(ResourceTable.uv(ResourceTable.laneTexture(0), 4), new float[] { -0.5f, 0.0f,
				0.5f, 0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, -0.5f });
	}

	/**
	 * Sets up the lane of a stage; its mode is the stage.
	 */
	public final void load(GL10 gl, int stage) {
		animation = new SpriteAnimation(stage);
		movingBumper[0] = 0.0f;
		bumperDirection = 1.0f;
		setMode(stage);
	}

	/**
	 * Applies a mode again: the camera goes back to the start and modes 1 and 4 draw a new
	 * strength of side force, 0 to 3.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		CameraRig.getInstance().moveTo(20.0f, 3.5f);
		strength = mode == 1 || mode == 4 ? game.randomInt(0, 4) : 0;
		sideForce = strength * FORCE_STEP;
	}

	/**
	 * @return the side force's strength, 0 to 3
	 */
	public final int progress() {
		return strength;
	}

	public static boolean inSlowZone(float x, float z) {
		for (float[] zone : SLOW_ZONES) {
			if (x >= zone[0] && x <= zone[1] && z >= zone[2] && z <= zone[3]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the index of a bumper that the ball at x, z may reach in its next move, or -1
	 */
	public final int findBumper(float x, float z) {
		for (int i = 0; i < bumpers.length; i++) {
			if (Math.hypot(x - bumpers[i][0], z - bumpers[i][1]) <= BUMPER_REACH) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the moving bumper by 1/n of one frame's travel, turning at each side.
	 */
	public final void step(int n) {
		movingBumper[0] += bumperDirection * BUMPER_SPEED / n;
		if (Math.abs(movingBumper[0]) >= BUMPER_RANGE) {
			movingBumper[0] = Math.signum(movingBumper[0]) * BUMPER_RANGE;
			bumperDirection = -bumperDirection;
		}
	}

	/**
	 * Keeps the moving bumper's place for endSimulation, so playback repeats the simulated path.
	 */
	public final void beginSimulation() {
		savedBumper[0] = movingBumper[0];
		savedBumper[1] = bumperDirection;
	}

	public final void endSimulation() {
		movingBumper[0] = savedBumper[0];
		bumperDirection = savedBumper[1];
	}

	/**
	 * Draws the lane, its backdrop and the pin deck.
	 */
	public final void drawLane(GL10 gl) {
		int texture = ResourceTable.textureIds[ResourceTable.laneTexture(mode)];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glPushMatrix();
		// The track rises behind the pit
		gl.glTranslatef(0.0f, 0.0f, -41.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, track.vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, track.textureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, track.indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT,
				track.indexBuffer);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
		scene.ballTopMesh.draw(gl);
		scene.ballMidMesh.draw(gl);
		scene.leftMesh.draw(gl);
		scene.rightMesh.draw(gl);
		scene.draw(gl, texture);
	}

	/**
	 * Draws the slow zones of mode 2 and the bumpers of modes 3 and 4 on the lane.
	 */
	public final void drawEffects(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceTable.textureIds[ResourceTable.laneTexture(mode)]);
		switch (mode) {
		case 2:
			for (float[] zone : SLOW_ZONES) {
				drawEffect(gl, (zone[0] + zone[1]) / 2.0f, (zone[2] + zone[3]) / 2.0f, zone[1] - zone[0],
						zone[3] - zone[2]);
			}
			break;
		case 3:
			for (float[] bumper : bumpers) {
				drawEffect(gl, bumper[0], bumper[1], 0.46f, 0.46f);
			}
			break;
		case 4:
			drawEffect(gl, movingBumper[0], movingBumper[1], 0.56f, 0.56f);
			break;
		default:
			break;
		}
	}

	private void drawEffect(GL10 gl, float x, float z, float width, float depth) {
		gl.glPushMatrix();
		gl.glTranslatef(x, 0.01f, z);
		gl.glScalef(width, 1.0f, depth);
		effectMesh.draw(gl);
		gl.glPopMatrix();
	}

	/**
	 * Draws the stage's decoration in the bottom right corner, in 2D.
	 */
	public final void drawForeground(GL10 gl) {
		animation.draw(gl, true, GameView.viewWidth / 2.0f - animation.measureWidth(), -GameView.viewHeight / 2.0f,
				1.0f, 5);
	}
}
