package com.quatator.type;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of named constants that, unlike a Java enum, subclasses and projects can extend by
 * creating further instances. Each instance registers under its class; constants are equal when
 * their class and name are.
 * @param <E> the constant class
 */
public abstract class ExtensibleEnum<E extends ExtensibleEnum<E>> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Map<Class<?>, Map<String, ExtensibleEnum<?>>> REGISTRY = new HashMap<Class<?>, Map<String, ExtensibleEnum<?>>>();

	private final String name;
	private final Class<E> type;

	/**
	 * Creates and registers a constant; the first constant of a name stays the registered one.
	 * @param name the constant name
	 * @param type the constant class
	 */
	protected ExtensibleEnum(String name, Class<E> type) {
		if (name == null) {
			throw new IllegalArgumentException("A name is required");
		}
		this.name = name;
		this.type = type;
		synchronized (REGISTRY) {
			Map<String, ExtensibleEnum<?>> constants = REGISTRY.get(type);
			if (constants == null) {
				constants = new LinkedHashMap<String, ExtensibleEnum<?>>();
				REGISTRY.put(type, constants);
			}
			if (!constants.containsKey(name)) {
				constants.put(name, this);
			}
		}
	}

	private static Map<String, ExtensibleEnum<?>> constantsOf(Class<?> type) {
		try {
			Class.forName(type.getName(), true, type.getClassLoader());
		}
		catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
		synchronized (REGISTRY) {
			Map<String, ExtensibleEnum<?>> constants = REGISTRY.get(type);
			return constants == null ? new LinkedHashMap<String, ExtensibleEnum<?>>()
					: new LinkedHashMap<String, ExtensibleEnum<?>>(constants);
		}
	}

	/**
	 * @param name a constant name (matched exactly)
	 * @param type the constant class
	 * @param <T> the constant class
	 * @return the registered constant of that name
	 * @throws IllegalArgumentException when the class has no constant of that name
	 */
	public static <T extends ExtensibleEnum<T>> T valueOf(String name, Class<T> type) {
		ExtensibleEnum<?> constant = constantsOf(type).get(name);
		if (constant == null) {
			throw new IllegalArgumentException("No constant " + type.getName() + "." + name);
		}
		return type.cast(constant);
	}

	/**
	 * @param type the constant class
	 * @param <T> the constant class
	 * @return the registered constants, in order of creation
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ExtensibleEnum<T>> T[] values(Class<T> type) {
		List<ExtensibleEnum<?>> constants = new ArrayList<ExtensibleEnum<?>>(constantsOf(type).values());
		T[] result = (T[]) Array.newInstance(type, constants.size());
		for (int ix = 0; ix < result.length; ix++) {
			result[ix] = type.cast(constants.get(ix));
		}
		return result;
	}

	/** @return the constant name */
	public final String name() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExtensibleEnum && ((ExtensibleEnum<?>) obj).type == type
				&& ((ExtensibleEnum<?>) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
