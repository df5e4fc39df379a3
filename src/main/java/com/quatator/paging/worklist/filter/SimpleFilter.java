package com.quatator.paging.worklist.filter;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.worklist.IColumnMetaData;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * One column comparison, rendered as SQL with an optional placeholder whose value getValue
 * converts from the stored string.
 */
public class SimpleFilter extends Filter {

	/** The column name */
	protected String columnName;

	/** The comparison operator to use for the query */
	protected String comparisonOperator;

	/** The data type of the value to be compared  */
	protected String valueDataType;

	/** The correct string representation of the value before it is typecast for binding to the query */
	protected String value;

	/** The position of the parameter name within the query */
	protected int ordinalPosition = 0;

	private IColumnMetaData columnMetaData;

	private FilterManager manager;

	/**
	 * Constructor for the simple filter. Takes the columnName, comparisonOperator, valueDataType,
	 * value, filter order, and column meta data for a filter.
	 * @param columnName
	 * @param comparisonOperator
	 * @param valueDataType
	 * @param value
	 * @param filterOrder
	 * @param columnMetaData
	 * @param manager
	 */
	protected SimpleFilter(String columnName,
			String comparisonOperator,
			String valueDataType,
			String value,
			int filterOrder,
			IColumnMetaData columnMetaData,
			FilterManager manager) {

		this.columnName         = columnName;
		this.comparisonOperator = comparisonOperator;

		// User did not specify the datatype, take it from the meta data
		if (valueDataType == null) {
			// With no type given, the meta data type is used, or "" when it has none, so the field
			// is not left null.
			this.valueDataType = columnMetaData.getType() == null ? "" : columnMetaData.getType();
		} else {
			// User specified the datatype
			this.valueDataType = valueDataType;		
		}

		this.value              = value;
		this.filterOrder        = filterOrder;
		this.manager            = manager;
		this.columnMetaData     = columnMetaData;		
	}

	protected String getCondition() throws FilterException {

		final ComparisonType comparisonType = ComparisonType.getAComparisonType(this.comparisonOperator);
		String tableColumn = this.columnMetaData.getTableName() + "." + this.columnMetaData.getColumnName();


		// The timestamp check comes first, so a timestamp column is cast to date and never
		// upper-cased, even for like.
		if (this.valueDataType.equals("timestamp")) {	
			tableColumn = "cast(" + tableColumn + " as date)";
		}
		else if (this.comparisonOperator.equals("like")) {	
			// Pairs with UPPER(?) in the LIKE query string so both sides compare in upper case.
			tableColumn = "UPPER(" + tableColumn + ")";
		}
		else {
			tableColumn = getSearchFragment(tableColumn);
		}

		if (comparisonType.isBindable()) {

			// Each call dispenses a new position, so the condition text and the binding must come
			// from the same getConditions pass.
			this.ordinalPosition = this.manager.dispenseOrdinalPosition();
			return tableColumn + 
					" " + comparisonType.getComparisonOperator() + 
					" " + comparisonType.getQueryString();

		} else {

			// special handling of "is null" or "is not null" 	
			if (comparisonType.getQueryString().trim().equalsIgnoreCase("null")) {
				return tableColumn + 
						" " + comparisonType.getComparisonOperator() +
						" " + comparisonType.getQueryString();
				
			} else {
				return tableColumn + 
						" " + comparisonType.getComparisonOperator() + 
						" " + comparisonType.getQueryString();
			}
		}
	}


	/**
	 * Wraps the query fragment in upper() when this
	 * SimpleFilter mandates conducting a case-insensitive search.
	 *
	 * @return The sql fragment to search on
	 */
	protected String getSearchFragment(String queryFragment) {

		String queryString = queryFragment;

		//only perform case-insensitive searches if the datatype is a string
		if (this.isValueDataTypeString() && this.isCaseInsensitveSearch())
		{
			queryString = "upper(" + queryString + ")";
		}
		return queryString;
	}

