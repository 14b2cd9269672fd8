package com.ansca.corona;

/**
 * Stand-in for a texture that the engine's CoronaExternalPushTexture makes (stand-in libcorona.so).
 * A renderer reads its size and pixels through the native callbacks each time it asks, and
 * releasing it, or collecting it, finalizes it through them once.
 */
public class CoronaExternalTexture {
	private final long callbacks;
	private final long context;
	private boolean released;

	CoronaExternalTexture(long callbacks, long context) {
		this.callbacks = callbacks;
		this.context = context;
	}

	public int getWidth() {
		return width(callbacks, context);
	}

	public int getHeight() {
		return height(callbacks, context);
	}

	/** The bitmap's bytes, row by row, in the format the callbacks report (RGBA for the camera). */
	public byte[] getPixels() {
		return pixels(callbacks, context);
	}

	public synchronized void release() {
		if (!released) {
			released = true;
			finalizeTexture(callbacks, context);
		}
	}

	@Override
	protected void finalize() {
		release();
	}

	private static native int width(long callbacks, long context);
	private static native int height(long callbacks, long context);
	private static native byte[] pixels(long callbacks, long context);
	private static native void finalizeTexture(long callbacks, long context);
}
