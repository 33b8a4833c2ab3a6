package net.brironix.app.magicbowling.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Utility class with OpenGL convenience bits.
 * 
 * <p>
 * Contains some direct OpenGL manipulation helper methods, and also some methods
 * for converting coordinate systems.
 */
public final class GlUtil {

	/**
	 * Application context used to open raw resources.
	 */
	private static Context context;

	/**
	 * Source of random numbers.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * Buffer used only internally to store some vertices.
	 */
	private static FloatBuffer scratchBuffer;

	/**
	 * Empty FloatBuffer that is intended to always remain empty.
	 */
	public static FloatBuffer emptyFloats;

	/**
	 * Static initialization to configure the internal scratch buffer.
	 */
	static {
		// Room for 12 floats of 4 bytes each. This buffer is big-endian, unlike the native-order
		// buffers built below.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(12 * 4);
		// big-endian byte order
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		// from the byte buffer we can create a float buffer
		scratchBuffer = byteBuffer.asFloatBuffer();
		scratchBuffer.position(0);
		// Zero capacity, so any put into emptyFloats overflows.
		ByteBuffer bb = ByteBuffer.allocateDirect(0);
		bb.order(ByteOrder.nativeOrder());
		emptyFloats = bb.asFloatBuffer();
	}

	/**
	 * nextInt(20) gives 0 to 19, so percent is 80 to 99 and the result is 0.80 to 0.99, never 1.0.
	 */
	public static float randomScale() {
		int percent = random.nextInt(20) + 80;
		return percent / 100.0f;
	}

	/**
	 * Returns a random number from 0 (inclusive) to maxValue (exclusive).
	 * @param maxValue The upper bound, exclusive
	 * @return The random number
	 */
	public static int nextRandom(int maxValue) {
		// maxValue must be positive, or Random.nextInt throws IllegalArgumentException.
		return random.nextInt(maxValue);
	}

	/**
	 * Tests the value of the bit at the specified position.
	 * 
	 * <p>
	 * This method assumes value is an integer, thus bit will be in the range 31
	 * downto 0.
	 * 
	 * @param value
	 *            The value to check
	 * @param bit
	 *            Position of the bit to check
	 * @return The value of the bit, either 0 or 1.
	 */
	public static int getBit(int value, int bit) {
		// Java shifts by bit mod 32, and bit 31 reads the sign bit.
		return (value >> bit) & 1;
	}

	/**
	 * Creates an OpenGL texture from raw R8G8B8A8 data from the specified
	 * resource file.
	 * 
	 * @param gl
	 *            OpenGL context
	 * @param resInt
	 *            Resource index of the pixel data
	 * @return ID of the loaded texture
	 * @throws RuntimeException
	 *             if the resource could not be read
	 */
	public static int loadRawTexture(GL10 gl, int resInt) {
		// The resource is an 8-byte header of two big-endian ints (width, height) followed by
		// width*height*4 RGBA bytes. Only an IOException is rethrown, as a RuntimeException.
		DataInputStream is = null;
		int id;
		try {
			is = new DataInputStream(context.getResources().openRawResource(resInt));
			byte[] head = new byte[8];
			is.readFully(head, 0, 8);
			int width = readBigEndianInt(head, 0);
			int height = readBigEndianInt(head, 4);
			byte[] pixels = new byte[width * height * 4];
			is.readFully(pixels);
			int ids[] = new int[1];
			gl.glGenTextures(1, ids, 0);
			id = ids[0];
			ByteBuffer bb = ByteBuffer.allocateDirect(pixels.length);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(pixels);
			bb.position(0);
			uploadTexture(id, width, height, bb, gl);
			return id;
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
	}

	/**
	 * Rows are copied bottom-up, so the bitmap's last row becomes texture row 0, matching the Y
	 * flip in normalizeRect.
	 */
	public static int loadBitmapTexture(GL10 gl, Bitmap bmp) {
		final int ids[] = new int[1];
		gl.glGenTextures(1, ids, 0);
		int tex = ids[0];

		int width = bmp.getWidth();
		int height = bmp.getHeight();

		ByteBuffer bb = ByteBuffer
				.allocateDirect(bmp.getHeight() * bmp.getWidth() * 4);
		bb.order(ByteOrder.BIG_ENDIAN);
		IntBuffer ib = bb.asIntBuffer();

		int pixel = 0;
		// Convert ARGB into RGBA
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				pixel = bmp.getPixel(x, bmp.getHeight() - y - 1);

				// Repacks ARGB as R<<24 | G<<16 | B<<8 | A, so the big-endian buffer holds the
				// bytes R, G, B, A. For example, 0x80FF0000 becomes 0xFF000080.
				int pix = ((pixel & 0xFF) << 8)
						| (((pixel >> 16) & 0xFF) << 24)
						| (((pixel >> 8) & 0xFF) << 16)
						| ((pixel >> 24) & 0xFF);
				ib.put(pix);
			}
		}
		ib.position(0);
		bb.position(0);

