package com.naef.jnlua;

/** Stand-in for JNLua's JavaFunction: a function that Lua calls, which returns how many results it pushed. */
public interface JavaFunction {
	int invoke(LuaState L);
}
