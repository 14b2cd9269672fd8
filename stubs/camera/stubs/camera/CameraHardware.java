package stubs.camera;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.admin.DevicePolicyManager;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's camera hardware, under Robolectric: a back camera "0" and a front camera
 * "1", whose repeating requests stream YUV_420_888 frames of a fixed scene (top-left quarter red,
 * top-right green, bottom-left blue, bottom-right white) every FRAME_INTERVAL_MS of the Android clock.
 * Opening a camera fails while the device policy disables the camera.
 * The shadows below are registered in robolectric.properties and add what Robolectric's camera2
 * shadows lack.
 */
public final class CameraHardware {
	public static final long FRAME_INTERVAL_MS = 33;
	/** The scene's quarters as {R, G, B}, row by row. */
	public static final int[][] SCENE = { { 255, 0, 0 }, { 0, 255, 0 }, { 0, 0, 255 }, { 255, 255, 255 } };

	private CameraHardware() {
	}

	/** Turns the camera features on and adds the two cameras. */
	public static void install() {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
		shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90,
				640, 480, 1280, 720, 480, 640, 480, 480));
		shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270,
				640, 480, 320, 240));
	}

	/** A camera facing that way, with its sensor turned by sensorOrientation and YUV sizes as width, height pairs. */
	public static CameraCharacteristics characteristics(int facing, int sensorOrientation, int... sizes) {
		StreamConfiguration[] configurations = new StreamConfiguration[sizes.length / 2 + 1];
		for (int i = 0; i < sizes.length; i += 2) {
			configurations[i / 2] = new StreamConfiguration(ImageFormat.YUV_420_888, sizes[i], sizes[i + 1], false);
		}
		// The map insists on one IMPLEMENTATION_DEFINED output.
		configurations[sizes.length / 2] = new StreamConfiguration(0x22, sizes[0], sizes[1], false);
		StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
		StreamConfigurationMap map = new StreamConfigurationMap(configurations, none, none,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
		return characteristics;
	}

	/** A plane as real devices give them: Y with pixel stride 1, U and V interleaved with pixel stride 2. */
	private static Image.Plane plane(ByteBuffer buffer, int pixelStride, int rowStride) {
		return new Image.Plane() {
			@Override
			public int getRowStride() {
				return rowStride;
			}

			@Override
			public int getPixelStride() {
				return pixelStride;
			}

			@Override
			public ByteBuffer getBuffer() {
				return buffer;
			}
		};
	}

	private static byte sample(double value) {
		return (byte) Math.max(0, Math.min(255, Math.round(value)));
	}

	/**
	 * The scene in full-range BT.601, the inverse of the conversion that camera apps apply. As devices do,
	 * each row but a plane's last is padded to a multiple of 256 bytes.
	 */
	static Image.Plane[] scenePlanes(int width, int height) {
		int stride = (width + 255) / 256 * 256;
		byte[] y = new byte[stride * (height - 1) + width];
		byte[] uv = new byte[stride * (height / 2 - 1) + width];
		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				int[] c = SCENE[(row * 2 / height) * 2 + column * 2 / width];
				y[row * stride + column] = sample(0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2]);
				if (row % 2 == 0 && column % 2 == 0) {
					int chroma = (row / 2) * stride + column;
					uv[chroma] = sample(128 - 0.168736 * c[0] - 0.331264 * c[1] + 0.5 * c[2]);
					uv[chroma + 1] = sample(128 + 0.5 * c[0] - 0.418688 * c[1] - 0.081312 * c[2]);
				}
			}
		}
		return new Image.Plane[] {
			plane(ByteBuffer.wrap(y), 1, stride),
			plane(ByteBuffer.wrap(uv, 0, uv.length - 1).slice(), 2, stride),
			plane(ByteBuffer.wrap(uv, 1, uv.length - 1).slice(), 2, stride)
		};
	}

	/** Opening fails with CAMERA_DISABLED while the device policy disables the camera, as on a phone. */
	@Implements(CameraManager.class)
	public static class Manager extends ShadowCameraManager {
		@RealObject private CameraManager manager;

		@Implementation
		protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
				throws CameraAccessException {
			if (RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class).getCameraDisabled(null)) {
				throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
			}
			reflector(Opener.class, manager).openCamera(cameraId, callback, handler);
		}

		@ForType(CameraManager.class)
		interface Opener {
			@Direct
			void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
					throws CameraAccessException;
		}
	}

	/** Creating a session with a null handler uses the calling thread's looper, as the framework does. */
	@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
	public static class Device extends ShadowCameraDeviceImpl {
		boolean closed;

		@Override
		@Implementation
		protected void createCaptureSession(
				List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
				throws CameraAccessException {
			super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
		}

		@Override
		@Implementation
		protected void close() {
			closed = true;
			super.close();
		}
	}

	/** A repeating request draws a frame on each target surface every interval until the session or device closes. */
	@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl {
		@RealObject private CameraCaptureSessionImpl session;
		private boolean closed;

		@Override
		@Implementation
		protected int setRepeatingRequest(
				CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			Device device = Shadow.extract(ReflectionHelpers.getField(session, "mDeviceImpl"));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (closed || device.closed) return;
					for (Surface surface : request.getTargets()) {
						Canvas canvas = surface.lockCanvas(null);
						surface.unlockCanvasAndPost(canvas);
					}
					handler.postDelayed(this, FRAME_INTERVAL_MS);
				}
			}, FRAME_INTERVAL_MS);
			return 1;
		}

		@Override
		@Implementation
		protected void close() {
			closed = true;
			super.close();
		}
	}

	/** Each acquired image shows the scene at the reader's size. */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
		private Image.Plane[] planes;

		@Implementation
		protected Image.Plane[] getPlanes() {
			if (planes == null) {
				planes = scenePlanes(getWidth(), getHeight());
			}
			return planes;
		}
	}
}
