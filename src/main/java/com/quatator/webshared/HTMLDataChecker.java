package com.quatator.webshared;

import com.quatator.data.FieldElementName;
import com.quatator.fieldvalidation.validators.builtin.NumericValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.exception.InvalidHashException;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.utils.text.HtmlTransliterator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the means to store information about an html page. In
 * particular this class is used to track hash code values to determine whether
 * or not an html page has changed.
 *
 */
public class HTMLDataChecker {

	private final static Logger logger = LoggingManager.getLogger(HTMLDataChecker.class.getPackage().getName());
	/**
	 * Stays 0 until loadHashCodeFromRequest is called, so hasDataChanged compares against 0 until
	 * then.
	 */
	private int hashCodeFromRequest;
	private int hashCodeFromData;
	private final Page page;
	private final HTMLDataContainer htmlDataContainer;

	private static final int NEW_DATA_CALCULATION = 1;
	private static final int STORED_DATA_CALCULATION = 2;

	/**
	 * @param page
	 *            object from which to gather information about the fields found
	 *            on the page
	 * @param htmlDataContainer
	 *            object used as the source of data to be hashed
	 */
	public HTMLDataChecker(Page page, HTMLDataContainer htmlDataContainer) {
		this(page, htmlDataContainer, NEW_DATA_CALCULATION);
	}

	/**
	 * Constructor used when existing information is to be calculated.
	 * 
	 * @param page
	 *            object from which to gather information about the fields found
	 *            on the page
	 */
	public HTMLDataChecker(Page page) {
		this(page, null, STORED_DATA_CALCULATION);
	}

	/**
	 * The hash is computed once, here. Later changes to the page or the container do not affect
	 * it.
	 */
	private HTMLDataChecker(Page page, HTMLDataContainer htmlDataContainer, int calculationMethod) {
		super();
		this.page = page;
		this.htmlDataContainer = htmlDataContainer;
		calculateHashCode(calculationMethod);
	}

	/**
	 * @return the hash code calculated from the data
	 */
	public Integer getHashCode() {
		return new Integer(hashCodeFromData);
	}

	/**
	 * @return <code>true</code> if the data has changed
	 */
	public boolean hasDataChanged() {
		return hashCodeFromData != hashCodeFromRequest;
	}

	/**
	 * Stores the hash code value that was stored in the request. This is the
	 * previously calculated hash code value
	 * 
	 * @param hashCodeFromRequest
	 *            the stored hash code value
	 */
	public void loadHashCodeFromRequest(int hashCodeFromRequest) {
		this.hashCodeFromRequest = hashCodeFromRequest;
	}

	/**
	 * @param value
	 *            of the field
	 * @return the normalized value to use for the hash calculation
	 */
	private String normalizeFieldHashValue(String value) {
		// An empty value still adds one character, so field positions stay distinct. For example,
		// "ab","" gives "ab`", while "a","b" gives "ab".
		if (value.length() > 0) {
			return value;
		} else {
			return "`";
		}
	}

	/**
	 * This routine drives the action which needs to take place based on its
	 * associated calculation type code.
	 * 
	 * @param calcType
	 *            the code representing the calculation type
	 */
	private void calculateHashCode(int calcType) {
		// Values are concatenated with no separator, in page.getFields() order. The new-data and
		// stored-data hashes match only if both paths include the same fields in the same order.
		StringBuffer stringToHash = new StringBuffer();

		List<BaseElement> fields = page.getFields();
		String fieldName = null;
		String value = null;

		for (int i = 0; i < fields.size(); ++i) {
			BaseElement baseElement = fields.get(i);

			switch (calcType) {
			case NEW_DATA_CALCULATION:
				fieldName = baseElement.getElementName();
				if (fieldName == null) {
					continue;

				} else {
					// Data re-keyed by acord path is hashed only for the element it was associated
					// with. Other elements sharing that path are skipped so the value counts once.
					BaseElement associatedProcessSideField = htmlDataContainer.getAssociatedField(fieldName);

					/*
					 * If an associated element field is returned and it's not the
					 * current field pointer then we ignore since it's a different
					 * field element that's having the associated acord definition.
					 */
					if (associatedProcessSideField != null
							&& !associatedProcessSideField.getUniqueId().equals(baseElement.getUniqueId())) {
						continue;
					}
				}

				// A field missing from the container reads as "", and is then normalized to "`"
				// unless the field is excluded.
				String rawValue = htmlDataContainer.getStringValue(fieldName);

				/*
				 * Empty values of excluded fields are left out of the hash
				 * calculation.
				 */
				if (rawValue.length() == 0 && baseElement.isExcluded()) {
					continue;
				}

				value = normalizeFieldHashValue(rawValue);

				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("NEW DATA field name ==> " + fieldName + "   field value ==> " + value);
				}

				break;
			case STORED_DATA_CALCULATION:
				fieldName = baseElement.getElementName();
				// The stored path drops excluded fields whatever their value. The new-data path
				// above drops them only when they are empty.
				if (fieldName == null || baseElement.isExcluded()
						|| FieldElementName.containsSpecialPrefix(fieldName)) {
					continue;
				}
				value = baseElement.getValue();
				if (value == null) {
					continue;
				}

				// Stored values are decoded from HTML entities before normalizing, so they compare
				// equal to the raw request values.
				value = normalizeFieldHashValue(HtmlTransliterator.decode(value));

				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("STORED DATA field name ==> " + fieldName + "   field value ==> " + value);
				}

				break;
			default:
				break;
			}
			stringToHash.append(value);
		}

		// This is a 32-bit String hash, so different contents can produce the same code and read
		// as unchanged.
		hashCodeFromData = stringToHash.toString().hashCode();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("String to hash => " + stringToHash + "<== Hash code calculation => " + hashCodeFromData);
		}
	}

	/**
	 * @param hashValue
	 *            the supposed hash value
	 * @return the hash value as an integer
	 * @throws InvalidHashException
	 *             if the hash value is not numeric
	 */
	public static int validateHashValue(String hashValue) throws InvalidHashException {

		// A non-numeric value writes a security audit record and then throws. The audit needs a
		// logging context with a request on the current thread.
		if (NumericValidator.isNumeric(hashValue)) {
			return Integer.parseInt(hashValue);
		} else {
			String hashValueTamperedWithMsg = ResourceBundleManager.get().getExceptionText(
					"message.Security.HASHTamperedWith");
			String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(hashValueTamperedWithMsg, hashValue);
			InvalidHashException exception = new InvalidHashException(resolvedMsg);
			SecurityAuditor.writeAuditRecord(SecurityProfileManager.get().acquire(), LoggingContextStore
					.getLoggingContext().getRequest(), null, exception);
			throw exception;
		}

	}
}
