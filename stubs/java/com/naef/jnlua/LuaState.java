package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for JNLua's LuaState: a plain value stack, with no Lua interpreter. Values are nil
 * (null), Booleans, numbers (Doubles), Strings, tables (Maps), Java functions and Java objects.
 * Positive indexes count from the bottom of the running function's frame, negative ones from the top.
 */
public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	public static final int MULTRET = -1;

	static {
		System.loadLibrary("corona");
	}

	/** What native code receives as its lua_State *, made by the stand-in libcorona. */
	protected long luaThread;
	private final List<Object> stack = new ArrayList<>();
	private final Map<Object, Object> registry = new HashMap<>();
	private int base;
	private int nextRef = 1;

	public LuaState() {
		luaThread = newThread();
		registry.put("_LOADED", new HashMap<Object, Object>());
	}

	private native long newThread();

	private int absolute(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private Object value(int index) {
		if (index == REGISTRYINDEX) return registry;
		int i = absolute(index);
		return i >= base && i < stack.size() ? stack.get(i) : null;
	}

	@SuppressWarnings("unchecked")
	private Map<Object, Object> table(int index) {
		return (Map<Object, Object>) value(index);
	}

	private Object pop() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size() - base;
	}

	public LuaType type(int index) {
		Object v = value(index);
		if (v == null) return LuaType.NIL;
		if (v instanceof Boolean) return LuaType.BOOLEAN;
		if (v instanceof Number) return LuaType.NUMBER;
		if (v instanceof String) return LuaType.STRING;
		if (v instanceof Map) return LuaType.TABLE;
		return v instanceof JavaFunction ? LuaType.FUNCTION : LuaType.USERDATA;
	}

	public boolean toBoolean(int index) {
		Object v = value(index);
		return v != null && !Boolean.FALSE.equals(v);
	}

	public int toInteger(int index) {
		Object v = value(index);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public String toString(int index) {
		Object v = value(index);
		return v instanceof String ? (String) v : null;
	}

	public <T> T toJavaObject(int index, Class<T> type) {
		return type.cast(value(index));
	}

	public void pushBoolean(boolean b) {
		stack.add(b);
	}

	public void pushInteger(int n) {
		stack.add((double) n);
	}

	public void pushString(String s) {
		stack.add(s);
	}

	public void pushJavaFunction(JavaFunction f) {
		stack.add(f);
	}

	public void pushJavaObject(Object o) {
		stack.add(o);
	}

	public void pop(int n) {
		stack.subList(stack.size() - n, stack.size()).clear();
	}

	/** Moves the top value to the given index, shifting up the values above it. */
	public void insert(int index) {
		stack.add(absolute(index), pop());
	}

	public void newTable() {
		stack.add(new HashMap<Object, Object>());
	}

	public void newTable(int arrayCount, int recordCount) {
		newTable();
	}

	public void getField(int index, String key) {
		stack.add(table(index).get(key));
	}

	public void setField(int index, String key) {
		Map<Object, Object> t = table(index);
		t.put(key, pop());
	}

	public void rawGet(int index, int key) {
		stack.add(table(index).get((double) key));
	}

	public void rawSet(int index, int key) {
		Map<Object, Object> t = table(index);
		t.put((double) key, pop());
	}

	/** Pops the top value into the table at index under a new integer key, and returns the key. */
	public int ref(int index) {
		table(index).put((double) nextRef, pop());
		return nextRef++;
	}

	public void unref(int index, int reference) {
		table(index).remove((double) reference);
	}

	/** Builds the module table of the functions, stores it as the loaded module and leaves it on the stack. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		Map<Object, Object> module = new HashMap<>();
		for (NamedJavaFunction f : functions) {
			module.put(f.getName(), f);
		}
		((Map<Object, Object>) registry.get("_LOADED")).put(moduleName, module);
		stack.add(module);
	}

	/**
	 * Calls the function below the nargs arguments on top. It sees the arguments at 1..nargs; the
	 * values it reports replace the function and arguments, adjusted to nresults unless MULTRET.
	 */
	public void call(int nargs, int nresults) {
		int function = stack.size() - nargs - 1;
		int callerBase = base;
		base = function + 1;
		int count;
		try {
			count = ((JavaFunction) stack.get(function)).invoke(this);
		} finally {
			base = callerBase;
		}
		List<Object> results = new ArrayList<>(stack.subList(stack.size() - count, stack.size()));
		stack.subList(function, stack.size()).clear();
		while (nresults != MULTRET && results.size() < nresults) results.add(null);
		stack.addAll(nresults == MULTRET ? results : results.subList(0, nresults));
	}
}
