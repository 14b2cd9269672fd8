package com.ansca.corona;

import com.naef.jnlua.LuaState;

/** Stand-in for the engine's CoronaRuntime: holds the runtime's LuaState. */
public class CoronaRuntime {
	private final LuaState luaState;

	CoronaRuntime(LuaState luaState) {
		this.luaState = luaState;
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
