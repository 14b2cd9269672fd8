package plugin.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class creates the camera object and handles
 * the bitmap from it during frame updates.
 */
public class Camera implements CoronaActivity.OnRequestPermissionsResultHandler {
	/**
	 * Created on the first frame and resized on later ones. stop() sets it back to null, so
	 * callers must check for null before use.
	 */
	public MemoryBitmap bitmap;
	private static final String TAG = "plugin.camera";

	/**
	 * One permit guards open and close. openCamera takes it and the CameraDevice.StateCallback
	 * methods give it back, so closeCamera waits until a pending open has reported its outcome.
	 */
	private final Semaphore camera_open_close_lock = new Semaphore(1);
	private String camera_id;
	private HandlerThread background_thread;
    private Handler background_handler;
    private CaptureRequest.Builder preview_request_builder;
    private CaptureRequest preview_request;
	private CameraCaptureSession capture_session;
    private CameraDevice camera_device;
	private boolean should_rotate_image = false;
	private boolean should_turn_image = false;
	private boolean should_stop = false;

	private ImageReader image_reader;

	private final ImageReader.OnImageAvailableListener on_image_available_listener =
        new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
        	// Runs on the background handler thread. Frames that arrive after stop() are dropped
        	// here, before any image is acquired.
        	if (should_stop) return;
			Image image = null;
			try {
				// acquireLatestImage discards older queued frames and returns null when none is
				// ready.
				image = reader.acquireLatestImage();
			}
			catch (Exception e) {
				if (e.getMessage() != null) {
					Log.w(TAG, e.getMessage());
				} else {
					Log.w(TAG, e.toString());
				}
			}

			if (image == null) return;

			// YUV_420_888 has three planes: Y, U and V. The U and V planes share one pixel stride
			// and row stride, so the U plane's values serve for both.
			Image.Plane c_plane = image.getPlanes()[1];
			ByteBuffer y_buff = image.getPlanes()[0].getBuffer();
			ByteBuffer u_buff = c_plane.getBuffer();
			ByteBuffer v_buff = image.getPlanes()[2].getBuffer();

			// The planes are copied into arrays so the rotation helpers can index them and the
			// bitmap receives plain byte arrays.
			byte[] y = new byte[y_buff.remaining()];
			byte[] u = new byte[u_buff.remaining()];
			byte[] v = new byte[v_buff.remaining()];

			y_buff.get(y);
			u_buff.get(u);
			v_buff.get(v);

			int pixel_stride = c_plane.getPixelStride();
			int row_stride = c_plane.getRowStride();
			int y_row_stride = image.getPlanes()[0].getRowStride();
			int width = image.getWidth();
			int height = image.getHeight();
			int out_width = width;
			int out_height = height;
			int out_pixel_stride = pixel_stride;
			int out_row_stride = row_stride;
			int out_y_row_stride = y_row_stride;

			// Rotating swaps width and height. A 640x480 frame becomes 480x640, and each chroma
			// plane becomes 240 bytes wide, so the chroma row stride becomes 240 and the pixel
			// stride becomes 1.
			if (should_rotate_image) {
				// The rotated planes are tightly packed, so the strides change with them.
				y = rotateByteBuffer(y, 1, y_row_stride, width, height);
				u = rotateByteBuffer(u, pixel_stride, row_stride, width/2, height/2);
				v = rotateByteBuffer(v, pixel_stride, row_stride, width/2, height/2);
				out_width = height;
				out_height = width;
				out_pixel_stride = 1;
				out_row_stride = height/2;
				out_y_row_stride = height;
			}
			// This runs after any rotation, so it reads with the out_ sizes and strides. These
			// describe either the rotated, packed planes or the original ones.
			if (should_turn_image) {
				y = turnByteBuffer(y, 1, out_y_row_stride, out_width, out_height);
				u = turnByteBuffer(u, out_pixel_stride, out_row_stride, out_width/2, out_height/2);
				v = turnByteBuffer(v, out_pixel_stride, out_row_stride, out_width/2, out_height/2);
				out_pixel_stride = 1;
				// For example, a 480x640 output gives packed chroma rows of 240 bytes.
				out_row_stride = out_width/2;
			}

