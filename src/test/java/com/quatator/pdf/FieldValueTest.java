/*
 * Checks the value holders used in filling PDF forms. A FieldValue keeps one entry for each added
 * occurrence, null and empty ones included. It counts as having a value only once a non-empty
 * entry exists. A CheckBoxGroupValue picks the box of a group whose true value matches its own.
 * PDFFormUtility turns a zero-based index into a letter counter.
 */
package com.quatator.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatator.pdf.resource.CheckBox;
import com.quatator.pdf.resource.CheckBoxGroup;

import org.junit.Test;

/**
 * A PDF field value holds one value per occurrence, and a check box group value picks the box of
 * its value; repeated fields are told apart by letter counters.
 */
public class FieldValueTest {

	@Test
	public void valuesAndEmptiness() {
		FieldValue value = new FieldValue();
		assertFalse(value.hasValue());
		assertNull(value.getValue());
		value.addValue(null);
		value.addValue("");
		assertFalse("empty values are no value", value.hasValue());
		value.addValue("Smith");
		assertTrue(value.hasValue());
		// Null and empty entries still count as occurrences, so three additions give a count of 3.
		assertEquals(3, value.getCount());
		assertEquals("", value.getValue());
		// Indexes are zero-based, so the third addition, Smith, is at 2.
		assertEquals("Smith", value.getValue(2));
	}

	@Test
	public void groupPicksTheBoxOfItsValue() {
		CheckBox yes = new CheckBox();
		yes.setTrueValue("Y");
		CheckBox unknown = new CheckBox();
		unknown.setTrueValue("");
		CheckBoxGroup group = new CheckBoxGroup("smoker");
		group.addCheckBox(yes);
		group.addCheckBox(unknown);
		CheckBoxGroupValue value = new CheckBoxGroupValue();
		value.addValue("Y");
		assertSame(yes, value.getCheckBox(group));
		CheckBoxGroupValue other = new CheckBoxGroupValue();
		other.addValue("N");
		assertSame("an unmatched value falls back to the box without a value", unknown, other.getCheckBox(group));
	}

	@Test
	public void counters() {
		// Counters run like spreadsheet columns: 0 is A and 25 is Z, 26 rolls over to AA, 51 is AZ
		// and 52 is BA.
		assertEquals("A", PDFFormUtility.getELabelCounter(0));
		assertEquals("Z", PDFFormUtility.getELabelCounter(25));
		assertEquals("AA", PDFFormUtility.getELabelCounter(26));
		assertEquals("AZ", PDFFormUtility.getELabelCounter(51));
		assertEquals("BA", PDFFormUtility.getELabelCounter(52));
	}
}
