package com.quatator.pdf.resource;

import com.quatator.factory.GenericFactory;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.LoggingManager;
import com.quatator.pdf.IFieldValueFormatter;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Field overlay attributes used on a form.
 *
 */
public class FormField implements Serializable {

    private static final long serialVersionUID = -8965657873337601323L;

    /**
     * Map key indicating the tdfId is used as a default.
     */
    public static final String DEFAULT_TRAN_ID = "*";
    
    /** 
     * Field name to map the data to 
     */
    private String eLabel;
   
    /** 
     * Set to target the repeat field 
     */
    private String fieldType;
    
    /** 
     * Index reference, table can be zero based 
     */
    private String indexRef;
    
    /** 
     * User Exit class used for advanced processing 
     */
    private String className;

    /**
     * Overlays the value with a different value. Used if string can not be set as
     * a value.
     */
    private Map<String, String> valueMap = new HashMap<String, String>();

    /** 
     * Sets if the field is negated. 
     */
    private boolean negate = false;

    /** 
     * Construct formatter based on the type and pattern 
     */
    private Formatter formatter;

    /** 
     * For Checkbox fields only, mapping the checked value to an input document.
     */
    private String yesValue;

    /** 
     * Used for table based data. Set if value is array based 
     */
    private boolean multiValue = false;

    /** 
     * Counters used in schedules 1-N 
     */
    private FieldCounter fieldCounter = new FieldCounter();

    /** 
     * Mapping Data Source. The document format is flexible in order to manage 
     * the use cases where discovery of the DOM would not be sufficient to map all
     * of the fields in organized fashion. 
     */
    private List<FieldDataSource> dataSources = new ArrayList<FieldDataSource>();

    /** 
     * Default value if no data source found or computed. 
     */
    private String defaultValue;

    /** 
     * Support for User Exits 
     * Optional metadata associated with mapping. 
     * This provides information to the user/developer/implementation such as how to associate the custom parameter with 
     * input DOM elements (such as attributes, elements, text nodes, etc.) or to perform calculations, retrieve values, conditions, etc.
     * that are needed to be included with the field value (or partial value) when it is mapped to the PDF.
     */
    private Map<String, String> customParams = new HashMap<String, String>();

    /**
     * Constructor takes the field name used in the PDF
     *
     * @param eLabel for field
     */
    public FormField(String eLabel) {

        // Only the e-label is required. A fresh FieldCounter has no rows, so counters are derived
        // from the index until arrays are added.
        this.eLabel = eLabel;
    }

    /**
     * Get the field name used in the PDF
     *
     * @return eLabel
     */
    public String geteLabel() {
        return eLabel;
    }

    /**
     * Set the field name used in the PDF.
     *
     * @param eLabel label on the PDF field
     */
    public void seteLabel(String eLabel) {
        this.eLabel = eLabel;
    }

    /**
     * Get the XPath of the first data source that is not a TDF id.
     *
     * @return xpath or null if none
     */
    public String getXpath() {
        // TDF-id sources are skipped. The first remaining source in insertion order wins,
        // regardless of its executionOrder.
        for (FieldDataSource src : dataSources) {
            if (!src.isTdfId()) {
                return src.getSource();
            }
        }
        return null;
    }

    /**
     * If field is part of a different type of field. Empty indicates it is not.
     *
     * @return fieldType type
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * Set the field type. Used for table mapping mostly
     *
     * @param fieldType type used by the Form processor
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Get the TDF Identifier appropriate for the transaction id, falling back
     * to the default one.
     *
     * @param transactionId
     *            to look up
     * @return TDF ID
     */
    public String getTdfId(String transactionId) {

        // Two passes are used so that an exact transaction match anywhere in the list beats an
        // earlier default entry. For example, with TDF sources [("*", T1), ("ABC", T2)], "ABC"
        // gives T2 and "XYZ" gives T1. A null id can match only the default, because source
        // transaction ids are never null.
        for (FieldDataSource src : dataSources) {
            if (src.isTdfId() && src.getTransactionId().equals(transactionId))
                return src.getSource();
        }
        
        for (FieldDataSource src : dataSources) {
            if (src.isTdfId() && src.getTransactionId().equals(DEFAULT_TRAN_ID))
                return src.getSource();
        }

        return null;
    }

