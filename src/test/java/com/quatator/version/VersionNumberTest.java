/*
 * Checks VersionNumber: parts compare as numbers, trailing zero parts are ignored by compareTo,
 * equals and hashCode, UNKNOWN sorts before every version while equal to none, malformed text
 * throws IllegalArgumentException, and normalize turns dots into underscores.
 */
package com.quatator.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VersionNumberTest {

	@Test
	public void partsCompareNumerically() {
		// 10 is greater than 9 as a number, although "1.10" sorts before "1.9" as text.
		assertTrue(new VersionNumber("1.10").compareTo(new VersionNumber("1.9")) > 0);
		assertTrue(new VersionNumber("2").compareTo(new VersionNumber("1.99.99")) > 0);
		assertTrue(new VersionNumber("1.2.1").compareTo(new VersionNumber("1.2")) > 0);
	}

	@Test
	public void trailingZerosDoNotMatter() {
		assertEquals(0, new VersionNumber("1.2").compareTo(new VersionNumber("1.2.0")));
		assertEquals(new VersionNumber("1.2"), new VersionNumber("1.2.0"));
		assertEquals(new VersionNumber("1.2").hashCode(), new VersionNumber("1.2.0").hashCode());
		// Only zero parts at the end are ignored: the 20 of "1.20" is compared as 20, not 2.
		assertNotEquals(new VersionNumber("1.2"), new VersionNumber("1.20"));
	}

	@Test
	public void unknownSortsBeforeEveryVersion() {
		List<VersionNumber> versions = new ArrayList<VersionNumber>(Arrays.asList(new VersionNumber("5.0.0.0"),
				VersionNumber.UNKNOWN, new VersionNumber("0"), new VersionNumber("1.0")));
		Collections.sort(versions);
		// getDefaultVersion takes the place of "1.0" in the sorted list, so it equals that
		// version.
		assertEquals(Arrays.asList(VersionNumber.UNKNOWN, new VersionNumber("0"), VersionNumber.getDefaultVersion(),
				new VersionNumber("5")), versions);
		assertNotEquals(VersionNumber.UNKNOWN, new VersionNumber("0"));
	}

	@Test
	public void malformedVersionsAreRejected() {
		// null is rejected with the same exception as the malformed texts.
		for (String text : new String[] { "", "1.", ".1", "1..2", "v1", "1.a", null }) {
			try {
				new VersionNumber(text);
				fail("accepted " + text);
			}
			catch (IllegalArgumentException expected) {
				// expected
			}
		}
		// Surrounding spaces are trimmed before parsing, and each dot becomes an underscore.
		assertEquals("5_0_1", new VersionNumber(" 5.0.1 ").normalize());
	}
}
