package plugin.camera;

import com.naef.jnlua.LuaState;

/**
 * Wraps a native in-memory bitmap that can be pushed to Lua as a texture.
 * Provides access to the bitmap's width and height,
 * and also to set its pixel data.
 */
@SuppressWarnings("JniMissingFunction")
public class MemoryBitmap {
	/**
	 * Native handle. A value of 0 means no bitmap, and every method checks it before calling into
	 * native code.
	 */
	private long bitmap = 0;
	
	/**
	 * Creates a new MemoryBitmap object.
	 * @param w Desired bitmap width in pixels.
	 * @param h Desired bitmap height in pixels.
	 */
	public MemoryBitmap(int w, int h) {
		bitmap = memorybitmap_new(w, h);
	}
	
	/**
	 * Pushes a texture for this bitmap onto the given Lua stack.
	 * @param L The Lua context as an LuaState instance.
	 * @return Returns the number of values pushed onto the Lua stack.
	 *         <p>
	 *         Returns 0 if there is no native bitmap.
	 */
	public int pushTexture(LuaState L) {
		// The native call returns how many values it pushed.
		return (bitmap != 0) ? memorybitmap_pushTexture(bitmap, L) : 0;
	}
	
	/**
	 * Gets the width in pixels.
	 * @return Returns the bitmap's width in pixels.
	 *         <p>
	 *         Returns 0 if there is no native bitmap.
	 */
	public int getWidth() {
		return (bitmap != 0) ? memorybitmap_getWidth(bitmap) : 0;
	}
	
	/**
	 * Gets the height in pixels.
	 * @return Returns the bitmap's height in pixels.
	 *         <p>
	 *         Returns 0 if there is no native bitmap.
	 */
	public int getHeight() {
		return (bitmap != 0) ? memorybitmap_getHeight(bitmap) : 0;
	}
	
	/**
	 * Changes the width and height, in pixels, of this bitmap.
	 * @param w Desired bitmap width in pixels.
	 * @param h Desired bitmap height in pixels.
	 */
	public void resize(int w, int h) {
		if (bitmap != 0) {
			memorybitmap_resize(bitmap, w, h);
		}
	}
	
	/**
	 * Replaces the pixel data within this bitmap with a new set of data.
	 * @param data Byte array storing the pixel information.
	 */
	public void setData(byte[] data) {
		if (bitmap != 0) {
			memorybitmap_setData(bitmap, data);
		}
	}

	/**
	 * Replaces the pixel data within this bitmap with a new set of YUV data.
	 * The given data arrays must match the pixel and row strides
	 * @param y Byte buffer storing the Y plane pixel data.
	 * @param u Byte buffer storing the U plane pixel data.
	 * @param v Byte buffer storing the V plane pixel data.
	 * @param pixel_stride Distance in bytes between two consecutive pixels of a U/V plane row.
	 * @param row_stride Distance in bytes between two consecutive rows of a U/V plane.
	 */
	public void setDataYuv(byte[] y, byte[] u, byte[] v, int pixel_stride, int row_stride) {
		// pixel_stride and row_stride apply to the U and V planes. Once a plane has been rotated
		// or turned, Camera passes a pixel stride of 1 and a row stride of half the output width.
		if (bitmap != 0) {
			memorybitmap_setDataYuv(bitmap, y, u, v, pixel_stride, row_stride);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Native memory is freed only when the collector finalizes this object. The handle is then
		// zeroed so that a second delete is never made.
		super.finalize();
		
		if (bitmap != 0) {
			memorybitmap_delete(bitmap);
			bitmap = 0;
		}
	}
	
	/**
	 * These static natives take the handle explicitly rather than reading the field.
	 */
	private static native long memorybitmap_new(int w, int h);
	private static native int memorybitmap_pushTexture(long bitmap, LuaState L);
	
	private static native int memorybitmap_getWidth(long bitmap);
	private static native int memorybitmap_getHeight(long bitmap);
	
	private static native void memorybitmap_resize(long bitmap, int w, int h);
	private static native void memorybitmap_setData(long bitmap, byte[] data);
	private static native void memorybitmap_setDataYuv(long bitmap, byte[] y, byte[] u, byte[] v, int pixel_stride, int row_stride);
	
	private static native void memorybitmap_delete(long bitmap);
}