    /**
     * Default value formatting based on data type using the system defaulting patterns
     *
     * @param value value to be formatted
     * @return formatter value per pattern or passed in value if no formatter set
     * @throws APException Invalid Format
     */
    public String getFormattedValue(String value) throws APException {
        String formattedValue = value;
        // Null or empty values skip formatting and are returned unchanged. Any value is returned
        // unchanged when no formatter is set.
        if (formatter != null && !StringUtilities.isEmpty(value)) {
            formattedValue = formatter.getFormattedValue(value);
        }
        return formattedValue;
    }

    /**
     * Set a formatter that will replace the date/number value before being written to the field.
     *
     * @param type type: date, number, or custom
     * @param pattern formatter pattern to be applied
     * @param className name of the class
     */
    public void setFormatter(String type, String pattern, String className) {
        // Each call replaces the previous formatter. The back reference must be set because custom
        // formatters receive this field.
        formatter = new Formatter(type, pattern, className);
        formatter.setField(this);
    }

    /**
     * 
     * @return The field index reference
     */
    public String getIndexRef() {
        return indexRef;
    }

    public void setIndexRef(String indexRef) {
        this.indexRef = indexRef;
    }

    /**
     * User Exit class name used for advanced processing
     *
     * @return className
     */
    public String getClassName() {
        return className;
    }

    /**
     * User exit class name used for advanced processing
     *
     * @param className name of the class
     */

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Return the yesValue, used for checkbox field types only.
     *
     * @return yesValue
     */
    public String getYesValue() {
        return yesValue;
    }

    /**
     * Applies overridden yes values
     *
     * @param yesValue on the form
     */
    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public void setMultiValue(boolean multiValue) {
        this.multiValue = multiValue;
    }

    public FieldCounter getFieldCounter() {
        return fieldCounter;
    }

    /**
     * Each call adds one row, so the order of calls fixes the row numbers used by
     * getFieldCounter(row, index).
     */
    public void addFieldCounterArray(String[] counters) {
        fieldCounter.addArrayCounters(counters);
    }

    /**
     * Get the repeat count for the field if it is applicable.
     *
     * @param index Index for repeat values starting at 0.
     * @return repeat counter indicator
     */
    public String getFieldCounter(int index) {
        // FieldCounter reads only row 0 once any counter arrays are configured.
        return fieldCounter.getFieldCounter(index);
    }

    /**
     * Handle array based fields.
     *
     * @param row The row index starting at 0
     * @param index The index for one of counters to use
     * @return      The counter character.
     */
    public String getFieldCounter(int row, int index) {
        return fieldCounter.getFieldCounter(row, index);
    }

    /**
     * Default value to be used if no data found in xpath
     *
     * @return defaultValue constant value to pass to PDF engine
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void addCustomParam(String name, String value) {
        // Entries with an empty name or value are dropped. A repeated name keeps the last value.
        if (!StringUtilities.isEmpty(name) && !StringUtilities.isEmpty(value)) {
            customParams.put(name, value);
        }
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }

    /**
     * Map a source value to a target value; an empty target maps the value to itself.
     *
     * @param sourceValue value to be replaced
     * @param targetValue replacement value
     */
    public void addValueMap(String sourceValue, String targetValue) {
        // Empty source values are ignored. An empty target maps the source to itself, so ("Y", "")
        // stores Y to Y and never stores a null target.
        if (!StringUtilities.isEmpty(sourceValue)) {
            String target = targetValue;
            if (StringUtilities.isEmpty(target))
                target = sourceValue;

            valueMap.put(sourceValue, target);
        }
    }

