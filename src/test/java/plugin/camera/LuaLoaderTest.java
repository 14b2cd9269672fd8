/*
 * Drives each Lua function of the plug-in as a script would, through the activity's LuaState.
 * setUp installs CameraHardware's two cameras, builds the activity and requires the module, and
 * the tests call functions by name with CameraExample.call. Frames arrive only after letTimePass
 * advances the Android clock, so getSize and newTexture return nothing right after start.
 * Permission is either granted on the application before start, or answered later through
 * onRequestPermissionsResult. quarters and assertScene compare the delivered frame's orientation
 * with CameraHardware.SCENE.
 */
package plugin.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static plugin.camera.CameraExample.call;
import static plugin.camera.CameraExample.letTimePass;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaExternalTexture;
import com.naef.jnlua.LuaState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.camera.CameraHardware;

/** Each Lua function of the plug-in, called as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * All four are set again by setUp before each test; the module table that call looks functions
	 * up in sits at stack index 2.
	 */
	private ActivityController<CoronaActivity> controller;
	private CoronaActivity activity;
	private LuaState L;
	private LuaLoader loader;

	@Before
	public void setUp() {
		// Runs before the activity and module exist, so camera "0" (back, 90-degree sensor) and
		// camera "1" (front, 270-degree sensor) are already present.
		CameraHardware.install();
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		activity = controller.get();
		L = activity.getRuntime().getLuaState();
		loader = CameraExample.require(L);
	}

	/**
	 * Granting at the application level lets start open without a permission request; tests that
	 * skip this exercise the request path instead.
	 */
	private void grant() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	private List<Object> start(Object... fields) {
		// The cast to Object passes the name/value array as one table argument instead of
		// spreading it over varargs.
		return call(L, "start", (Object) fields);
	}

	private static Object size(int width, int height) {
		// Lua numbers come back as Double and array tables as maps keyed 1.0, 2.0, so {640, 480}
		// equals {1.0=640.0, 2.0=480.0}.
		return Map.of(1.0, (double) width, 2.0, (double) height);
	}

	private void assertNoFrame() {
		// 200 ms is about six 33 ms frame intervals, long enough for an open camera to have
		// delivered a frame.
		letTimePass(200);
		assertEquals(List.of(), call(L, "getSize"));
		assertEquals(List.of(), call(L, "newTexture"));
	}

	/** The texture's RGB near the bottom-right corner of each quarter, where a skewed frame shows, row by row. */
	private int[][] quarters() {
		CoronaExternalTexture texture = (CoronaExternalTexture) call(L, "newTexture").get(0);
		int width = texture.getWidth();
		int height = texture.getHeight();
		byte[] pixels = texture.getPixels();
		int[][] colours = new int[4][];
		for (int q = 0; q < 4; q++) {
			// Reads three pixels inside each quarter's bottom-right corner, four bytes per RGBA
			// pixel; for a 480x640 texture, q = 0 reads row 317, column 237, byte 4*(317*480+237)
			// = 609588.
			int i = 4 * (((q / 2 + 1) * height / 2 - 3) * width + (q % 2 + 1) * width / 2 - 3);
			// & 0xff turns Java's signed bytes into 0..255 so they compare with SCENE.
			colours[q] = new int[] { pixels[i] & 0xff, pixels[i + 1] & 0xff, pixels[i + 2] & 0xff };
		}
		return colours;
	}

	private static void assertScene(int[] order, int[][] colours) {
		// order[q] names the SCENE quarter expected in texture quarter q, so {0,1,2,3} means the
		// frame came through unturned.
		for (int q = 0; q < 4; q++) {
			for (int c = 0; c < 3; c++) {
				// A delta of 2 allows for rounding on the way to YUV and back.
				assertEquals(CameraHardware.SCENE[order[q]][c], colours[q][c], 2);
			}
		}
	}

	@Test
	public void loadingReturnsTheModuleTable() {
		// Only the pushed module name and the returned table are on the stack.
		assertEquals(2, L.getTop());
		assertEquals(Set.of("getSize", "getSupportedSizes", "newTexture", "start", "stop"),
				L.toJavaObject(-1, Map.class).keySet());
	}

	@Test
	public void supportedSizesAreLandscapeOnesPerFacing() {
		Map<?, ?> back = (Map<?, ?>) call(L, "getSupportedSizes", false).get(0);
		// Camera "0" also offers 480x640 and 480x480, which are left out; only sizes wider than
		// tall are listed.
		assertEquals(Map.of(1.0, size(640, 480), 2.0, size(1280, 720)), back);
		Map<?, ?> front = (Map<?, ?>) call(L, "getSupportedSizes", true).get(0);
		assertEquals(Map.of(1.0, size(640, 480), 2.0, size(320, 240)), front);
		// A non-boolean argument gives no return values at all.
		assertEquals(List.of(), call(L, "getSupportedSizes", "yes"));
	}

	private static long frameThreads() {
		// The plug-in's background thread is found by name; comparing counts before and after
		// shows that stop ends it.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().equals("plugin.camera background")).count();
	}

	@Test
	public void grantedStartDeliversFramesUntilStop() {
		grant();
		long threadsBefore = frameThreads();
		start("width", 640, "height", 480, "orientation", "portrait");
		assertEquals(List.of(), call(L, "getSize"));
		assertEquals(List.of(), call(L, "newTexture"));
		letTimePass(200);
		// Portrait on the back camera's 90-degree sensor swaps the requested 640x480 into width
		// 480, height 640.
		assertEquals(List.of(480.0, 640.0), call(L, "getSize"));
		assertEquals(1, call(L, "newTexture").size());
		call(L, "stop");
		assertNoFrame();
		assertEquals(threadsBefore, frameThreads());
	}

	@Test
	public void portraitOnTheBackCameraRotatesAndTurns() {
		grant();
		start("width", 640, "height", 480);
		letTimePass(100);
		// With no orientation given, the frame is turned a quarter clockwise: blue (scene
		// bottom-left) shows top-left, red shows top-right.
		assertScene(new int[] { 2, 0, 3, 1 }, quarters());
	}

	@Test
	public void landscapeOnTheBackCameraTurnsLeftAndPassesRight() {
		grant();
		start("width", 640, "height", 480, "orientation", "landscapeLeft");
		letTimePass(100);
		assertEquals(List.of(640.0, 480.0), call(L, "getSize"));
		// landscapeLeft keeps 640x480 and turns the scene half a turn: white top-left, red
		// bottom-right.
		assertScene(new int[] { 3, 2, 1, 0 }, quarters());
		call(L, "stop");
		start("width", 640, "height", 480, "orientation", "landscapeRight");
		letTimePass(100);
		// landscapeRight passes the scene through unturned.
		assertScene(new int[] { 0, 1, 2, 3 }, quarters());
	}

	@Test
	public void ofSeveralBackCamerasTheFirstOpens() {
		// Portrait frames of this camera's 0-degree sensor would stay 640x480.
		shadowOf(activity.getSystemService(CameraManager.class)).addCamera("2",
				CameraHardware.characteristics(CameraCharacteristics.LENS_FACING_BACK, 0, 640, 480));
		grant();
		start("width", 640, "height", 480);
		letTimePass(100);
		// 480x640 shows that camera "0", with its 90-degree sensor, opened rather than camera "2".
		assertEquals(List.of(480.0, 640.0), call(L, "getSize"));
	}

	/**
	 * The timeout makes a stop that keeps waiting on a failed open fail the test instead of
	 * hanging it.
	 */
	@Test(timeout = 10000)
	public void anOpenThatCannotBeMadeLeavesStopFree() {
		grant();
		DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
		ComponentName admin = new ComponentName(activity, CoronaActivity.class);
		shadowOf(policy).setActiveAdmin(admin);
		// While the camera is disabled, the Manager shadow's openCamera throws CAMERA_DISABLED.
		policy.setCameraDisabled(admin, true);
		start("width", 640, "height", 480);
		call(L, "stop");
		policy.setCameraDisabled(admin, false);
		// With camera "1" removed, the front-camera start finds no camera to open.
		shadowOf(activity.getSystemService(CameraManager.class)).removeCamera("1");
		start("width", 640, "height", 480, "useFrontCamera", true);
		call(L, "stop");
		assertNoFrame();
	}

	@Test
	public void badArgumentsOpenNothing() {
		grant();
		// A string where the options table belongs.
		call(L, "start", "width");
		start("width", -1, "height", 480);
		start("width", 640, "height", -1);
		assertNoFrame();
	}

	@Test
	public void missingPermissionShowsTheAlertAndOpensNothing() {
		// An empty manifest list means CAMERA was never declared, so the plug-in shows an alert
		// and requests nothing.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.requestedPermissions = new String[0];
		start("width", 640, "height", 480);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNoFrame();
	}

	@Test
	public void deniedPermissionRequestsAndOpensOnAllow() {
		start("width", 640, "height", 480);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
		assertNoFrame();
		// Granted before the answer is delivered, as the system would have done.
		grant();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		letTimePass(100);
		assertEquals(2, call(L, "getSize").size());
	}

	@Test
	public void refusedPermissionOpensNothingAndNeverAskAgainRequestsNothing() {
		start("width", 640, "height", 480);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNoFrame();
		start("width", 640, "height", 480);
		// The activity hands out a fresh request code on each registration, so an equal code means
		// the second start made no new request.
		assertEquals(request.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void eventsReachTheListenerAndExitFreesItsReference() throws Exception {
		List<Object> events = new ArrayList<>();
		L.pushJavaFunction(state -> {
			events.add(state.toJavaObject(1, Map.class));
			return 0;
		});
		// ref pops the function into the registry; the key is then written into the loader's
		// private fListener, as if a script had passed a listener.
		int reference = L.ref(LuaState.REGISTRYINDEX);
		Field listener = LuaLoader.class.getDeclaredField("fListener");
		listener.setAccessible(true);
		listener.setInt(loader, reference);
		loader.dispatchEvent("hello");
		// Even with 0 ms, one pass idles every looper, so whatever dispatchEvent queued runs
		// before the check.
		letTimePass(0);
		assertEquals(List.of(Map.of("name", "camera", "message", "hello")), events);
		controller.pause().stop().destroy();
		// Destroying the activity tells runtime listeners onExiting; the loader resets fListener
		// to -1 and frees the registry slot, which then reads nil.
		assertEquals(-1, listener.getInt(loader));
		L.rawGet(LuaState.REGISTRYINDEX, reference);
		assertNull(L.toJavaObject(-1, Object.class));
	}
}
