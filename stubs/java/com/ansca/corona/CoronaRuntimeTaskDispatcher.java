package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the engine's CoronaRuntimeTaskDispatcher: runs tasks on the main thread, where the runtime runs. */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	public void send(CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(() -> task.executeUsing(runtime));
	}
}
