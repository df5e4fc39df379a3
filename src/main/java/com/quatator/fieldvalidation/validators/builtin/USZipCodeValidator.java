package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;

import java.util.Properties;

/**
 * This implementation of the RegExValidator base class works to verify the value associated with
 * ValidationContext is a US zip code in either the five digit or the five plus four digit format.
 *
 */
public class USZipCodeValidator extends RegExValidator {

	/**
	 * Five digit zip code pattern.
	 */
	private static final String US_ZIP_CODE_PATTERN_1 = "\\d{5}";
	/**
	 * Five plus four digit zip code pattern.
	 */
	private static final String US_ZIP_CODE_PATTERN2 = "\\d{5}-\\d{4}";

	/**
	 * private validator class that permits pattern specific individual validation.
	 *
	 */
	private static final class ValidUSZipCodePattern {

		/**
		 * length of the zip code pattern.
		 */
		private final int length;
		/**
		 * the actual pattern used to uniquely associate with the US zip code.
		 */
		private final String pattern;

		/**
		 * Constructor to initialize the object.
		 * @param length of the zip code part.
		 * @param pattern
		 */
		public ValidUSZipCodePattern( int length, String pattern ) {
			this.length = length;
			this.pattern = pattern;
		}

		/**
		 * This method returned the length of the zip pattern for validation.
		 * @return The length of the zip pattern associated with the instance.
		 */
		public int getLength() {
			return length;
		}

		/**
		 * This method accesses the pattern string associated with the instance.
		 * @return The pattern associated with this instance.
		 */
		public String getPattern() {
			return pattern;
		}

		/**
		 * This method performs the validation on the supplied value string with respect to the class instance.
		 * this method determines whether the value length is appropriate and if the value contains the associated
		 * pattern.
		 * @param value The value to check.
		 * @param regExValidator The validator used to search for the pattern.
		 * @return <code>true</code> if valid.
		 */
		public boolean isValid( String value, RegExValidator regExValidator ) {

			// The length test is needed because findPattern looks for the pattern anywhere in the
			// value. "123456" contains five digits but fails on length 5, and "12345-67890" fails
			// on length 10.
			return value.length() == getLength()
			&& regExValidator.findPattern(getPattern(), value );
		}

		/**
		 * This method is responsible for writing the accompaying JavaScript which contains the appropriate zipp-code pattern
		 * information.
		 * @param jsw The java script writer to write to.
		 */
		public void writeJavaScript( JavaScriptWriter jsw ) {

			jsw.beginLine( 1 );
			jsw.addContent( "if ( value.length == ");
			// This mirrors the server check: value.search finds a match anywhere, so the length
			// test does the same job here.
			jsw.addContent( getLength() );
			jsw.addContent( " && value.search(/");
			// The pattern goes into a /.../ regex literal, so it must contain no unescaped slash.
			// The Java "\\d" arrives in the script as \d.
			jsw.addContent( getPattern() );
			jsw.addContent( "/) > -1 ) return true;" );
			jsw.endLine();
		}
	}

	/**
	 * These validator instances are used to check specific zip code patterns.
	 */
	private static final ValidUSZipCodePattern
		VALID_US_ZIP_CODE_PATTERNS [] =
		new ValidUSZipCodePattern[] {
			new ValidUSZipCodePattern( 5, US_ZIP_CODE_PATTERN_1 ),
			new ValidUSZipCodePattern( 10, US_ZIP_CODE_PATTERN2 ),
		};

	/**
	 * Default error template for the INVALID responses.
	 */
	private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} must be in a valid US ZIP Code format";

	@Override
	protected String getDefaultErrorMessageTemplate( ValidationContext validationContext ) {
		return DEFAULT_ERROR_MESSAGE_TEMPLATE;
	}

	@Override
	protected Properties getVariableMapForErrorMessageTemplate( ValidationContext validationContext ){
		return createStartingMapWithFieldLabelVariable(validationContext);
	}

	@Override
	protected boolean isValid( ValidationContext validationContext ) {
		
		String value = validationContext.getValue();
		// An empty value passes; only a non-empty value has to match a pattern.
		if ( ! isEmpty( value ) ) {
			// The first pattern that matches accepts the value; false is returned only when none
			// match.
			for ( int ix=0 ; ix<VALID_US_ZIP_CODE_PATTERNS.length ; ++ix ) {
				if ( VALID_US_ZIP_CODE_PATTERNS[ix].isValid( value, this ) ) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	protected String getType() {
		return "USZipCode";
	}

	@Override
	protected int getJavaScriptParameterInfo() {
		return JavaScriptWriter.NO_PARAMETER;
	}

	@Override
	protected void appendJavaScriptValidationBody( JavaScriptMethodBodyInfo jsmi ) {

		JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

		jsw.beginLine( 1 );
		// An empty value passes, as it does in isValid on the server.
		jsw.addContent( "if (value.length == 0) return true;" );
		jsw.endLine();
		for ( int ix=0 ; ix<VALID_US_ZIP_CODE_PATTERNS.length ; ++ix ) {
			VALID_US_ZIP_CODE_PATTERNS[ix].writeJavaScript( jsw );
		}
		jsw.beginLine( 1 );
		// This is reached only when no pattern line above returned true.
		jsw.addContent( "return false;" );
		jsw.endLine();
	}

	@Override
	protected String getJavaScriptMethodName() {
		return "validation_USZipCode";
	}
}
