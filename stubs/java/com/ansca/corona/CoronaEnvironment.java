/*
 * Static fields hold the single activity and the runtime listeners that CoronaActivity notifies.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in for the engine's CoronaEnvironment: the running activity and the runtime listeners. */
public final class CoronaEnvironment {
	private static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();
	private static CoronaActivity activity;

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity.getApplicationContext();
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	static void setCoronaActivity(CoronaActivity coronaActivity) {
		activity = coronaActivity;
	}

	static void tellListeners(Consumer<CoronaRuntimeListener> event) {
		listeners.forEach(event);
	}
}
