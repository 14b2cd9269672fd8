/*
 * Checks MemoryBitmap's YUV-to-RGBA conversion for both chroma layouts, reading the result back
 * through a texture pushed on a LuaState. Also checks resize, that the texture outlives the
 * bitmap, and that CompareSizesByArea orders sizes by area alone.
 */
package plugin.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import com.ansca.corona.CoronaExternalTexture;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MemoryBitmap through memorybitmap-lib and the pushed texture; CompareSizesByArea. */
@RunWith(RobolectricTestRunner.class)
public class MemoryBitmapTest {
	// A 4x2 frame of two 2x2 chroma blocks: red (Y 76, U 85, V 255), then blue (Y 29, U 255, V 107).
	private static final byte[] Y = { 76, 76, 29, 29, 76, 76, 29, 29 };
	/**
	 * Four RGBA bytes per pixel with alpha 255; red comes out as 254, not 255.
	 */
	private static final byte[] RED_BLUE = {
		(byte) 254, 0, 0, (byte) 255, (byte) 254, 0, 0, (byte) 255, 0, 0, (byte) 254, (byte) 255, 0, 0, (byte) 254, (byte) 255,
		(byte) 254, 0, 0, (byte) 255, (byte) 254, 0, 0, (byte) 255, 0, 0, (byte) 254, (byte) 255, 0, 0, (byte) 254, (byte) 255 };

	private static CoronaExternalTexture texture(MemoryBitmap bitmap) {
		LuaState L = new LuaState();
		// pushTexture reports one pushed value and leaves the texture on top of a fresh LuaState.
		assertEquals(1, bitmap.pushTexture(L));
		return L.toJavaObject(-1, CoronaExternalTexture.class);
	}

	@Test
	public void yuvWithInterleavedChromaBecomesRgba() {
		MemoryBitmap bitmap = new MemoryBitmap(4, 2);
		// With pixel stride 2, U is read from bytes 0 and 2 (85, 255), skipping the byte between
		// them as in interleaved planes.
		bitmap.setDataYuv(Y, new byte[] { 85, 0, (byte) 255 }, new byte[] { (byte) 255, 0, 107 }, 2, 4);
		assertArrayEquals(RED_BLUE, texture(bitmap).getPixels());
	}

	@Test
	public void yuvWithPackedChromaBecomesRgba() {
		MemoryBitmap bitmap = new MemoryBitmap(4, 2);
		// Pixel stride 1 reads the same two samples from adjacent bytes, so both layouts must give
		// the same RGBA.
		bitmap.setDataYuv(Y, new byte[] { 85, (byte) 255 }, new byte[] { (byte) 255, 107 }, 1, 2);
		assertArrayEquals(RED_BLUE, texture(bitmap).getPixels());
	}

	@Test
	public void resizeChangesTheSizeAndTheTextureOutlivesTheBitmap() throws Throwable {
		MemoryBitmap bitmap = new MemoryBitmap(4, 2);
		bitmap.resize(2, 1);
		assertEquals(2, bitmap.getWidth());
		assertEquals(1, bitmap.getHeight());
		byte[] rgba = { 1, 2, 3, 4, 5, 6, 7, 8 };
		bitmap.setData(rgba);
		CoronaExternalTexture texture = texture(bitmap);
		// finalize frees the bitmap, yet the texture still reports width 2 and the same pixels
		// until it is released.
		bitmap.finalize();
		assertEquals(0, bitmap.getWidth());
		assertEquals(2, texture.getWidth());
		assertArrayEquals(rgba, texture.getPixels());
		texture.release();
	}

	@Test
	public void sizesCompareByArea() {
		CompareSizesByArea compare = new CompareSizesByArea();
		assertTrue(compare.compare(new Size(640, 480), new Size(1280, 720)) < 0);
		assertTrue(compare.compare(new Size(1280, 720), new Size(640, 480)) > 0);
		// Area alone decides, so 640x480 and 480x640 compare equal.
		assertEquals(0, compare.compare(new Size(640, 480), new Size(480, 640)));
	}
}
