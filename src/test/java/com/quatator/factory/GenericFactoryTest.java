/*
 * Tests GenericFactory.create in three ways. It must pick a constructor whose parameter types
 * accept the given arguments, and take the class name from an AppProperties key, with a fallback
 * default. It must also wrap each failure in an APException whose cause is the original exception.
 */
package com.quatator.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class GenericFactoryTest {

	public static class Target {
		final Object first;
		final int second;

		public Target() {
			this(null, 0);
		}

		/**
		 * The Collection parameter means the List argument matches by assignability rather than by
		 * exact type, and the int parameter takes an Integer.
		 */
		public Target(Collection<String> first, int second) {
			this.first = first;
			this.second = second;
		}
	}

	public static class Failing {
		public Failing() {
			// Throws from the constructor, so the test can check how the factory wraps a failing
			// constructor.
			throw new IllegalStateException("boom");
		}
	}

	@Test
	public void createsWithArgumentsMatchingAssignableParameterTypes() throws APException {
		List<String> list = new ArrayList<String>();
		Target target = GenericFactory.create(Target.class.getName(), new Object[] { list, Integer.valueOf(3) });
		assertSame(list, target.first);
		assertEquals(3, target.second);
		// With a null first argument, the InstantiationInfo carrying Collection.class still leads
		// to the two-argument constructor.
		Target withNull = GenericFactory.create(Target.class, true, InstantiationInfo.create(null, Collection.class, 4));
		assertEquals(null, withNull.first);
		assertEquals(4, withNull.second);
	}

	@Test
	public void propertyNamesTheClassElseTheDefaultIsUsed() throws APException {
		// gft.unset_class has no value, so the default class name is used. Once gft.class is set
		// to ArrayList, that value wins over the default.
		assertTrue(GenericFactory.create("gft.unset_class", Target.class.getName()) instanceof Target);
		AppProperties.getAppProperties().setProperty("gft.class", ArrayList.class.getName(), false);
		assertTrue(GenericFactory.create("gft.class", Target.class.getName()) instanceof ArrayList);
	}

	@Test
	public void failuresAreAPExceptionsWithTheCause() {
		assertCause(ClassNotFoundException.class, "com.quatator.NoSuchClass", new Object[0]);
		// A String fits neither Target constructor. Collection is an interface with no constructor
		// at all, so it gives the same cause.
		assertCause(NoSuchMethodException.class, Target.class.getName(), new Object[] { "text" });
		assertCause(IllegalStateException.class, Failing.class.getName(), new Object[0]);
		assertCause(NoSuchMethodException.class, Collection.class.getName(), new Object[0]);
	}

	private static void assertCause(Class<?> cause, String className, Object[] args) {
		try {
			GenericFactory.create(className, false, InstantiationInfo.create(args));
			fail("created " + className);
		}
		catch (APException ex) {
			// Only the cause's exact class is compared; a subclass would fail.
			assertEquals(cause, ex.getCause().getClass());
		}
	}
}
