package com.naef.jnlua;

/** Stand-in for JNLua's NamedJavaFunction: a JavaFunction registered under its name. */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
