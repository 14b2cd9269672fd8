package plugin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaExternalTexture;
import com.naef.jnlua.LuaState;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.camera.CameraHardware;

/**
 * Does the host's part: installs the camera stand-in, starts the engine's activity,
 * does require "plugin.camera", calls the Lua functions as a script would and prints each result,
 * answers the permission request as a user would, and saves the texture as target/camera-frame.png.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {
	/** require "plugin.camera": creates the loader, pushes the name and invokes it; the module table stays at index 2. */
	public static LuaLoader require(LuaState L) {
		LuaLoader loader = new LuaLoader();
		L.pushString("plugin.camera");
		loader.invoke(L);
		return loader;
	}

	/** Pushes a Boolean, Integer or String, or a table from an array of names and values. */
	private static void push(LuaState L, Object value) {
		if (value instanceof Boolean) {
			L.pushBoolean((Boolean) value);
		} else if (value instanceof Integer) {
			L.pushInteger((Integer) value);
		} else if (value instanceof String) {
			L.pushString((String) value);
		} else {
			Object[] fields = (Object[]) value;
			L.newTable();
			for (int i = 0; i < fields.length; i += 2) {
				push(L, fields[i + 1]);
				L.setField(-2, (String) fields[i]);
			}
		}
	}

	/** Calls camera.function(args) and pops its results: numbers, tables and objects as Java values. */
	public static List<Object> call(LuaState L, String function, Object... args) {
		int top = L.getTop();
		L.getField(2, function);
		for (Object arg : args) {
			push(L, arg);
		}
		L.call(args.length, LuaState.MULTRET);
		List<Object> results = new ArrayList<>();
		for (int i = top + 1; i <= L.getTop(); i++) {
			results.add(L.toJavaObject(i, Object.class));
		}
		L.pop(L.getTop() - top);
		return results;
	}

	/** Advances the Android clock in steps of 10 ms, each time waiting until every looper has run what is due. */
	public static void letTimePass(long milliseconds) {
		for (long passed = 0; passed <= milliseconds; passed += 10) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void run() throws Exception {
		CameraHardware.install();
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		CoronaActivity activity = controller.get();
		LuaState L = activity.getRuntime().getLuaState();
		LuaLoader loader = require(L);
		System.out.println("require \"plugin.camera\" -> " + L.toJavaObject(2, Map.class).keySet());
		System.out.println("getSupportedSizes(false) -> " + call(L, "getSupportedSizes", false));
		System.out.println("getSupportedSizes(true) -> " + call(L, "getSupportedSizes", true));
		System.out.println("getSupportedSizes(\"yes\") -> " + call(L, "getSupportedSizes", "yes"));
		System.out.println("start{width=-1, height=480} -> " + call(L, "start", (Object) new Object[] { "width", -1, "height", 480 }));
		System.out.println("start{width=640, height=480, orientation=\"portrait\"} -> " + call(L, "start",
				(Object) new Object[] { "width", 640, "height", 480, "orientation", "portrait" }));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		System.out.println("permission requested: " + String.join(",", request.requestedPermissions));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		System.out.println("user allowed the camera");
		letTimePass(200);
		System.out.println("getSize() -> " + call(L, "getSize"));
		List<Object> texture = call(L, "newTexture");
		System.out.println("newTexture() -> " + texture);
		CoronaExternalTexture frame = (CoronaExternalTexture) texture.get(0);
		BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		byte[] pixels = frame.getPixels();
		for (int i = 0; i < frame.getWidth() * frame.getHeight(); i++) {
			image.setRGB(i % frame.getWidth(), i / frame.getWidth(),
					(pixels[4 * i] & 0xff) << 16 | (pixels[4 * i + 1] & 0xff) << 8 | (pixels[4 * i + 2] & 0xff));
		}
		ImageIO.write(image, "png", new File("target/camera-frame.png"));
		System.out.println("saved target/camera-frame.png");
		loader.dispatchEvent("hello");
		letTimePass(0);
		System.out.println("dispatchEvent(\"hello\") ran");
		System.out.println("stop() -> " + call(L, "stop"));
		System.out.println("getSize() -> " + call(L, "getSize"));
		controller.pause().stop().destroy();
		System.out.println("activity destroyed, runtime exited");
	}
}
