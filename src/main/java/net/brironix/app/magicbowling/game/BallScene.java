package net.brironix.app.magicbowling.game;

import javax.microedition.khronos.opengles.GL10;

import net.gamefang.app.magicbowling.lite.R;
import net.brironix.app.magicbowling.graphics.RotatingSprite;
import net.brironix.app.magicbowling.game.render.mesh.Model;
import net.brironix.app.magicbowling.game.render.mesh.ModelLoader;

/**
 * Scene where the ball is bowled.
 * 
 * <p>
 * Draws the scene's model lit by three lights.
 */
public final class BallScene {

	private Mesh overlayMesh = null;
	private float meshHeight = 0.0f;

	// Up-close ball texture region
	TextureRegion textureRegion = new TextureRegion(0.15625f, 0.013671875f,
			0.8339844f, 0.9785156f, 0.11576846f);

	// Meshes of the lane backdrop
	Mesh ballTopMesh = new Mesh(0.0f, 0.5f, 1.0f, 1.0f,
			new float[] { -16.926605f, 0.5f, -59.0f, 16.926605f, 0.5f, -59.0f,
					-30.0f, 3.5f, -109.0f, 30.0f, 3.5f, -109.0f });
	/**
	 * The far edge of ballMidMesh equals the near edge of ballTopMesh (±16.926605, 0.5, -59), and
	 * its near edge meets the side meshes at (±12.612385, 0, -42.5). Change these together or the
	 * backdrop opens gaps.
	 */
	Mesh ballMidMesh = new Mesh(0.0f, 0.34862387f, 1.0f, 0.5f,
			new float[] { -12.612385f, 0.0f, -42.5f, 12.612385f, 0.0f, -42.5f,
					-16.926605f, 0.5f, -59.0f, 16.926605f, 0.5f, -59.0f });
	Mesh leftMesh;
	Mesh rightMesh;

	// Arc sprites for the left and right edges
	RotatingSprite leftArc;
	RotatingSprite rightArc;

	private Model model;

	/**
	 * Creates a ball scene manager.
	 */
	public BallScene() {
		// The same value as the second argument of ballMidMesh, so the side meshes share that
		// seam.
		meshHeight = 0.34862387f;
		leftMesh = new Mesh(0.0f, 0.0f, 0.5f, meshHeight,
				new float[] { -9.0f, 0.0f, 0.0f, -0.99f, 0.0f, 0.0f,
						-12.612385f, 0.0f, -42.5f, -0.99f, 0.0f, -42.5f });
		rightMesh = new Mesh(0.5f, 0.0f, 1.0f, meshHeight,
				new float[] { 1.0f, 0.0f, 0.0f, 9.0f, 0.0f, 0.0f,
						1.0f, 0.0f, -42.5f, 12.612385f, 0.0f, -42.5f });
		
		// Both arcs span 0 to π; their rects are pixel coordinates in a 512x512 texture.
		leftArc = new RotatingSprite(0.0f, (float)Math.PI, 38, 10,
				GlUtil.normalizeRect(new int[] { 5, 505, 80, 11 }, 512, 512));
		rightArc = new RotatingSprite(0.0f, (float)Math.PI, 38, 10,
				GlUtil.normalizeRect(new int[] { 428, 504, 504, 11 }, 512, 512));
		
		// Needs GameView's instance to exist already, since the model is loaded from its context
		// at construction.
		model = ModelLoader.load(GameView.getInstance().getContext(),
				R.raw.t1_ced,
				1.0f,
				1.0f,
				1.0f);
	}

	/**
	 * Draws the scene's model.
	 * 
	 * @param gl
	 *            OpenGL state
	 * @param id
	 *            Texture ID
	 */
	public final void draw(GL10 gl, int id) {
		// Make an identity matrix to work with.
		gl.glLoadIdentity();
		// The push follows loadIdentity, so the pop restores the identity matrix for whatever
		// draws next.
		gl.glPushMatrix();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		gl.glTranslatef(0.0f, -0.1f, -38.25f);
		
		// Set lighting
		BowlingGame.sInstance.setLight(gl, 0.8f, 1.0f, 0.1f, 1.0f, 2.0f,
				0, GL10.GL_LIGHT0);
		BowlingGame.sInstance.setLight(gl, 0.8f, 1.0f, 0.0f, 2.0f, 3.0f,
				0, GL10.GL_LIGHT1);
		BowlingGame.sInstance.setLight(gl, 0.8f, 1.0f, 1.0f, 3.0f, 4.0f,
				0, GL10.GL_LIGHT2);
		
		model.draw(gl);
		
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
		
		// Lights are disabled after drawing so that later drawing is not lit by this scene's
		// lights.
		BowlingGame.sInstance.disableLights(gl);
	}
}
