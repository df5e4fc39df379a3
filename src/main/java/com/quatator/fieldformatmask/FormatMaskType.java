package com.quatator.fieldformatmask;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleProperty;
import com.quatator.utils.text.StringUtilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Enumerates different types of format masks available in the project. Each enumeration constant
 * is associated with a specific format mask type, its default mask pattern, and additional attributes.
 * This enum is used to provide a standardized way to format data such as dates, phone numbers, 
 * social security numbers, custom formats, and more.
 * <p>
 * The enumeration provides methods to retrieve the format mask, check if it supports masking,
 * get format information, and format values accordingly. It also maintains a mapping of type 
 * identifiers to enumeration constants for quick lookup.
 * </p>
 */
public enum FormatMaskType {
    
    // Date formats using specific patterns for ACORD and US formats
    ACORD_DATE_FORMAT("ACORDDateFormat","####-##-##", true, null),
	/**
	 * Unlike the ACORD and US variants, this type reads a localized mask from the resource bundle
	 * and keeps the pattern here only as the fallback.
	 */
	US_DATE_FORMAT("USDateFormat", "##-##-####", true, null),
	DATE("date", "##-##-####", true,  ILocaleConstants.DATE_FORMAT_MASK_PROPERTY),
	TIME("time", "##:##", true, ILocaleConstants.TIME_FORMAT_MASK_PROPERTY),
	PHONE("phone", "(###) ###-####", true, ILocaleConstants.PHONE_FORMAT_MASK_PROPERTY),
	SSN("ssn", "###-##-####", true, null),
	FEIN("fein", "##-#######", true, null),
	US_ZIP_CODE_SHORT("USZipCodeShort", "#####", true, null),
	US_ZIP_CODE_LONG("USZipCodeLong", "#####?-####", true, null),
    POSTAL_CODE("postalCode", "#####", true, ILocaleConstants.POSTAL_CODE_FORMAT_MASK_PROPERTY),
    /**
     * The default mask is empty and there is no bundle property, so formatting with this type's
     * own mask applies an empty pattern unless an override mask is passed.
     */
    CUSTOM_MASK("customMask", "", true, null),
	/**
	 * From here on supportsMask is false, so isFormatCharacter treats letters as well as
	 * punctuation as format characters.
	 */
	US_DOLLARS("USDollars", "$###,###", false, null),
	INTEGER("integer", "###,###", false, ILocaleConstants.INTEGER_FORMAT_MASK_PROPERTY),
	DECIMAL("decimal", "###,###.##", false, ILocaleConstants.DECIMAL_FORMAT_MASK_PROPERTY),
	CURRENCY("currency", "$###,###.##", false, ILocaleConstants.CURRENCY_FORMAT_MASK_PROPERTY),
	CUSTOM_NUMERIC("customNumeric", "", false, null);
    
    // Map to store formatMaskTypes for quick lookup by type string
    private static final Map<String, FormatMaskType> FORMAT_TYPE_MAP = new HashMap<>();

    // Static block to initialize the map with all defined FormatMaskType constants
    static {
        // Keys are the type strings, which are all distinct here; a repeated type string would
        // silently replace the earlier constant in the map.
        for (FormatMaskType type : FormatMaskType.values()) {
            FORMAT_TYPE_MAP.put(type.getType(), type);
        }
    }
    
    private final String type;
    private final String mask;
    private final boolean supportsMask;
    private final ResourceBundleProperty formatMaskPropertyName;
	
    /**
     * Constructs a new FormatMaskType with the specified values.
     * 
     * @param type The type string identifying the mask type.
     * @param mask The default mask pattern.
     * @param supportsMask Whether this type supports character masking.
     * @param formatMaskPropertyName Resource bundle property holding a localized mask, or null.
     */
    FormatMaskType(String type, String mask, boolean supportsMask, ResourceBundleProperty formatMaskPropertyName) {
        this.type = type;
        this.mask = mask;
        this.supportsMask = supportsMask;
        this.formatMaskPropertyName = formatMaskPropertyName;
    }

    public String getType(){
    	return type;
    }
    
    /** 
     * @return the formatMask
     */
    public String getFormatMask() {
    	// The bundle value wins when present; the built-in mask is passed as the fallback value.
    	if (formatMaskPropertyName != null) {
    		return ResourceBundleManager.get().getString(formatMaskPropertyName, mask);
    	}
        return mask;
    }

	/**
	 * @return the supportsMask
	 */
	public boolean supportsMask() {
		return supportsMask;
	}
	
	/**
	 * Determines if the given character is a format character based on the mask support.
	 * If supportsMask is true, a format character is one that is not part of the
	 * standard alphabet or digits. Otherwise, a format character is one that is not
	 * a digit.
	 *
	 * @param c The character to check.
	 * @return True if the character is considered a format character based on the
	 *         mask support, false otherwise.
	 */
	public boolean isFormatCharacter(char c) {
		// '#' is neither a letter nor a digit, so mask placeholders count as format characters
		// too; in "(###) ###-####" every character except none is a format character.
		if (supportsMask()) {
			return !Character.isAlphabetic(c) && !Character.isDigit(c);
		}
		// Numeric types keep only digits, so letters, signs and separators all count as format
		// characters.
		return !Character.isDigit(c);
	}
	
	
	/**
	 * Get a FormatInfo object for the given locale. The FormatInfo object will provide
	 * localized Grouping and Decimal separator (thousands and fraction respectively), prefix (such as currency), and supports overriding
	 * the format mask.
	 * @param locale Locale to be used to construct a FormatInfo object.
	 * @return FormatInfo object that will provide localized maxmiumFractionDigits, groupingSize,positivePrefix, decimalSeparator, and grouping separator
	 */
	public FormatInfo getFormatInfo(Locale locale) {
		return getFormatInfo(locale, null);
	}
	