    /**
     * Perform the alternate labeling substitution
     *
     * @param value to use for the substitution
     * @return Converted value used on the input document
     */
    public String convert(String value) {
        // Values without a mapping, including null, pass through unchanged.
        if (valueMap.containsKey(value)) {
            return valueMap.get(value);
        }
        return value;
    }

    public List<FieldDataSource> getDataSources() {
        return dataSources;
    }

    public void addDataSource(FieldDataSource dataSource) {
        dataSources.add(dataSource);
    }

    /**
     * Formatter component provides formatting patterns for field values
     */
    private static class Formatter implements Serializable {
        private static final long serialVersionUID = 9081961373836199701L;
        
        /** 
         * Logger 
         */
        private static final Logger LOGGER = LoggingManager.getLogger(Formatter.class.getPackage().getName());
        
        /** 
         * Formatter type 
         */
        private String type;
        
        /** 
         * Pattern to use for the formatting. 
         */
        private String pattern;
        
        /** 
         * Class used to format with actual String pattern. 
         */
        private String className;
        
        /** 
         * Point back to the field that is being formatted.  
         */
        private FormField field;
        

        /**
         * Constructor for formatting capabilities.
         *
         * @param type Value type of data such as date or number.
         * @param pattern pattern used to apply the data
         * @param className custom formatter class for other types
         */
        public Formatter(String type, String pattern, String className) {
            // The field back reference is not set here. FormField.setFormatter sets it immediately
            // after construction, and custom formatting depends on it.
            this.type = type;
            this.pattern = pattern;
            this.className = className;

        }

        /**
         * For date formatting used the parameter pattern with the java date. If no
         * pattern provided then sticks to the localized date.
         *
         * @param value to convert to date
         * @return formatted value
         * @throws ParseException unable to find date
         */
        private String formatDateValue(String value) throws ParseException {
            // Parsing is left to APDate. A non-empty pattern formats with that pattern; otherwise
            // the localized date form is used.
            APDate date = new APDate(value);

            if (!StringUtilities.isEmpty(pattern)) {
                DateFormat dateFormat = APDate.createDateFormat(pattern, true); 
                return date.getStringDate(dateFormat);
            }

            return date.getLocalizedDate();
        }

        /**
         * Format date, number or custom typed values
         *
         * @param value to format
         * @return formatted value
         * @throws APException formatting failed
         */
        public String getFormattedValue(String value) throws APException {
            if (!StringUtilities.isEmpty(value)) {
                try {
                    // Any type other than "date" or "number", including null, is treated as custom
                    // and needs a class name that GenericFactory can create.
                    if ("date".equals(type))
                        return formatDateValue(value);
                    else if ("number".equals(type)) {
                        // Grouping and decimal symbols follow the LocaleStore locale, with the
                        // pattern applied on top. For example, pattern "#,##0.00" turns "1234.5"
                        // into "1,234.50" under an English locale. Non-numeric text throws
                        // NumberFormatException, which the catch below handles as an
                        // IllegalArgumentException.
                        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(LocaleStore.getLocale());
                        decimalFormat.applyPattern(pattern);
                        return decimalFormat.format(Double.valueOf(value));
                    }
                    else {
                        IFieldValueFormatter customFormatter = 
                            (IFieldValueFormatter)GenericFactory.create(this.className);
                        return customFormatter.getFormattedValue(this.field,this.pattern, value);
                    }

                } catch (IllegalArgumentException | ParseException | APException e) {
                    LOGGER.warning(e.getMessage());
                    throw new APException(e);
                }
                
            }
            return value;
        }
        /**
         * Set the back reference to the field. This field must be set in order to perform any of the operations
         * @param field which is being formatted
         */
        public void setField(FormField field) { 
            this.field = field;
        }        
    }


}
