package net.brironix.app.magicbowling.game;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad in 3D, drawn as a triangle strip with the bound texture. The four vertices are
 * near-left, near-right, far-left, far-right, and take the texture's (u1, v1), (u2, v1), (u1, v2)
 * and (u2, v2) corners.
 */
public final class Mesh {
	private final float[] vertices;
	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;

	/**
	 * @param uv normalized rect u1, v1, u2, v2
	 * @param vertices 4 vertices of x, y, z
	 */
	public Mesh(float[] uv, float[] vertices) {
		this(uv[0], uv[1], uv[2], uv[3], vertices);
	}

	public Mesh(float u1, float v1, float u2, float v2, float[] vertices) {
		this.vertices = vertices;
		vertexBuffer = GlUtil.toFloatBuffer(vertices);
		textureBuffer = GlUtil.toFloatBuffer(new float[] { u1, v1, u2, v1, u1, v2, u2, v2 });
	}

	/**
	 * @return the live vertex array; call updateVertices after changing it
	 */
	public final float[] vertices() {
		return vertices;
	}

	public final void updateVertices() {
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}

	public final void draw(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
