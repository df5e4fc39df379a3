package com.quatator.data.corrections;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.trandef.validation.ValidationResult;

/**
 * This Corrector attempts to find a closest match within the list provided
 * using varying degrees of Best Match.
 *
 */
public class BestMatchCorrector extends BaseListCorrector {

	/**
	 * One shared instance serves all callers; the class holds no instance fields.
	 */
	private final static IDataValueCorrector SINGLETON = new BestMatchCorrector();

	/**
	 * Provides access to the singleton for this corrector.
	 *
	 * @return The sigleton Corrector.
	 */
	public static IDataValueCorrector getInstance() {
		return SINGLETON;
	}

	protected BestMatchCorrector() {
	}

	/**
	 * Return true if the currentValue is contained within the listValue or vice verse,
	 * ignoring case.
	 *
	 * @param currentValue
	 * @param listValue
	 * @return true if either value can be found in the other.
	 *
	 */
	protected boolean oneFoundInOther(final String currentValue, final String listValue) {

		// Both arguments must be non-null. An empty string is contained in every string, so an
		// empty value on either side returns true. For example, "auto" against "Automobile" also
		// returns true.
		final String listValueLowerCased = listValue.toLowerCase();
		final String currentValueLoweCased = currentValue.toLowerCase();
		if (listValueLowerCased.indexOf(currentValueLoweCased) > -1) {
			return true;
		}
		if (currentValueLoweCased.indexOf(listValueLowerCased) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Return true if the listValue starts with a prefix of the proposedValue that is
	 * longer than minimumCharsAccepted characters, ignoring case.
	 *
	 * @param listValue
	 * @param proposedValue
	 * @param minimumCharsAccepted
	 * @return true if matches within the proposedValue
	 *
	 */
	protected boolean matchCloseEnough(final String listValue, final String proposedValue, int minimumCharsAccepted) {

		// Prefixes are cut from proposedValue and tested against listValue, longest first. With a
		// minimum of 3, "Massachusets" fails at full length but matches "Massachusetts" on its
		// first 11 characters.
		final String listValueLowerCased = proposedValue.toLowerCase();
		final String trialValueLowerCased = listValue.toLowerCase();
		// Values below -1 are raised to -1. At -1 the empty prefix is tried, and it matches any
		// listValue. A proposedValue no longer than the minimum never matches.
		minimumCharsAccepted = (minimumCharsAccepted < -1) ? -1 : minimumCharsAccepted;
		for (int i = listValueLowerCased.length(); i > minimumCharsAccepted; i--) {
			final String trialValue = listValueLowerCased.substring(0, i);
			if (trialValueLowerCased.startsWith(trialValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes a currentValue and a list to find a match. The current algorithm
	 * ----------------
	 * TRIAL 1: will try the match to the value widget using straight forward equalsIgnoreCase checks
	 * FAIL -> TRIAL 2: will try value as a double to the listValue if it is a numeric value with minor formatting issues
	 * FAIL -> TRIAL 3: will try the match to the display widget using straight forward equalsIgnoreCase checks
	 * FAIL -> TRIAL 4: will try to match inclusion of either the widget or display string based on liberty settings
	 * FAIL -> TRIAL 5: will try the match in degrees based on liberty settings
	 * FAIL -> return null
	 * ----------------
	 * @param currentValue
	 * @param list
	 * @param correctionElement
	 * @return The match if found, null otherwise.
	 */
	@Override
	protected OptionEntry findMatch(final String currentValue, final OptionEntry[] list, final CorrectionElement correctionElement) {

		// A null current value is never corrected.
		if (currentValue == null) {
			return null;
		}

		// The value is parsed once for the whole loop. It is null when the current value is not
		// numeric, which skips trial 2.
		final Double numericListValue = getNumericEquivalent(currentValue);

		// Obtain the liberty indicator
		final int liberty = determineLiberty(correctionElement);

		// All trials run on one entry before the next entry is tried. A loose match on an early
		// entry therefore wins over an exact match on a later one.
		for (int i = 0; i < list.length; i++) {
			final OptionEntry entry = list[i];
			final String listValue = entry.getValue();
			/*
			 * Entries without a value attribute (e.g. section headings) are not
			 * considered as potential corrections.
			 */
			if (listValue != null) {
				// TRIAL 1 (see JavaDoc)
				if (listValue.equalsIgnoreCase(currentValue)) {
					return entry;
				}

				// TRIAL 2 (see JavaDoc)
				if (numericListValue != null) {
					try {
						// Numeric equality lets "1.50" match a list value of "1.5".
						final Double proposedNumericValue = getNumericEquivalent(listValue);

						if (proposedNumericValue != null && numericListValue.equals(proposedNumericValue)) {
							return entry;
						}
					} catch (NumberFormatException numFormatExp) {
						// Ignored; the next trial is attempted
					}
				}

				// TRIAL 3 (see JavaDoc)
				final String listDisplayText = entry.getDisplayText();
				if (listDisplayText.equalsIgnoreCase(currentValue)) {
					return entry;
				}

				// TRIAL 4 (see JavaDoc)
				if ((liberty != LIBERTY_CONSERVATIVE) && !BaseValidator.checkIsEmpty(listValue)){
					// If the listValue isn't empty and the entirety of one string
					// exists within the other -- hence, the use of the oneFoundInOther.

					if (currentValue != null && oneFoundInOther(currentValue, listValue)) {
						// Under moderate or liberal liberty, an empty current value is contained
						// in every value, so the first entry reaching this trial is returned.
						return entry;
					}
					if (currentValue != null && oneFoundInOther(currentValue, listDisplayText)) {
						return entry;
					}

					// TRIAL 5 (see JavaDoc)
					if (liberty != LIBERTY_MODERATE) {
						// This is reached only under LIBERTY_LIBERAL. A threshold of 3 requires at
						// least 4 leading characters in common.
						if (currentValue != null && matchCloseEnough(listValue, currentValue, 3)) {
							return entry;
						}
						if (currentValue != null && matchCloseEnough(listDisplayText, currentValue, 3)) {
							return entry;
						}
					}
				}
			}
		}
		// This is also the result for an empty list.
		return null;
	}

	/**
	 * In addition to the inherited implementation, this Corrector with check the underlying
	 * document to see if it needs correcting as it operates.
	 */
	@Override
	public boolean correctDataValue(final String uniqueFieldId,
									final String acordDataId,
									final String currentFieldValue,
									final AggregateDataContainer sourceDataContainer,
									final CorrectionElement correctionElement,
									final ValidationResult relatedValidationResult,
									final TransactionDataContainer sourceTransactionDataContainer,
									final TransactionDataContainer prototypeTransactionDataContainer,
									final TransactionCorrectionReport transactionCorrectionReport) {

		final boolean updatedField = super.correctDataValue(uniqueFieldId, acordDataId, currentFieldValue, sourceDataContainer, correctionElement, relatedValidationResult, sourceTransactionDataContainer, prototypeTransactionDataContainer, transactionCorrectionReport);

		if (updatedField) {
			// The original document is updated only when the field write was actually applied.
			updateOriginalValue(sourceTransactionDataContainer, sourceDataContainer, acordDataId, correctionElement);
		}

		return updatedField;
	}
}
