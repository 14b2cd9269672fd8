/*
 * Exposes a Camera to Lua as a library of five functions that all share the one camera field.
 * start replaces that field with a new Camera. stop closes it. newTexture and getSize read its
 * bitmap, which only exists once a frame has arrived after start. getSupportedSizes lists
 * landscape output sizes, creating a Camera if none exists. dispatchEvent queues a "camera" event
 * for the listener reference kept in fListener.
 */
package plugin.camera;

import android.util.Size;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for the Camera object.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String EVENT_NAME = "camera";
	private Camera camera;
	/**
	 * Lua registry reference to the event listener, with -1 meaning none; onExiting frees it and
	 * resets it to -1.
	 */
	private int fListener;

	public LuaLoader() {
		fListener = -1;
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new StartWrapper(),
			new StopWrapper(),
			new NewTextureWrapper(),
			new GetSizeWrapper(),
			new GetSupportedSizesWrapper()
		};
		
		String libName = L.toString(1);
		// The library table is named by the first Lua argument.
		L.register(libName, luaFunctions);
		
		return 1;	
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {

	}

	@Override
	public void onStarted(CoronaRuntime runtime) {

	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	@Override
	public void onResumed(CoronaRuntime runtime) {

	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = -1;
	}

	public void dispatchEvent(final String message) {
		// The task runs later on the Corona runtime thread, which owns the LuaState. It builds an
		// event named "camera" with a message field, dispatches it to fListener and drops any
		// exception the dispatch throws.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaLua.newEvent(L, EVENT_NAME);
				L.pushString(message);
				L.setField(-2, "message");
				try {
					CoronaLua.dispatchEvent(L, fListener, 0);
				}
				catch (Exception ignored) {
				}
			}
		});
	}

	private class StartWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "start";
		}

		@Override
        public int invoke(LuaState L) {
            return start(L);
        }
	}
	/**
	 * Each field of the argument table is read, checked for type and then popped, so the stack is
	 * balanced again when the check below runs. A field of the wrong type keeps its default. For
	 * example, {width=640, useFrontCamera="yes"} gives 640, 0, the back camera and "portrait". A
	 * zero size passes the check, while a non-table argument or a negative size returns before any
	 * Camera is made.
	 */
	public int start(LuaState L) {
		int width = 0;
		int height = 0;
		boolean use_front_camera = false;
		String orientation = "portrait";

		if (L.type(1) == LuaType.TABLE) {
			L.getField(1, "width");
			if (L.type(-1) == LuaType.NUMBER) {
				width = L.toInteger(-1);
			}
			L.pop(1);
			L.getField(1, "height");
			if (L.type(-1) == LuaType.NUMBER) {
				height = L.toInteger(-1);
			}
			L.pop(1);
			L.getField(1, "useFrontCamera");
			if (L.type(-1) == LuaType.BOOLEAN) {
				use_front_camera = L.toBoolean(-1);
			}
			L.pop(1);
			L.getField(1, "orientation");
			if (L.type(-1) == LuaType.STRING) {
				orientation = L.toString(-1);
			}
			L.pop(1);
		}

		// Do nothing if param set is invalid.
		if (L.type(1) != LuaType.TABLE || width < 0 || height < 0) return 0;

		camera = new Camera();
		camera.start(width, height, use_front_camera, orientation);
		return 0;
	}

	private class StopWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "stop";
		}

		@Override
        public int invoke(LuaState L) {
            return stop(L);
        }
	}
	public int stop(LuaState L) {
		if (camera != null) {
			camera.stop();
		}
		return 0;
	}

	private class NewTextureWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "newTexture";
		}

		@Override
        public int invoke(LuaState L) {
            return newTexture(L);
        }
	}
	public int newTexture(LuaState L) {
		// Pushes nothing until the first frame has created the bitmap.
		if (camera != null && camera.bitmap != null) {
			return camera.bitmap.pushTexture(L);
		}
		else {
			return 0;
		}
	}

	private class GetSizeWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getSize";
		}

		@Override
        public int invoke(LuaState L) {
            return getSize(L);
        }
	}
	public int getSize(LuaState L) {
		if (camera != null && camera.bitmap != null) {
			// Width comes first, then height. When the frame was rotated these are swapped against
			// the requested size, so a 640x480 start reports 480, 640.
			L.pushInteger(camera.bitmap.getWidth());
			L.pushInteger(camera.bitmap.getHeight());
			return 2;
		}
		else {
			return 0;
		}
	}

	private class GetSupportedSizesWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getSupportedSizes";
		}

		@Override
        public int invoke(LuaState L) {
            return getSupportedSizes(L);
        }
	}
	public int getSupportedSizes(LuaState L) {
		// A Camera is created if none exists so sizes can be queried before start. A missing or
		// non-boolean argument returns no values.
		if (camera == null) {
			camera = new Camera();
		}

		if (L.type(1) != LuaType.BOOLEAN) return 0;
		boolean use_front_camera = L.toBoolean(1);
		
		Size[] sizes = camera.getSupportedSizes(use_front_camera);
		if (sizes == null) return 0;
		
		L.newTable();
		int count = 0;
		for (Size size : sizes) {
			// Only sizes wider than tall are kept: 1920x1080 is listed, 1080x1080 is skipped. Each
			// entry is stored as a {width, height} pair at consecutive indexes from 1.
			if (size.getWidth() <= size.getHeight()) continue;
			
			L.newTable(2, 0);		
				L.pushInteger(size.getWidth());
				L.rawSet(-2, 1);
				L.pushInteger(size.getHeight());
				L.rawSet(-2, 2);
			
			L.rawSet(-2, ++count);
		}

		return 1;
	}

	static {
		// Runs when the class is initialized, so the MemoryBitmap native methods are bound before
		// a Camera can create a bitmap.
		System.loadLibrary("memorybitmap-lib");
	}
}
