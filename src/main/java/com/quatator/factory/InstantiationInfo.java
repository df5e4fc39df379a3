package com.quatator.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor arguments for {@link GenericFactory}, each with the parameter type it stands for.
 */
public final class InstantiationInfo {

	private final Object[] arguments;
	private final Class<?>[] types;

	private InstantiationInfo(Object[] arguments, Class<?>[] types) {
		this.arguments = arguments;
		this.types = types;
	}

	/**
	 * Builds the information from a sequence of arguments. An argument followed by a Class
	 * (for example <code>profile, ISecurityProfile.class</code>) is passed for a parameter of that
	 * class; an argument not followed by a Class is passed for a parameter of its own class (or any
	 * reference type when it is null).
	 * @param items the arguments, each optionally followed by its parameter type
	 * @return the instantiation information
	 */
	public static InstantiationInfo create(Object... items) {
		List<Object> args = new ArrayList<Object>();
		List<Class<?>> argTypes = new ArrayList<Class<?>>();
		Object[] all = items == null ? new Object[0] : items;
		for (int ix = 0; ix < all.length; ix++) {
			Object arg = all[ix];
			Class<?> type = null;
			if (ix + 1 < all.length && all[ix + 1] instanceof Class) {
				type = (Class<?>) all[++ix];
			}
			else if (arg != null) {
				type = arg.getClass();
			}
			args.add(arg);
			argTypes.add(type);
		}
		return new InstantiationInfo(args.toArray(), argTypes.toArray(new Class<?>[argTypes.size()]));
	}

	/** @return the constructor arguments */
	public Object[] getArguments() {
		return arguments.clone();
	}

	/** @return the parameter type of each argument; null where an argument is null and no type was given */
	public Class<?>[] getTypes() {
		return types.clone();
	}
}
