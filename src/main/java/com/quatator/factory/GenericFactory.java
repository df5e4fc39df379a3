package com.quatator.factory;

import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * Creates objects from class names, optionally named by an application property, through a public
 * constructor that fits the given arguments. Every failure is an {@link APException} whose cause
 * is the underlying reflective exception (for example ClassNotFoundException or
 * NoSuchMethodException).
 */
public final class GenericFactory {

	private GenericFactory() {
	}

	/**
	 * @param className the class to instantiate through its public no-argument constructor
	 * @param <T> the type the caller expects
	 * @return the new object
	 * @throws APException when the class cannot be loaded or instantiated (the failure is logged)
	 */
	public static <T> T create(String className) throws APException {
		return create(className, true);
	}

	/**
	 * @param className the class to instantiate through its public no-argument constructor
	 * @param logFailure whether a failure is logged before it is thrown
	 * @param <T> the type the caller expects
	 * @return the new object
	 * @throws APException when the class cannot be loaded or instantiated
	 */
	public static <T> T create(String className, boolean logFailure) throws APException {
		return create(className, logFailure, InstantiationInfo.create());
	}

	/**
	 * @param propertyName the application property that names the class
	 * @param defaultClassName the class used when the property is not set
	 * @param <T> the type the caller expects
	 * @return the new object, made through the no-argument constructor
	 * @throws APException when the class cannot be loaded or instantiated
	 */
	public static <T> T create(String propertyName, String defaultClassName) throws APException {
		return create(propertyName, defaultClassName, new Object[0]);
	}

	/**
	 * @param propertyName the application property that names the class
	 * @param defaultClassName the class used when the property is not set
	 * @param args the constructor arguments, as for {@link InstantiationInfo#create(Object...)}
	 * @param <T> the type the caller expects
	 * @return the new object
	 * @throws APException when the class cannot be loaded or instantiated
	 */
	public static <T> T create(String propertyName, String defaultClassName, Object[] args) throws APException {
		String className = AppProperties.getAppProperties().getStringProperty(propertyName, defaultClassName);
		return create(className, args);
	}

	/**
	 * @param className the class to instantiate
	 * @param args the constructor arguments, as for {@link InstantiationInfo#create(Object...)}
	 * @param <T> the type the caller expects
	 * @return the new object
	 * @throws APException when the class cannot be loaded or instantiated
	 */
	public static <T> T create(String className, Object[] args) throws APException {
		return create(className, true, InstantiationInfo.create(args));
	}

	/**
	 * @param className the class to instantiate
	 * @param info the constructor arguments
	 * @param <T> the type the caller expects
	 * @return the new object
	 * @throws APException when the class cannot be loaded or instantiated
	 */
	public static <T> T create(String className, InstantiationInfo info) throws APException {
		return create(className, true, info);
	}

	/**
	 * @param className the class to instantiate
	 * @param logFailure whether a failure is logged before it is thrown
	 * @param info the constructor arguments
	 * @param <T> the type the caller expects
	 * @return the new object
	 * @throws APException when the class cannot be loaded or instantiated
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(String className, boolean logFailure, InstantiationInfo info) throws APException {
		if (className == null || className.trim().isEmpty()) {
			throw new APException("No class name given");
		}
		Class<?> type;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			type = Class.forName(className.trim(), true, loader != null ? loader : GenericFactory.class.getClassLoader());
		}
		catch (ClassNotFoundException | LinkageError ex) {
			throw fail("Cannot load class '" + className + "'", ex, logFailure);
		}
		return (T) create(type, logFailure, info);
	}

	/**
	 * @param type the class to instantiate
	 * @param logFailure whether a failure is logged before it is thrown
	 * @param info the constructor arguments
	 * @param <T> the class
	 * @return the new object
	 * @throws APException when no public constructor fits the arguments or the constructor fails
	 */
	public static <T> T create(Class<T> type, boolean logFailure, InstantiationInfo info) throws APException {
		Object[] args = info.getArguments();
		try {
			return findConstructor(type, info.getTypes()).newInstance(args);
		}
		catch (InvocationTargetException ex) {
			throw fail("The constructor of " + type.getName() + " failed", ex.getCause(), logFailure);
		}
		catch (ReflectiveOperationException | IllegalArgumentException ex) {
			throw fail("Cannot instantiate " + type.getName(), ex, logFailure);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Constructor<T> findConstructor(Class<T> type, Class<?>[] argTypes) throws NoSuchMethodException {
		if (Modifier.isAbstract(type.getModifiers()) || type.isInterface()) {
			throw new NoSuchMethodException(type.getName() + " is abstract");
		}
		for (Constructor<?> ctor : type.getConstructors()) {
			if (fits(ctor.getParameterTypes(), argTypes, true)) {
				return (Constructor<T>) ctor;
			}
		}
		for (Constructor<?> ctor : type.getConstructors()) {
			if (fits(ctor.getParameterTypes(), argTypes, false)) {
				return (Constructor<T>) ctor;
			}
		}
		StringBuilder sb = new StringBuilder(type.getName()).append('(');
		for (int ix = 0; ix < argTypes.length; ix++) {
			sb.append(ix > 0 ? ", " : "").append(argTypes[ix] == null ? "null" : argTypes[ix].getName());
		}
		throw new NoSuchMethodException("No public constructor " + sb.append(')'));
	}

	private static boolean fits(Class<?>[] params, Class<?>[] argTypes, boolean exact) {
		if (params.length != argTypes.length) {
			return false;
		}
		for (int ix = 0; ix < params.length; ix++) {
			Class<?> arg = argTypes[ix];
			if (arg == null) {
				if (params[ix].isPrimitive()) {
					return false;
				}
			}
			else if (exact ? !params[ix].equals(arg) : !box(params[ix]).isAssignableFrom(box(arg))) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		return type == char.class ? Character.class : Void.class;
	}

	private static APException fail(String message, Throwable cause, boolean log) {
		APException ex = new APException(message, cause);
		if (log) {
			ExceptionLogger.log(ex, GenericFactory.class, "create");
		}
		return ex;
	}
}
