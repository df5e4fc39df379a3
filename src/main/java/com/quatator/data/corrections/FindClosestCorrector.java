package com.quatator.data.corrections;

import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.optionutils.OptionEntry;

/**
 * A corrector that selects the closest match in a field's value list for corrective actions.
 * 
 */
public class FindClosestCorrector extends BaseListCorrector {

	private final static IDataValueCorrector SINGLETON = new FindClosestCorrector();
	
	/**
	 * Obtain the singleton instance of this class.
	 * @return The singleton instance.
	 */
	public static IDataValueCorrector getInstance() {
		return SINGLETON;	
	}

	/**
	 * Singleton
	 */
	protected FindClosestCorrector() {
		// Singleton
	}

	/**
	 * @param values The string values to examine.
	 * @return True if every member of the supplied array of strings has a numeric equivalent.
	 */
	protected static boolean allTokensAreNumeric(String[] values) {
		// An empty token array counts as non-numeric, so callers get null rather than a
		// zero-length result.
		if (values.length == 0) {
			return false;
		}
		for (int ix = 0; ix < values.length; ix++) {
			if (getNumericEquivalent(values[ix]) == null) {
				return false;
			}
		}
		return true;			
	}

	/**
	 * Read a list entry and pull out all of the numeric information.
	 * @param listValue The list value detail to examine.
	 * @return The numeric values associated with the supplied string.
	 */
	protected static double[] getNumericValues(String listValue) {
		// Splits on every character that is not a digit or dot, so "250/500" yields [250, 500].
		// String.split drops trailing empty tokens.
		String[] values = listValue.split("[^\\d\\.]");
		if (!allTokensAreNumeric(values)) {
			return null;
		}
		double[] numericValues = new double[values.length];
		for (int ix = 0; ix < numericValues.length; ix++) {
			double numericValue = 0;
			if (values[ix] != null && values[ix].length() > 0) {
				Double numObject = getNumericEquivalent(values[ix]);
				if (numObject != null) {
					numericValue = numObject.doubleValue();
				} else {
					LOGGER.severe("Could not convert value: " + values[ix] + " to a numeric value defaulting to zero");
				}
			}
			numericValues[ix] = numericValue;
		}
		return numericValues;
	}

	/**
	 * @param values The numeric values to sum.
	 * @return The sum of the supplied values.
	 */
	protected static double sum(double[] values) {
		double returnVal = 0;
		for (int ix = 0; ix < values.length; ix++) {
			returnVal += values[ix];
		}
		return returnVal ;
	}

	/**
	 * A candidate is definitely a match if it is exactly equal to the current value.<br />
	 * A candidate is a viable match if it moves in the configured direction (up or down)<br />
	 * A match is a viable match with the minimal distance between it and the current value.<br />
	 * @return The closest match. If there are no viable matches, the largest (direction up) or smallest
	 *         entry is returned when a cap applies, otherwise nothing is returned.
	 */
	@Override
	protected OptionEntry findMatch(String currentListValue, OptionEntry[] entries, CorrectionElement correctionElement) {

		int direction = determineDirection(correctionElement);
		boolean applyCap = applyCap(correctionElement);

		double[] currentValues = getNumericValues(currentListValue);
		// If the current value has no numeric reading, no entry is chosen.
		if (currentValues == null) {
			return null;
		}
		// Values are compared by the sum of their numeric parts, e.g. "100/300" counts as 400.
		double currentValue = sum(currentValues);
		
		OptionEntry closestEntry = null;
		// The extremes are tracked only for the cap fallback below.
		OptionEntry smallestEntry = null;	double smallest = Double.MAX_VALUE;
		OptionEntry largestEntry = null;	double largest = -Double.MAX_VALUE;
		double retainedDifference = Double.MAX_VALUE;
		for (int ix = 0; ix < entries.length; ix++) {
			OptionEntry entry = entries[ix];
			double[] listValues = getNumericValues(entry.getValue());
			if (listValues != null) {
				double candidateValue = sum(listValues);
				if (candidateValue < smallest) {
					smallest = candidateValue;
					smallestEntry = entry;
				}
				if (candidateValue > largest) {
					largest = candidateValue;
					largestEntry = entry;
				}
				// diff is negative when the candidate is above the current value. Direction 1
				// accepts only higher entries and -1 only lower ones, and an exact match is always
				// accepted. Any other direction value accepts exact matches only.
				double diff = currentValue - candidateValue;
				boolean isCandidate = false;
				// Direction 1 is up, -1 is down
				if (direction == DIRECTION_UP && diff < 0) {
					isCandidate = true;
				} else if (direction == DIRECTION_DOWN && diff > 0) {
					isCandidate = true;
				} else if (diff == 0) {
					isCandidate = true;
				} 
				if (isCandidate) {
					diff = Math.abs(diff);
					// Strict less-than keeps the earliest entry when two candidates are equally
					// close.
					if (diff < retainedDifference) {
						retainedDifference = diff;
						closestEntry = entry;
					}
				}
			}			
		}
		// The cap is used only when no entry lies in the configured direction: the largest entry
		// for direction 1, the smallest otherwise.
		if (applyCap && closestEntry == null) {
			if (direction == DIRECTION_UP) {
				return largestEntry;
			} else {
				return smallestEntry;
			}				
		} 
		return closestEntry;
	}	
}