	/**
	 * Determines from the application properties if this
	 * SimpleFilter mandates conducting a case-insensitive search.
	 *
	 * @return <code>true</code> if the search should be conducted insensitively.
	 */
	protected boolean isCaseInsensitveSearch() {

		// Defaults to true when the property is not set.
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty("work_list.case_insensitive_search", true);
	}


	/**
	 * Returns the data type of the value to be compared
	 * 
	 * @return String
	 */
	protected String getValueDataType(){
		return this.valueDataType;
	}

	protected boolean isValueDataTypeString(){
		return this.valueDataType.equals("string");
	}

	protected String getColumnName() {
		return this.columnName;
	}

	protected String getComparisonOperator() {
		return this.comparisonOperator;
	}

	/**
	 * Returns the value entered in the input field of the search bar
	 * 
	 * @return Object
	 */
	protected Object getValue() {

		// Let's start with it being what we think it might be
		Object objectToReturn = this.value;

		// For like, the result becomes the string value wrapped in %, replacing any date or
		// timestamp conversion.
		try {
			//if the data type is a string, then translate to upper
			if (isValueDataTypeString() && isCaseInsensitveSearch()) {
				//always translate the incoming value to upper (current locale)
				this.value = this.value.toUpperCase(LocaleStore.getLocale());
				objectToReturn = this.value;

			} else if (this.valueDataType.equalsIgnoreCase("date")) {

				// If the column has no format, fall back to the default format.
				final boolean defaultFormat =   (this.columnMetaData == null) ? true : (this.columnMetaData.getFormat() == null ? true : this.columnMetaData.getFormat().equalsIgnoreCase(""));
				// When meta data or its format is missing or empty, "MM-dd-yyyy" is passed instead
				// of the column format.
				final String format = ResourceBundleManager.get().getString(ILocaleConstants.DATE_FORMAT_PROPERTY, defaultFormat ? "MM-dd-yyyy" : this.columnMetaData.getFormat());
				final DateFormat df = APDate.createDateFormat(format,false);
				objectToReturn = new APDate(this.value, df).getSQLDate();

			}  else if (this.valueDataType.equalsIgnoreCase("timestamp")) {  	

				// If the column has no format, fall back to the default format.
				final boolean defaultFormat =   (this.columnMetaData == null) ? true : (this.columnMetaData.getFormat() == null ? true : this.columnMetaData.getFormat().equalsIgnoreCase(""));
				final String format = ResourceBundleManager.get().getString(ILocaleConstants.DATETIME_FORMAT_PROPERTY, defaultFormat ? "yyyy-MM-dd HH:mm:ss" : this.columnMetaData.getFormat());
				final DateFormat dtf = APDate.createDateFormat(format,false);
				String v = "";

				// Keeps the first 10 characters and appends midnight: a 19-character value becomes
				// its first 10 characters plus " 00:00:00", so the comparison is by day, matching
				// the column cast to date.
				if (this.value.length() > 10) {
					v = this.value.subSequence(0, 10) + " 00:00:00";
				} else {
					v =  this.value +  " 00:00:00";
				}

				objectToReturn = new APDate(v, dtf).getTimestamp();
			}
			//if the comparison operator is LIKE, then concatenate "%" to value
			if (ComparisonType.getAComparisonType(this.comparisonOperator).equals(ComparisonType.LIKE))
				objectToReturn = "%" + this.value + "%";

		} catch (ParseException e) {
			// On a parse failure the value cannot be bound, so the error is passed to the caller.
			ExceptionLogger.log(e, SimpleFilter.class, "getValue()");    
			throw new IllegalArgumentException("Invalid " + this.valueDataType + " value: " + this.value, e);
		}

		return objectToReturn;
	}

	protected int getOrdinalPosition() {
		return this.ordinalPosition;
	}

	protected IColumnMetaData getColumnMetaData() {
		return this.columnMetaData;
	}

}
