package com.ansca.corona;

/** Stand-in for the engine's CoronaRuntimeListener: told of the runtime's life cycle. */
public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);
	void onStarted(CoronaRuntime runtime);
	void onSuspended(CoronaRuntime runtime);
	void onResumed(CoronaRuntime runtime);
	void onExiting(CoronaRuntime runtime);
}
