package com.quatator.data;

import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to analyze and manipulate the various aspects of a field
 * element name.
 * 
 * 
 */
public class FieldElementName {

    /** The un-manipulated (raw) field element name from the data source. */
    private String rawFieldElementName;

    /** The data collection name which this name belongs to. */
    private String dataCollectionName;

    /** The unqualified (special prefix stripped off) field element name. */
    private String unqualifiedFieldElementName;

    /** Does this field's name contain a special prefix? */
    private boolean containsSpecialPrefix;

    /** Is the field a valid name? */
    private boolean isValid;

    /** The length of the special index prefix. */
    private static final int LENGTH_OF_SPECIAL_PREFIX = IDataConstants.INDEX_PREFIX.length();

    /**
     * Bootstrap the metadata parameter whitelist.
     * 
     * @return the whitelist encapsulated in a Set.
     */
    private static Set<String> initializeKnownMetaDataParametersMap() {
        // META_DATA_PARAMETERS whitelist
        String[] metaDataParmsWhiteList = { "TRANSACTION_NAME", "PAGE_NAME", "METHOD", "FIRST_TIME", "EDIT",
                "PAGE_TYPE", "DELETE", "COPY", "PAGE_ACTION", "RECOVER", "RESET_RECOVER_PARAMETER", "NEXT",
                "WORKITEMID", "rnd", "NEW_PAS_REQUEST", "HASH", "DATA_CHANGED", "force_view_on_upload" };

        // Duplicates in the array would collapse in the set, and the order of the entries does not
        // matter.
        Set<String> metaDataParameters = new HashSet<String>();
        for (String metaDataParm : metaDataParmsWhiteList) {
            metaDataParameters.add(metaDataParm);
        }
        metaDataParameters.add(AppProperties.getAppProperties().getStringProperty("security.csrf_token_name", "CSRF_TOKEN"));
        return metaDataParameters;
    }

    /** The known meta data parameters. */
    private static Set<String> META_DATA_PARAMETERS = initializeKnownMetaDataParametersMap();

    /**
     * Default constructor.
     */
    public FieldElementName() {
    }

    /**
     * Full constructor accepting the {@code rawFieldElementName} and a
     * {@code dataCollectionName}.
     * 
     * @param rawFieldElementName The string value of the field element name.
     * @param dataCollectionName The data collection name.
     */
    public FieldElementName(String rawFieldElementName, String dataCollectionName) {
        initialize(rawFieldElementName, dataCollectionName);
    }

    /**
     * Initializes the {@code FieldElementName}.
     * 
     * @param rawFieldElementName The string value of the field element name.
     * @param dataCollectionName The data collection name.
     */
    public void initialize(String rawFieldElementName, String dataCollectionName) {
        this.rawFieldElementName = rawFieldElementName;
        this.dataCollectionName = dataCollectionName;
        this.unqualifiedFieldElementName = rawFieldElementName;
        containsSpecialPrefix = containsSpecialPrefix(rawFieldElementName);
        if (containsSpecialPrefix) {
            // Strips the prefix plus one more character, for example "INDEX" followed by one
            // separator and "Amount" gives substring(6), "Amount". A prefixed name therefore needs
            // at least one character after "INDEX", or substring throws.
            this.unqualifiedFieldElementName = rawFieldElementName.substring(LENGTH_OF_SPECIAL_PREFIX + 1);
        }

        // Validity is judged on the raw name, not the stripped one, and is fixed here; it is not
        // recomputed later.
        isValid = isValidFieldElementName(rawFieldElementName, dataCollectionName);
    }

    /**
     * Starts with the original value prefix.
     * 
     * @return true if this {@code rawFieldElementName} starts with an original value prefix.
     */
    public boolean isAnOriginalValue() {
        // Needs initialize or the full constructor first; after the default constructor the raw
        // name is null and this throws.
        return rawFieldElementName.startsWith(IDataConstants.ORIGINAL_VALUE_PREFIX);
    }

    /**
     * Checks to see if the FieldElementName is a raw value as indicated by its
     * prefix (_CONTROL_.RV.)
     * 
     * @return true if this {@code rawFieldElementName} starts with a raw value
     *         prefix.
     */
    public boolean isRawValue() {
        // Like isAnOriginalValue, this needs a non-null raw name.
        return rawFieldElementName.startsWith(IDataConstants.RAW_VALUE_PREFIX);
    }

    /**
     * Does the field name have a special INDEX prefix?
     * 
     * @return true if this {@code rawFieldElementName} has such prefix.
     */
    public boolean hasSpecialPrefix() {
        return containsSpecialPrefix;
    }

    /**
     * Get the raw field name passed in to the constructor.
     * 
     * @return the raw string value passed in to the constructor.
     */
    public String getRawFieldElementName() {
        return rawFieldElementName;
    }

    /**
     * Returns if the given field element name was valid.
     * 
     * @return true if the name was valid
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Get the field name after removing any prefixes. If no prefixes
     * exist then the raw field name will be returned.
     * 
     * @return the unqualified name.
     */
    public String getUnqualifiedFieldElementName() {
        return unqualifiedFieldElementName;
    }

    /**
     * Does the field name have a special INDEX prefix?
     * 
     * @param rawFieldElementName The raw field element name.
     * 
     * @return true if {@code rawFieldElementName} has such prefix; false
     *         otherwise.
     */
    public static boolean containsSpecialPrefix(String rawFieldElementName) {
        if (rawFieldElementName == null) {
            return false;
        }
        // A plain case-sensitive prefix test, so any name that merely begins with "INDEX" counts,
        // while "index..." does not.
        return rawFieldElementName.startsWith(IDataConstants.INDEX_PREFIX);
    }

    /**
     * Checks to see if the {@code rawFieldElementName} is a valid field element name.
     * 
     * @param rawFieldElementName The raw field element name.
     * @param dataCollectionName The data collection name.
     * @return true if a valid field element name
     */
    public static boolean isValidFieldElementName(String rawFieldElementName, String dataCollectionName) {
        if (StringUtilities.isEmpty(rawFieldElementName)) {
            return false;
        }
        // Field element names that contain '.' are partial xpath expressions
        // and therefore valid. Otherwise the name is valid unless it is one of
        // the known metadata parameters in META_DATA_PARAMETERS
        // (for example PAGE_NAME, TRANSACTION_NAME, PAGE_TYPE, etc.).

        if (rawFieldElementName.contains(".")) {
            // The dot test comes first, so prefixed control names such as "_CONTROL_.OV.x" are
            // valid without a whitelist lookup.
            return true;
        }

        // Exact, case-sensitive match: "PAGE_NAME" is rejected but "page_name" is valid, and "rnd"
        // must be lowercase to be rejected.
        return !META_DATA_PARAMETERS.contains(rawFieldElementName);
    }

    /**
     * Get the full field name as originally passed in.
     * 
     * @see com.quatator.data.FieldElementName#toString()
     * @return the raw field element name.
     */
    @Override
    public String toString() {
        return rawFieldElementName;
    }

}
