package net.brironix.app.magicbowling.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import net.gamefang.app.magicbowling.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlUtilTest {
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
		int width = ByteBuffer.wrap(file).getInt(0);
		int height = ByteBuffer.wrap(file).getInt(4);
		byte[] pixels = java.util.Arrays.copyOfRange(file, 8, file.length);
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
	public void bitmapTexturesTurnArgbIntoRgbaRowsBottomUp() {
		Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, 0x80FF0000);
		bmp.setPixel(1, 0, 0xFF00FF00);
		bmp.setPixel(0, 1, 0xFF0000FF);
		bmp.setPixel(1, 1, 0x11223344);
		GL10 gl = GlStandIn.create();
		GlUtil.loadBitmapTexture(gl, bmp);
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF, 0x22, 0x33, 0x44, 0x11,
				(byte) 0xFF, 0, 0, (byte) 0x80, 0, (byte) 0xFF, 0, (byte) 0xFF }, uploaded(gl));
	}
}
