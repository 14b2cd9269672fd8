package com.naef.jnlua;

/** Stand-in for JNLua's LuaType: the types of the values on the stand-in stack. */
public enum LuaType {
	NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION, USERDATA
}
