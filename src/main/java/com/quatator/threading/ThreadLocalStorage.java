package com.quatator.threading;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of the current thread (for example per request). {@link #clearAll()} removes all of
 * them, at the end of a request or a worker's run, so no value outlives its work on a pooled thread.
 */
public final class ThreadLocalStorage {

	private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	private ThreadLocalStorage() {
	}

	/**
	 * @param name a name
	 * @return the current thread's value of that name, or null
	 */
	public static Object get(String name) {
		return VALUES.get().get(name);
	}

	/**
	 * @param name a name
	 * @param value the current thread's value of that name (null removes it)
	 */
	public static void set(String name, Object value) {
		if (value == null) {
			VALUES.get().remove(name);
		}
		else {
			VALUES.get().put(name, value);
		}
	}

	/** Removes all values of the current thread. */
	public static void clearAll() {
		VALUES.remove();
	}
}