	/**
	 * Get a FormatInfo object for the given locale. The FormatInfo object will provide
	 * localized Grouping and Decimal separator (thousands and fraction respectively), prefix (such as currency),
	 * and supports overriding the format mask.
	 * @param locale Locale to be used to construct a FormatInfo object.
	 * @param overrideFormatMask Override for defined default format mask.
	 * @return FormatInfo object that will provide localized maxmiumFractionDigits, groupingSize,positivePrefix, decimalSeparator, and grouping separator
	 */
	public FormatInfo getFormatInfo(Locale locale, String overrideFormatMask) {
		
		// The cast throws ClassCastException if the locale's provider returns a NumberFormat that
		// is not a DecimalFormat.
		DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(
				locale);
		if (overrideFormatMask != null) {
			// applyPattern throws IllegalArgumentException when the override is not a valid
			// DecimalFormat pattern.
			decimalFormat.applyPattern(overrideFormatMask);
		} else {
			decimalFormat.applyPattern(getFormatMask());
		}
		// The pattern fixes digits, grouping and prefix, while the separators come from the
		// locale's symbols. For example, "$###,###.##" gives 2 fraction digits, grouping size 3
		// and prefix "$", with '.' and ',' for Locale.US or ',' and '.' for Locale.GERMANY.
		return new FormatInfo(decimalFormat.getMaximumFractionDigits(), 
				decimalFormat.getGroupingSize(), 
				decimalFormat.getPositivePrefix(),
				decimalFormat.getDecimalFormatSymbols().getDecimalSeparator(),
				decimalFormat.getDecimalFormatSymbols().getGroupingSeparator());
	}
	
	
	
	/**
	 * Formats the value with this type's format mask.
	 * @param value the numeric value to format
	 * @param locale the locale used for formatting
	 * @return the formatted value, or the value itself when it is empty
	 */
	public String getFormatMaskElement(String value, Locale locale) {
		return getFormattedValue(value, locale, null);
	}
	
	/**
	 * Null or empty values are returned unchanged. Anything else must parse as a double or
	 * NumberFormatException is thrown, and integers above 2^53 lose precision. For example,
	 * "1234567.891" with "###,###.##" in Locale.US gives "1,234,567.89".
	 */
	public String getFormattedValue(String value, Locale locale, String overrideFormatMask) {
		if (StringUtilities.isEmpty(value)) {
			return value;
		}
		DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(locale);
		if (overrideFormatMask != null) {
			decimalFormat.applyPattern(overrideFormatMask);
		} else {
			decimalFormat.applyPattern(getFormatMask());
		}
		
		return decimalFormat.format(Double.valueOf(value));
	}
	
	/**
	 * Retrieves the FormatMaskType associated with the specified type string.
	 * 
	 * @param type The type string to look up in the map.
	 * @return The corresponding FormatMaskType, or null if no match is found.
	 */
	public static FormatMaskType getFormatMaskType(String type) {
		// Lookup is case-sensitive; an unknown or null type yields null.
		return FORMAT_TYPE_MAP.get(type);
	}
	
	/**
	 * Retrieves the map of all FormatMaskType enumerations with their type as the key.
	 * 
	 * @return A map of type strings to their corresponding FormatMaskType enumerations.
	 */
	public static Map<String, FormatMaskType> getAllFormatMaskType() {
	    // The internal map itself is returned, so any change made through it alters later
	    // getFormatMaskType lookups.
	    return FORMAT_TYPE_MAP;
	}
	
	/**
	 * This class represents information about a number format, including
	 * the maximum number of fraction digits, the size of the grouping,
	 * the positive prefix, the decimal separator, and the grouping separator.
	 */
	public class FormatInfo {
		
		int maximumFractionDigits;
		int groupingSize;
		String positivePrefix;
		char decimalSeparator;
		char groupingSeparator;
		
		/**
		 * Constructs a FormatInfo with the specified values.
		 *
		 * @param maximumFractionDigits The maximum number of fraction digits allowed.
		 * @param groupingSize The number of digits in each group.
		 * @param positivePrefix The prefix for positive numbers.
		 * @param decimalSeparator The decimal separator character.
		 * @param groupingSeparator The grouping separator character.
		 */
		public FormatInfo(int maximumFractionDigits, int groupingSize, String positivePrefix,
				char decimalSeparator, char groupingSeparator) {
			this.maximumFractionDigits = maximumFractionDigits;
			this.groupingSize = groupingSize;
			this.positivePrefix = positivePrefix;
			this.decimalSeparator = decimalSeparator; 
			this.groupingSeparator = groupingSeparator; 
		}
		
		/**
		 * @return The maximum number of fraction digits allowed.
		 */
		public int getMaximumFractionDigits() {
			return maximumFractionDigits;
		}
		
		/**
		 * @return The size of each group in the number.
		 */
		public int getGroupingSize() {
			return groupingSize;
		}
		
		/**
		 * @return The prefix for positive numbers.
		 */
		public String getPositivePrefix() {
			return positivePrefix;
		}

		/**
		 * @return The decimal separator character.
		 */
		public char getDecimalSeparator() {
			return decimalSeparator;
		}

		/**
		 * @return The grouping separator character.
		 */
		public char getGroupingSeparator() {
			return groupingSeparator;
		}
	}
}
