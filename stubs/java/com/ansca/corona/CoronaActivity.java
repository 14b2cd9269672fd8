package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine's CoronaActivity: creating it makes the runtime and its LuaState, and its
 * life cycle is told to the runtime listeners. It hands permission answers to the registered handlers.
 */
public class CoronaActivity extends Activity {
	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(
				CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	private CoronaRuntime runtime;
	private CoronaRuntimeTaskDispatcher dispatcher;
	private final Map<Integer, OnRequestPermissionsResultHandler> handlers = new HashMap<>();
	private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> settings = new HashMap<>();
	private int nextRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runtime = new CoronaRuntime(new LuaState());
		dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		CoronaEnvironment.setCoronaActivity(this);
		CoronaEnvironment.tellListeners(listener -> listener.onLoaded(runtime));
		CoronaEnvironment.tellListeners(listener -> listener.onStarted(runtime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		CoronaEnvironment.tellListeners(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		CoronaEnvironment.tellListeners(listener -> listener.onResumed(runtime));
	}

	@Override
	protected void onDestroy() {
		CoronaEnvironment.tellListeners(listener -> listener.onExiting(runtime));
		super.onDestroy();
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}

	/** Returns the request code under which the handler receives the answer. */
	public int registerRequestPermissionsResultHandler(
			OnRequestPermissionsResultHandler handler, PermissionsSettings permissionsSettings) {
		handlers.put(nextRequestCode, handler);
		settings.put(handler, permissionsSettings);
		return nextRequestCode++;
	}

	/** Returns the settings that the handler was registered with, or null. */
	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		handlers.values().remove(handler);
		return settings.remove(handler);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OnRequestPermissionsResultHandler handler = handlers.get(requestCode);
		if (handler != null) {
			handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}
}
