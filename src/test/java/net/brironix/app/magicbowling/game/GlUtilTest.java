/*
 * Checks that GlUtil's texture loaders hand OpenGL the right image size and pixel bytes, using a
 * GL10 from GlStandIn whose lastCall map keeps the arguments of the latest call to each GL method
 * by name. Raw textures are read as an 8-byte header (width then height as big-endian ints)
 * followed by the pixel bytes, either whole or split over several resources. Bitmap textures are
 * checked for their byte order and row order.
 */
package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import net.gamefang.app.magicbowling.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlUtilTest {
	/**
	 * Argument 8 of glTexSubImage2D is the pixel buffer; reading its remaining bytes moves its
	 * position, so call this only once per upload.
	 */
	private static byte[] uploaded(GL10 gl) {
		Object[] args = GlStandIn.of(gl).lastCall.get("glTexSubImage2D");
		ByteBuffer data = (ByteBuffer) args[8];
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return bytes;
	}

	@Test
	public void rawTexturesHandTheHeaderSizeAndThePixelsToGl() throws Exception {
		GlUtil.setContext(RuntimeEnvironment.getApplication());
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tex_23);
		byte[] file = in.readAllBytes();
		in.close();
		// ByteBuffer reads big-endian by default, matching the header layout the loaders expect.
		int width = ByteBuffer.wrap(file).getInt(0);
		int height = ByteBuffer.wrap(file).getInt(4);
		byte[] pixels = Arrays.copyOfRange(file, 8, file.length);
		// Pass 0 loads with loadRawTexture, pass 1 with loadSplitRawTexture given the same file as
		// its only piece; both must give identical GL calls.
		for (int split = 0; split < 2; split++) {
			GL10 gl = GlStandIn.create();
			int id = split == 0 ? GlUtil.loadRawTexture(gl, R.raw.tex_23)
					: GlUtil.loadSplitRawTexture(gl, new int[] { R.raw.tex_23 });
			Object[] image = GlStandIn.of(gl).lastCall.get("glTexImage2D");
			assertEquals(width, image[3]);
			assertEquals(height, image[4]);
			assertEquals(id, GlStandIn.of(gl).lastCall.get("glBindTexture")[1]);
			assertArrayEquals(pixels, uploaded(gl));
		}
	}

	@Test
	public void rawTexturesAreReadWholeFromStreamsThatGiveFewBytesARead() {
		// a 512x512 image, whole as resource 1 and split as resources 2 and 3
		byte[] file = new byte[8 + 512 * 512 * 4];
		new Random(1).nextBytes(file);
		// Overwrites the first 8 random bytes with a 512 by 512 header; the 1048576 bytes after it
		// are the pixels.
		ByteBuffer.wrap(file).putInt(512).putInt(512);
		// Index 0 is never opened; piece 3 holds the last 24584 bytes.
		byte[][] resources = { null, file, Arrays.copyOfRange(file, 0, 1024000),
				Arrays.copyOfRange(file, 1024000, file.length) };
		Context app = RuntimeEnvironment.getApplication();
		Resources trickling = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(resources[id]) {
					@Override
					public synchronized int read(byte[] b, int off, int len) {
						// Returning at most 1000 bytes per read means the loader must loop until
						// the whole image has arrived.
						return super.read(b, off, Math.min(len, 1000));
					}
				};
			}
		};
		GlUtil.setContext(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return trickling;
			}
		});
		for (int split = 0; split < 2; split++) {
			GL10 gl = GlStandIn.create();
			if (split == 0) {
				GlUtil.loadRawTexture(gl, 1);
			} else {
				GlUtil.loadSplitRawTexture(gl, new int[] { 2, 3 });
			}
			assertArrayEquals(Arrays.copyOfRange(file, 8, file.length), uploaded(gl));
		}
	}

	@Test
	public void bitmapTexturesTurnArgbIntoRgbaRowsBottomUp() {
		Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, 0x80FF0000);
		bmp.setPixel(1, 0, 0xFF00FF00);
		bmp.setPixel(0, 1, 0xFF0000FF);
		bmp.setPixel(1, 1, 0x11223344);
		GL10 gl = GlStandIn.create();
		GlUtil.loadBitmapTexture(gl, bmp);
		// Rows go bottom first: pixel (0,1) 0xFF0000FF becomes RGBA 00 00 FF FF, and pixel (0,0)
		// 0x80FF0000 becomes FF 00 00 80.
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF, 0x22, 0x33, 0x44, 0x11,
				(byte) 0xFF, 0, 0, (byte) 0x80, 0, (byte) 0xFF, 0, (byte) 0xFF }, uploaded(gl));
	}
}