		uploadTexture(tex, width, height, bb, gl);
		return tex;
	}

	/**
	 * One image is split across up to 10 raw resources, and more than 10 throws before anything is
	 * opened. The first resource holds the 8-byte header plus 1023992 pixel bytes (1024000 in
	 * all); each later one holds the next 1024000 bytes.
	 */
	public static int loadSplitRawTexture(GL10 gl, int[] res) {
		if (res.length > 10) {
			throw new RuntimeException("Resource too large!");
		}
		DataInputStream is = null;
		int id;
		try {
			is = new DataInputStream(context.getResources().openRawResource(res[0]));
			byte[] head = new byte[8];
			is.readFully(head, 0, 8);
			int width = readBigEndianInt(head, 0);
			int height = readBigEndianInt(head, 4);
			byte[] pixels = new byte[width * height * 4];
			is.readFully(pixels, 0, Math.min(1023992, width * height * 4));
			// When a second resource exists, its pixels start at offset 1023992, right after the
			// first chunk.
			if (res.length >= 2) {
				int offset = 1023992;
				for (int i = 1; i < res.length; i++) {
					// The previous stream is closed before the next is opened; the finally block
					// closes the last one.
					is.close();
					is = new DataInputStream(context.getResources().openRawResource(res[i]));
					is.readFully(pixels, offset, Math.min(1024000, width * height * 4 - offset));
					offset += 1024000;
				}
			}
			int ids[] = new int[1];
			gl.glGenTextures(1, ids, 0);
			id = ids[0];
			ByteBuffer bb = ByteBuffer.allocateDirect(pixels.length);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(pixels);
			bb.position(0);
			uploadTexture(id, width, height, bb, gl);
			return id;
		} catch (Exception e) {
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
	}

	/**
	 * Reads a big-endian int from an array of bytes.
	 * 
	 * @param bytes
	 *            Bytes to read from
	 * @param offset
	 *            Position to read at
	 * @return Int consisting of the big-endian byte at this position, the next
	 *         byte, and so on until 4 bytes have been read.
	 */
	private static int readBigEndianInt(byte[] bytes, int offset) {
		// Each byte is masked to drop sign extension, so the bytes 00 00 01 00 read as 256.
		return ((bytes[offset + 0] << 24) & 0xFF000000)
				| ((bytes[offset + 1] << 16) & 0x00FF0000)
				| ((bytes[offset + 2] << 8) & 0x0000FF00)
				| ((bytes[offset + 3]) & 0x000000FF);
	}

	/**
	 * Creates a 4x4 bitmap filled with the specified color.
	 * 
	 * @param a
	 *            Alpha component
	 * @param r
	 *            Red component
	 * @param g
	 *            Green component
	 * @param b
	 *            Blue component
	 * @return New bitmap filled with the specified color
	 */
	public static Bitmap createArgbBitmap(final int a, final int r,
			final int g, final int b) {
		// A 4x4 bitmap of one solid color.
		final Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		final Canvas surface = new Canvas(bmp);
		surface.drawARGB(a, r, g, b);
		return bmp;
	}

	/**
	 * Creates a native OpenGL float buffer from the specified array of floats.
	 * 
	 * @param a
	 *            Array to convert
	 * @return OpenGL-compatible representation of the float array
	 */
	public static FloatBuffer toFloatBuffer(float[] a) {
		// Native byte order is what GL reads from client arrays; position is reset to 0 so reading
		// starts at the first element.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(a.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer result = byteBuffer.asFloatBuffer();
		result.put(a);
		result.position(0);
		return result;
	}

	/**
	 * Creates a native OpenGL int buffer from the specified array of ints.
	 * 
	 * @param a
	 *            Array to convert
	 * @return OpenGL-compatible representation of the int array
	 */
	public static IntBuffer toIntBuffer(int[] a) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(a.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		IntBuffer result = byteBuffer.asIntBuffer();
		result.put(a);
		result.position(0);
		return result;
	}

	/**
	 * Creates a native OpenGL short buffer from the specified array of shorts.
	 * 
	 * @param a
	 *            Array to convert
	 * @return OpenGL-compatible representation of the short array
	 */
	public static ShortBuffer toShortBuffer(short[] a) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(a.length * 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		ShortBuffer result = byteBuffer.asShortBuffer();
		result.put(a);
		result.position(0);
		return result;
	}

	/**
	 * Uploads the texture data specified in R8G8B8A8 format.
	 * 
	 * @param id
	 *            Texture ID to upload to.
	 * @param width
	 *            Image width to subload
	 * @param height
	 *            Image height to load
	 * @param data
	 *            Raw RGBA pixel data to load
	 * @param gl
	 *            OpenGL state
	 */
	private static void uploadTexture(final int id, final int width,
			final int height, ByteBuffer data, GL10 gl) {
		// Storage is allocated with null data and then filled by glTexSubImage2D. The texture is
		// left bound. With a GL_LINEAR min filter, no mipmaps are needed.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, width, height,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
	}

	/**
	 * Sets the current application context.
	 * 
	 * @param context
	 *            Application context for the game.
	 */
	public static void setContext(Context context) {
		// Must be set before loadRawTexture or loadSplitRawTexture is called, since both open
		// resources through it.
		GlUtil.context = context;
	}

	/**
	 * Converts a rectangle into normalized texcoords.
	 * 
	 * <p>
	 * Takes an array of 4 ints defining a texture clip rectangle, and converts
	 * it into an array of 4 normalized floats suitable for vertex array or
	 * vertex buffer objects.
	 * 
	 * @param rect
	 *            2D rectangle in Cartesian coordinates, with the X axis pointed
	 *            to the right and the Y axis pointed down. 0, 0 is at the upper
	 *            left of the texture. Given as an int array containing 4
	 *            elements: x1, y1, x2, y2.
	 * @param width
	 *            Width of the texture
	 * @param height
	 *            Height of the texture
	 * @return The same rectangle after transforming the coordinates into the
	 *         OpenGL texcoord system, with the Y axis flipped.
	 */
	public static float[] normalizeRect(final int[] rect, final int width,
			final int height) {
		// Y is flipped with a -1. For example, {5, 505, 80, 11} in a 512x512 texture gives x1 =
		// 5/512, y1 = 6/512, x2 = 80/512 and y2 = 500/512.
		return new float[] { (float) rect[0] / (float) width, // x1
				(float) (height - rect[1] - 1) / (float) height, // y1
				(float) rect[2] / (float) width, // x2
				(float) (height - rect[3] - 1) / (float) height // y2
		};
	}

	/**
	 * Converts an array of rectangles into normalized texcoords.
	 * 
	 * @see #normalizeRect(int[], int, int)
	 * 
	 * @param rect
	 *            Array of rectangles to convert
	 * @param width
	 *            Width of the texture
	 * @param height
	 *            Height of the texture
	 * @return The normalized texture rectangles for the specified pixel
	 *         coordinates
	 */
	public static float[][] normalizeRects(final int[][] rect,
			final int width, final int height) {
		// Uses the same math as normalizeRect for each row of rect.
		float[][] result = new float[rect.length][4];
		for (int i = 0; i < result.length; i++) {
			result[i][0] = (float) rect[i][0] / (float) width;
			result[i][1] = (float) (height - rect[i][1] - 1) / (float) height;
			result[i][2] = (float) rect[i][2] / (float) width;
			result[i][3] = (float) (height - rect[i][3] - 1) / (float) height;
		}
		return result;
	}

	/**
	 * Returns the value with the specified bit set.
	 * 
	 * <p>
	 * This method assumes value is an integer, thus bit will be in the range 31
	 * downto 0.
	 * 
	 * @param value
	 *            Value to set the bit of
	 * @param bit
	 *            Bit to set in the value
	 * @return The value with the specified bit set.
	 */
	public static int setBit(int value, int bit) {
		// 0 || 1 -> 1
		return value | (1 << bit);
	}
}