			// The bitmap outlives single frames. Only the first frame after start() allocates it.
			if (bitmap == null) {
				bitmap = new MemoryBitmap(out_width, out_height);
			}
			else {
				bitmap.resize(out_width, out_height);
			}
			// The strides describe the U and V planes only.
			bitmap.setDataYuv(y, u, v, out_pixel_stride, out_row_stride);

			// This returns the buffer to the reader, which holds at most two images. Once two are
			// held, further acquires fail and frames stop arriving.
			image.close();
        }
    };

    /**
     * Rotates a byte buffer by 90 degrees.
     * @param buffer A buffer holding one Y, U or V plane.
     * @param pixel_stride Pixel stride of the source plane.
     * @param row_stride Row stride of the source plane.
     * @param plane_width Width of the plane.
     * @param plane_height Height of the plane.
     * @return Returns a new, tightly packed buffer of plane_width * plane_height bytes.
     */
	private byte[] rotateByteBuffer(byte[] buffer, int pixel_stride, int row_stride, int plane_width, int plane_height) {
		// Source sample (i, j) is read at i * pixel_stride + j * row_stride. It is written to row
		// plane_width - i - 1, column j, of an output that is plane_height wide, which gives a
		// counterclockwise quarter turn. For a 4x2 plane, source (3, 0) lands at index 0 and
		// source (0, 0) at index 6.
		byte[] dstBuffer = new byte[plane_width * plane_height];
		for (int i=0; i<plane_width; i++) {
			for (int j=0; j<plane_height; j++) {
				int src_offset = i * pixel_stride + j * row_stride;
				int dstId = (plane_width - i - 1) * plane_height + j;
				dstBuffer[dstId] = buffer[src_offset];
			}
		}
		return dstBuffer;
	}

    /**
     * Turns a byte buffer upside down (180 degree rotation).
     * @param buffer A buffer holding one Y, U or V plane.
     * @param pixel_stride Pixel stride of the source plane.
     * @param row_stride Row stride of the source plane.
     * @param plane_width Width of the plane.
     * @param plane_height Height of the plane.
     * @return Returns a new, tightly packed buffer of plane_width * plane_height bytes.
     */
	private byte[] turnByteBuffer(byte[] buffer, int pixel_stride, int row_stride, int plane_width, int plane_height) {
		// Source (i, j) goes to column plane_width - i - 1, row plane_height - j - 1, of an output
		// with row stride plane_width. For a 4x2 plane, source (0, 0) lands at index 7, the last
		// byte.
		byte[] dstBuffer = new byte[plane_width * plane_height];
		for (int i=0; i<plane_width; i++) {
			for (int j=0; j<plane_height; j++) {
				int src_offset = i * pixel_stride + j * row_stride;
				int dstId = (plane_width - i - 1) + (plane_height - j -1) * plane_width;
				dstBuffer[dstId] = buffer[src_offset];
			}
		}
		return dstBuffer;
	}
    
    /**
     * These are kept from start() because opening the camera may have to wait for the permission
     * result.
     */
    private int start_width;
    private int start_height;
    private boolean start_use_front_camera;
    private String start_orientation;

    /**
     * Called on "camera.start()".
     * @param width Desired video width in pixels.
     * @param height Desired video height in pixels.
     * @param use_front_camera True if using the front-facing camera. False if using the back.
     * @param orientation Desired orientation as single word: "landscapeLeft", "landscapeRight", "portraitUpsideDown" or "portrait".
     */
    public void start(int width, int height, boolean use_front_camera, String orientation) {
    	startBackgroundThread();

    	start_width = width;
    	start_height = height;
    	start_use_front_camera = use_front_camera;
    	start_orientation = orientation;

        // Cleared before the permission request so that openCamera does not return early after an
        // earlier stop().
        should_stop = false;

        requestCameraPermission();
    }
    
    /**
     * Called on "camera.stop()".
     * Closes the external camera.
     */
    public void stop() {
    	// Set first so that the frame listener and any late openCamera call return early.
    	should_stop = true;
    	// The camera is closed before its handler thread is stopped, because the camera callbacks
    	// and the frame listener run on that thread.
    	closeCamera();
    	stopBackgroundThread();
    	// The native bitmap memory is freed when MemoryBitmap is finalized, not here.
    	bitmap = null;
    }

	/**
	 * Requests the camera permission from the Android user if needed when creating/opening the camera.
	 * Will do nothing if device has no camera, and opens the camera if permission was already granted.
	 */
    private void requestCameraPermission() {
		// Return if the device does not have any cameras.
		PackageManager packageManager = CoronaEnvironment.getCoronaActivity().getPackageManager();
		// Devices that report only the older back-camera feature still count as having a camera.
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				return;
			}
		}

		// Check if we have permission to use the camera.
		PermissionsServices permissions = new PermissionsServices(CoronaEnvironment.getApplicationContext());
		// Any state other than MISSING or DENIED, including GRANTED, opens the camera directly.
		switch (permissions.getPermissionStateFor(Manifest.permission.CAMERA)) {
			case MISSING:
				permissions.showPermissionMissingFromManifestAlert(
						Manifest.permission.CAMERA,
						"Add camera permission to the AndroidManifest.xml!");
				break;
			case DENIED:
				// If the user chose never to be asked again, no request is made and the camera
				// stays closed.
				if (!permissions.shouldNeverAskAgain(Manifest.permission.CAMERA)) {
					permissions.requestPermissions(
							new PermissionsSettings(Manifest.permission.CAMERA),
							this);
				}
				break;
			default:
				openCamera();
				break;
		}
	}
	
    @Override
	public void onHandleRequestPermissionsResult(
			CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults)
	{
		// Unregistering returns the settings that made the request. Marking them as serviced
		// completes that request.
		PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
		if (settings != null) {
			settings.markAsServiced();
		}

		PermissionsServices services = new PermissionsServices(activity);
		// The state is read again rather than taken from grantResults. Anything but GRANTED leaves
		// the camera closed.
		if (services.getPermissionStateFor(Manifest.permission.CAMERA) == PermissionState.GRANTED) {
			openCamera();
		}
	}
	
    /**
     * Returns the YUV_420_888 output sizes of the first camera facing the requested way. Returns
     * null when no camera matches or the camera service fails.
     */
    public Size[] getSupportedSizes(boolean use_front_camera) {
		CameraManager manager = (CameraManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CAMERA_SERVICE);

		try {
			for (String camera_id : manager.getCameraIdList()) {

				CameraCharacteristics characteristics = manager.getCameraCharacteristics(camera_id);

				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (facing == null || map == null || (facing == CameraCharacteristics.LENS_FACING_FRONT) != use_front_camera) continue;

				return map.getOutputSizes(ImageFormat.YUV_420_888);
				
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			return null;
		}

		return null;

    }

    /**
     * Picks the first camera facing the requested way, creates its image reader at the size given
     * to start(), and works out the rotation flags.
     */
    private void setUpCameraOutputs() {
    	CameraManager manager = (CameraManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String camera_id : manager.getCameraIdList()) {

            	// Obtain the next camera.
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(camera_id);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                if (facing == null || map == null || (facing == CameraCharacteristics.LENS_FACING_FRONT) != start_use_front_camera) continue;
                
                // Setup an image reader.
                image_reader = ImageReader.newInstance(
                	start_width,
                	start_height,  
                	ImageFormat.YUV_420_888, 
                	2
                );
                // Frames are delivered on the background thread started in start(). A limit of two
                // images is the minimum at which acquireLatestImage can skip stale frames.
                image_reader.setOnImageAvailableListener(on_image_available_listener, background_handler);


        		int plugin_orientation = 0;
        		// Orientation names map to degrees. Any other string, as well as "portrait", means
        		// 0.
        		switch (start_orientation) {
            	case "landscapeLeft":
            		plugin_orientation = 90;
            		break;
            	case "portraitUpsideDown":
            		plugin_orientation = 180;
            		break;
            	case "landscapeRight":
            		plugin_orientation = 270;
            		break;
            	default: // "portrait"
            		plugin_orientation = 0;
            		break;
            	}

				// The flags are reset for each matching camera, so values from an earlier camera
				// never carry over.
				should_rotate_image = false;
				should_turn_image = false;

        		// Determine orientation.
	            int sensor_orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        		Log.d("Orientation", "sys: " + start_orientation + " = " + plugin_orientation + ", sensor = " + sensor_orientation);

        		// Portrait with a 90-degree sensor gets both a rotate and a turn, while portrait
        		// with a 270-degree sensor gets only the rotate. Case 90 falls through into case
        		// 270, so landscapeLeft is turned with a 90 or 270 sensor and rotated with a 0 or
        		// 180 sensor.
        		switch (plugin_orientation) {
				case 0:
				case 180:
					if (sensor_orientation == 90) should_turn_image = true;
					if (sensor_orientation == 90 || sensor_orientation == 270) should_rotate_image = true;
					break;
				case 90:
					if (sensor_orientation == 90 || sensor_orientation == 270) should_turn_image = true;
				case 270:
					if (sensor_orientation == 0 || sensor_orientation == 180) should_rotate_image = true;
					break;
				default:
					Log.e(TAG, "Display rotation is invalid: " + plugin_orientation);
					break;
        		}

                // Store the camera id on success.
                this.camera_id = camera_id;
                break;

            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Opens the camera with the camera id set up at startup/initialization.
     * Assumes the required permission has already been granted.
     */
    private void openCamera() {
    	// This also covers a permission result that arrives after stop().
    	if (should_stop) return;
    	
        // Fills camera_id and image_reader before the device is opened. Without a camera id there
        // is nothing to open.
        setUpCameraOutputs();
        if (camera_id == null) return;

        CameraManager manager = (CameraManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            // The permit is released by mStateCallback once the open succeeds or fails, or here when
            // the open cannot start.
            if (!camera_open_close_lock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            manager.openCamera(camera_id, mStateCallback, background_handler);
        } catch (CameraAccessException e) {
            camera_open_close_lock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Closes the external/device camera.
     */
	private void closeCamera() {
        try {
            // Waits for any open in progress to report back before tearing anything down.
            camera_open_close_lock.acquire();

            // Closed in dependency order: first the session, then the device, then the reader
            // whose surface they used.
            if (null != capture_session) {
                capture_session.close();
                capture_session = null;
            }

            if (null != camera_device) {
                camera_device.close();
                camera_device = null;
            }
            
            if (null != image_reader) {
                image_reader.close();
                image_reader = null;
            }

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            camera_open_close_lock.release();
        }
    }

    /**
     * Every callback returns the permit taken in openCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here.
            // Stored before the preview starts, because createCameraPreviewSession reads
            // camera_device. The permit is kept until then, so a closeCamera waiting for it finds
            // the device.
            camera_device = cameraDevice;
            createCameraPreviewSession();
            camera_open_close_lock.release();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            camera_open_close_lock.release();
            cameraDevice.close();
            camera_device = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            camera_open_close_lock.release();
            cameraDevice.close();
            camera_device = null;
        }

    };

	private void createCameraPreviewSession() {
        try {
            // The image reader's surface is the only output, so every preview frame goes to
            // on_image_available_listener.
            preview_request_builder = camera_device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            preview_request_builder.addTarget(image_reader.getSurface());
            // With a null handler, the session callbacks use the calling thread's looper. Here
            // that is the background thread that runs onOpened.
            camera_device.createCaptureSession(Collections.singletonList(image_reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera may have been disconnected or closed while the session
                            // was being configured.
                            if (null == camera_device) {
                                return;
                            }

                            capture_session = cameraCaptureSession;
                            try {
                                // Selects continuous autofocus suited to still frames.
                                preview_request_builder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                preview_request = preview_request_builder.build();
                                capture_session.setRepeatingRequest(preview_request,
                                        mCaptureCallback, background_handler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Overrides no callback methods, so capture results are not inspected.
	 */
	private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

		private void process(CaptureResult result) {

		}

	};
		
    private void startBackgroundThread() {
        background_thread = new HandlerThread("plugin.camera background");
        background_thread.start();
        background_handler = new Handler(background_thread.getLooper());
    }

    private void stopBackgroundThread() {
    	// stop() may come twice, or after only getSupportedSizes, when no thread runs.
    	if (background_thread == null) return;
    	// quitSafely lets messages that are already due run before the looper stops, and join then
    	// waits for the thread to end. The fields are cleared only if join completes.
    	background_thread.quitSafely();
    	try {
    		background_thread.join();
    		background_thread = null;
    		background_handler = null;
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    }
    

}
