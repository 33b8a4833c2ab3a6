package net.brironix.app.magicbowling.game.render.mesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import android.content.Context;

/**
 * Loads a {@link Model} from a raw text resource.
 * 
 * <p>
 * The format is line based, with fields separated by whitespace:
 * <ul>
 * <li><code>v x y z nx ny nz u v</code> defines one vertex: position, normal
 * and texcoord. Vertices are numbered from 0 in the order they appear.</li>
 * <li><code>f a b c</code> defines one triangle by the 0-based indices of its
 * three vertices.</li>
 * <li>Lines starting with <code>#</code> and blank lines are ignored.</li>
 * </ul>
 */
public final class ModelLoader {

	/**
	 * Loads a model from the specified raw resource, scaling its positions.
	 * 
	 * @param context
	 *            Context used to open the resource
	 * @param rawId
	 *            Resource index of the model text
	 * @param sx
	 *            Scale applied to the x coordinates
	 * @param sy
	 *            Scale applied to the y coordinates
	 * @param sz
	 *            Scale applied to the z coordinates
	 * @return The loaded model
	 * @throws RuntimeException
	 *             if the resource could not be read
	 */
	public static Model load(Context context, int rawId, float sx, float sy,
			float sz) {
		// Each vertex is kept as 8 floats and each triangle as 3 ints until the whole file is read.
		ArrayList<float[]> vertices = new ArrayList<float[]>();
		ArrayList<int[]> faces = new ArrayList<int[]>();
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(rawId);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"US-ASCII"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				String[] t = line.split("\\s+");
				if (t[0].equals("v") && t.length == 9) {
					float[] v = new float[8];
					for (int i = 0; i < 8; i++) {
						v[i] = Float.parseFloat(t[i + 1]);
					}
					vertices.add(v);
				} else if (t[0].equals("f") && t.length == 4) {
					faces.add(new int[] { Integer.parseInt(t[1]),
							Integer.parseInt(t[2]), Integer.parseInt(t[3]) });
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		int count = vertices.size();
		float[] positions = new float[count * 3];
		float[] normals = new float[count * 3];
		float[] texCoords = new float[count * 2];
		for (int i = 0; i < count; i++) {
			float[] v = vertices.get(i);
			positions[i * 3] = v[0] * sx;
			positions[i * 3 + 1] = v[1] * sy;
			positions[i * 3 + 2] = v[2] * sz;
			normals[i * 3] = v[3];
			normals[i * 3 + 1] = v[4];
			normals[i * 3 + 2] = v[5];
			texCoords[i * 2] = v[6];
			texCoords[i * 2 + 1] = v[7];
		}
		short[] indices = new short[faces.size() * 3];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = (short) faces.get(i / 3)[i % 3];
		}
		return new Model(positions, normals, texCoords, indices);
	}
}
