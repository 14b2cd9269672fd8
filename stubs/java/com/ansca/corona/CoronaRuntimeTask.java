package com.ansca.corona;

/** Stand-in for the engine's CoronaRuntimeTask: work run on the runtime's thread. */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
