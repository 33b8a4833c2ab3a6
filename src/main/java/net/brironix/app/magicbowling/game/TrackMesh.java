package net.brironix.app.magicbowling.game;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A strip of 100 segments built from 101 cross-sections, each with a left and right vertex.
 */
public final class TrackMesh {

	FloatBuffer vertexBuffer = null;
	FloatBuffer textureBuffer = null;
	ShortBuffer indexBuffer = null;

	public TrackMesh() {
		final int TRACK_SIDEPIECE_COUNT = 100;

		float height = 11.0f / (float) Math.tan(1.0886707305908203);

		// 101 sections x 2 vertices x 3 coordinates = 606, x 2 texcoords = 404, 100 segments x 6
		// indices = 600, and 101 x 2 = 202.
		float[] vertices = new float[606];
		float[] textures = new float[404];
		short[] order = new short[600];
		// (distance, height) of each cross-section, used for the length along the track
		float[] profile = new float[202];

		float totalLength = 0.0f;
		for (int i = 0; i < TRACK_SIDEPIECE_COUNT + 1; i++) {
			// i/101 never reaches 1, so the last section stops short of the full angle.
			float angle = 1.0995574f * (i / 101.0f);
			float z = -27.556541f * angle;
			float y = (float) Math.tan(angle) * height;
			// the track widens towards the back
			float width = 26.0f + -z * (float) Math.tan(Math.toRadians(30.0) / 2.0) * 2.0f;

			// left and right vertex of this cross-section
			vertices[i * 6] = -width / 2.0f;
			vertices[i * 6 + 1] = y;
			vertices[i * 6 + 2] = z;
			vertices[i * 6 + 3] = width / 2.0f;
			vertices[i * 6 + 4] = y;
			vertices[i * 6 + 5] = z;

			profile[i * 2] = -z;
			profile[i * 2 + 1] = y;
			if (i > 0) {
				totalLength += Math.hypot(profile[i * 2] - profile[(i - 1) * 2],
						profile[i * 2 + 1] - profile[(i - 1) * 2 + 1]);
			}

			// two triangles between this cross-section and the next one
			if (i < TRACK_SIDEPIECE_COUNT) {
				// Section i uses vertex 2i on the left and 2i+1 on the right. For example, i=0
				// gives triangles 0,1,2 and 2,1,3.
				order[i * 6] = (short) (i * 2);
				order[i * 6 + 1] = (short) (i * 2 + 1);
				order[i * 6 + 2] = (short) ((i + 1) * 2);
				order[i * 6 + 3] = (short) ((i + 1) * 2);
				order[i * 6 + 4] = (short) (i * 2 + 1);
				order[i * 6 + 5] = (short) ((i + 1) * 2 + 1);
			}
		}

		// the texture v coordinate follows the length along the track
		float len = 0.0f;
		for (int i = 0; i < TRACK_SIDEPIECE_COUNT + 1; i++) {
			if (i > 0) {
				len += (float) Math.hypot(profile[i * 2] - profile[(i - 1) * 2],
						profile[i * 2 + 1] - profile[(i - 1) * 2 + 1]);
			}
			textures[i * 4] = 0.0f;
			textures[i * 4 + 1] = len / totalLength;
			textures[i * 4 + 2] = 1.0f;
			textures[i * 4 + 3] = len / totalLength;
		}

		vertexBuffer = GlUtil.toFloatBuffer(vertices);
		textureBuffer = GlUtil.toFloatBuffer(textures);
		indexBuffer = GlUtil.toShortBuffer(order);
	}

}
