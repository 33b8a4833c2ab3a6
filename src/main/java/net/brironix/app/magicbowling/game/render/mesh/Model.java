package net.brironix.app.magicbowling.game.render.mesh;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import net.brironix.app.magicbowling.game.GlUtil;

/**
 * A loaded triangle mesh.
 * 
 * <p>
 * Holds positions, normals, texcoords and triangle indices in direct
 * native-order buffers, ready to be drawn as OpenGL client arrays.
 * 
 * @see ModelLoader
 */
public final class Model {

	/**
	 * Vertex positions, 3 floats per vertex.
	 */
	private final FloatBuffer vertexBuffer;

	/**
	 * Vertex normals, 3 floats per vertex.
	 */
	private final FloatBuffer normalBuffer;

	/**
	 * Vertex texcoords, 2 floats per vertex.
	 */
	private final FloatBuffer texCoordBuffer;

	/**
	 * Triangle indices, 3 per triangle.
	 */
	private final ShortBuffer indexBuffer;

	/**
	 * Number of indices to draw, 3 per triangle.
	 */
	final int indexCount;

	/**
	 * Creates a model from the specified vertex and index data.
	 * 
	 * @param positions
	 *            Vertex positions, 3 floats per vertex
	 * @param normals
	 *            Vertex normals, 3 floats per vertex
	 * @param texCoords
	 *            Vertex texcoords, 2 floats per vertex
	 * @param indices
	 *            Triangle indices, 3 per triangle
	 */
	Model(float[] positions, float[] normals, float[] texCoords, short[] indices) {
		vertexBuffer = GlUtil.toFloatBuffer(positions);
		normalBuffer = GlUtil.toFloatBuffer(normals);
		texCoordBuffer = GlUtil.toFloatBuffer(texCoords);
		indexBuffer = GlUtil.toShortBuffer(indices);
		indexCount = indices.length;
	}

	/**
	 * Enables the vertex, normal and texcoord arrays and points them at this
	 * model's buffers.
	 * 
	 * <p>
	 * The caller is responsible for disabling the three arrays afterwards.
	 * 
	 * @param gl
	 *            OpenGL context
	 */
	public final void bindBuffers(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
	}

	/**
	 * Draws the model's triangles from the arrays set by
	 * {@link #bindBuffers(GL10)}.
	 * 
	 * @param gl
	 *            OpenGL context
	 */
	public final void drawElements(GL10 gl) {
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount,
				GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}

	/**
	 * Binds this model's buffers and draws it.
	 * 
	 * @param gl
	 *            OpenGL context
	 */
	public final void draw(GL10 gl) {
		bindBuffers(gl);
		drawElements(gl);
	}
}
