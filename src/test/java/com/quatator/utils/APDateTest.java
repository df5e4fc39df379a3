/*
 * Checks APDate's parsing and formatting: six input forms, with date, time, T separator, fraction
 * or spaces, all give the same day; the formatting methods produce the patterns shown; impossible,
 * partial or differently formatted dates throw ParseException.
 */
package com.quatator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class APDateTest {

	@Test
	public void recognizedFormatsParseToTheSameDay() throws Exception {
		for (String text : new String[] { "2020-03-15", "03/15/2020", "2020-03-15 10:11:12", "2020-03-15T10:11:12",
				"2020-03-15 10:11:12.0", " 2020-03-15 " }) {
			assertEquals(text, "2020-03-15", new APDate(text).getStringDate());
		}
	}

	@Test
	public void formattingUsesTheApplicationFormats() throws Exception {
		APDate date = new APDate("2020-03-15T08:09:10");
		assertEquals("2020-03-15 08:09:10", date.getStringDateTime());
		assertEquals("2020-03-15T08:09:10", date.getXMLDateTime());
		assertEquals("03/15/2020", date.getStringDate(1));
		assertEquals("15.03.2020", date.getStringDate("dd.MM.yyyy"));
		// Format 0 is the one getStringDate(0) writes, so the round trip through the two-argument
		// constructor gives the same day.
		assertEquals("2020-03-15", new APDate(date.getStringDate(0), 0).getStringDate());
	}

	@Test
	public void invalidOrPartialDatesAreRejected() {
		// "2020-02-30" is rejected rather than rolled over into March, and trailing text such as
		// "x" isn't ignored.
		for (String text : new String[] { "2020-02-30", "2020-03-15x", "15/03/2020", "", "today" }) {
			try {
				new APDate(text);
				fail("accepted " + text);
			}
			catch (ParseException expected) {
				// expected
			}
		}
		try {
			// The one-argument constructor accepts "03/15/2020", but with format 0 required only
			// that format is tried.
			new APDate("03/15/2020", 0);
			fail("accepted a date in another format than the one asked for");
		}
		catch (ParseException expected) {
			// expected
		}
		}
}
