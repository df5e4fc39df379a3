package com.quatator.pdf;

/**
 * Helpers for the names of fields in PDF forms.
 */
public final class PDFFormUtility {

	private PDFFormUtility() {
	}

	/**
	 * Builds the counter that tells repeated occurrences of a field apart in its PDF field name,
	 * counting in letters as spreadsheet columns do: 0 is "A", 25 is "Z", 26 is "AA", 27 is "AB".
	 * @param index the occurrence, from 0
	 * @return the letter counter
	 */
	public static String getELabelCounter(int index) {
		if (index < 0) {
			throw new IllegalArgumentException("Negative field counter index: " + index);
		}
		StringBuilder counter = new StringBuilder();
		for (int rest = index + 1; rest > 0; rest = (rest - 1) / 26) {
			counter.insert(0, (char) ('A' + (rest - 1) % 26));
		}
		return counter.toString();
	}
}
