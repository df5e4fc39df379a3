/*
 * Tests Id: how text becomes an integer, long or string-based id; equality and hash codes across
 * the sources of a number; how id sets are joined for text; and the sort order.
 */
package com.quatator.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.TreeSet;

import org.junit.Test;

public class IdTest {

	@Test
	public void numericTextIsAnIntegerIdEqualToTheNumber() {
		// " 42 " yields the integer 42 and equals new Id(42) with the same hash code, and asString
		// gives it back without the spaces.
		Id fromText = new Id(" 42 ");
		assertTrue(fromText.isIntegerBased());
		assertEquals(42, fromText.intValue());
		assertEquals(new Id(42), fromText);
		assertEquals(new Id(42).hashCode(), fromText.hashCode());
		assertEquals(new Id(Integer.valueOf(42)), new Id(Long.valueOf(42L)));
		assertEquals("42", fromText.asString());
	}

	@Test
	public void kindsOfIds() {
		// 9876543210 is beyond the int range, so the text gives a long-based id.
		Id big = new Id("9876543210");
		assertTrue(big.isLongIntegerBased());
		assertEquals(9876543210L, big.longValue());
		Id guid = new Id("a1b2-c3");
		assertTrue(guid.isStringBased());
		try {
			guid.intValue();
			fail("text id gave an int");
		}
		catch (NumberFormatException expected) {
			// expected
		}
		try {
			new Id(new Object());
			fail("accepted an object");
		}
		catch (IllegalArgumentException expected) {
			// expected
		}
	}

	@Test
	public void setsAreJoinedWithTextIdsQuoted() {
		// Numeric ids stay bare, while text ids are single-quoted with any embedded quote doubled,
		// so o'k becomes 'o''k'. The LinkedHashSet keeps the order 1, 2, o'k.
		assertEquals("1,2,'o''k'", Id.idSetAsString(new LinkedHashSet<Id>(Arrays.asList(new Id(1), new Id("2"),
				new Id("o'k"))), ","));
	}

	@Test
	public void numericIdsOrderNumericallyBeforeTextIds() {
		// Numbers sort by value, so 9 comes before 10, which text order would not do, and the
		// numeric ids come before the text ids.
		TreeSet<Id> ids = new TreeSet<Id>(Arrays.asList(new Id("b"), new Id(10), new Id("9"), new Id("a")));
		assertEquals(Arrays.asList(new Id(9), new Id(10), new Id("a"), new Id("b")), Arrays.asList(ids.toArray()));
		assertNotEquals(new Id("10"), new Id("a"));
	}
}
