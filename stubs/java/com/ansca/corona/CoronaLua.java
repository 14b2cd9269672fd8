package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

/** Stand-in for the engine's CoronaLua: events and listener references on the stand-in LuaState. */
public final class CoronaLua {
	private CoronaLua() {
	}

	/** Pushes a new event table {name = eventName}. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/** Calls the function under the registry reference with the event on top, which it pops; with no function there, only pops. */
	public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		if (L.type(-1) != LuaType.FUNCTION) {
			L.pop(2);
			return;
		}
		L.insert(-2);
		L.call(1, nresults);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}
}
