package com.quatator.paging.worklist.filter;

import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.worklist.IColumnMetaData;
import com.quatator.paging.worklist.WorkListHelper;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.xml.JDOMFactory;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Parses filter XML into simple and compound filters, renders them as an SQL condition, and binds
 * their values to a prepared statement.
 */
public class FilterManager {

	/**
	 * A positional index into the set of statement parameters arranged
	 * ascending from 1.
	 */
	private int parameterIndex;

	/**
	 *  A map of possible sub-filters.
	 */
	private Map<String, Filter> filters = new HashMap<>();

	private String conjunctionInclusion;

	private List<IColumnMetaData> listOfColumnMetaData;

	/**
	 * Constructor for the Filter Manager. Reads in the filters and sub components
	 * from the filter XML.
	 * @param filterXML
	 * @param listOfColumnMetaData
	 */
	public FilterManager(String filterXML, List<IColumnMetaData> listOfColumnMetaData) throws APException {
		// Blank XML leaves no filters and a null conjunction; getConditions then returns "" before
		// the conjunction is read.
		if(StringUtilities.isEmptyOnTrim(filterXML)) {
			return;
		}
		final SAXBuilder saxBuilder = JDOMFactory.get().reserveSAXBuilder();
		
		try {
			this.listOfColumnMetaData = listOfColumnMetaData;
			final Document filterDocument = saxBuilder.build(new StringReader(filterXML));
			Filter filter;
			this.conjunctionInclusion = toConjunction(filterDocument.getRootElement().getAttributeValue("conjunctionInclusion"));

			Element root = filterDocument.getRootElement();
			List<Element> simpleFilterList = root.getChildren("SimpleFilter");
			for (Element simpleFilter : simpleFilterList) {
				filter = getSimpleFilter(simpleFilter);
				filters.put(filter.getFilterOrder() + "",  filter);
			}
			List<Element> compoundFilterList = root.getChildren("CompoundFilter");
			// Compound filters are stored after simple ones, so one with the same filter order
			// replaces the simple filter.
			for (Element compoundFilter : compoundFilterList) {
				filter = getCompoundFilter(compoundFilter);
				filters.put(filter.getFilterOrder() + "",  filter);	
			}
		} catch (JDOMException je) {
			ExceptionLogger.log(je, FilterManager.class, "FilterManager()");    
			throw new IllegalArgumentException("Filter XML could not be parsed", je);
		} catch (IOException ioe) {
			ExceptionLogger.log(ioe, FilterManager.class, "FilterManager()");    
			throw new IllegalArgumentException("Filter XML could not be read", ioe);
		} finally {
			JDOMFactory.get().unreserveSAXBuilder(saxBuilder);
		}	
	}


	/**
	 * Parses a simple filter out of the Element node.
	 */
	protected Filter getSimpleFilter(Element element) {

		final String filterOrderString = element.getAttributeValue("filterOrder");
		// filterOrder is required; a missing or non-numeric value throws.
		final int intFilterOrder = Integer.parseInt(filterOrderString.trim());

		final Element colElement = element.getChild("SqlColumn");
		final Element compElement = element.getChild("Comparison");

		final String columnName = colElement.getText().trim();

		final String comparisonOperator = compElement.getAttributeValue("comparisonOperator").trim();

		// A missing valueDataType stays null so that SimpleFilter takes the type from the column
		// meta data.
		final String valueDataType = (compElement.getAttributeValue("valueDataType") == null) ? null : compElement.getAttributeValue("valueDataType").trim();

		final Element valueElemet = compElement.getChild("Value");
		final String value = valueElemet.getText().trim();

		final IColumnMetaData columnMetaData = WorkListHelper.getColumn(this.listOfColumnMetaData, columnName);

		return new SimpleFilter(columnName, comparisonOperator, valueDataType, value, intFilterOrder, columnMetaData, this);
	}


	/**
	 * Parses a compound filter out of the Element node.
	 */
	protected Filter getCompoundFilter(Element compoundFilterDoc) {

		final Element cFilter = compoundFilterDoc;
		final String filterOrderString = cFilter.getAttributeValue("filterOrder");
		final int intFilterOrder = Integer.parseInt(filterOrderString.trim());
		final String conjunctionInclusion = toConjunction(cFilter.getAttributeValue("conjunctionInclusion"));

		Filter filter;
		final Map<String,Filter> simpleFilters = new HashMap<>();

		// Children of a compound filter are read as simple filters only, so nesting stops at one
		// level.
		final List<Element> simpleFilterList = compoundFilterDoc.getChildren("Filter");
		Element simpleFilter;
		for (Element element : simpleFilterList) {
			simpleFilter = element;
			filter = getSimpleFilter(simpleFilter);
			simpleFilters.put(filter.getFilterOrder() + "",  filter);
		}

		final CompoundFilter compoundFilter = new CompoundFilter(simpleFilters, conjunctionInclusion,  intFilterOrder);

		return compoundFilter;
	}



	/**
	 * Maps a conjunction attribute onto one of the supported SQL conjunctions,
	 * "or" or "and" (the default).
	 */
	private static String toConjunction(String conjunction) {
		// Anything other than "or", including null, becomes "and".
		if (conjunction != null && conjunction.trim().equalsIgnoreCase("or")) {
			return "or";
		}
		return "and";
	}

	/**
	 * Returns the ordinal index of the next parameter to be bound within the prepared statement.
	 * 
	 * @return int
	 */
	public int dispenseOrdinalPosition(){
		// Pre-increments, so the first position after a reset is 1, matching JDBC parameter
		// numbering.
		return ++this.parameterIndex;
	}

	/**
	 * Resets the ordinal position to the beginning of the list so that
	 * the prepared statements can be bound in order. 
	 */
	private void resetOrdinalPosition() {
		parameterIndex = 0;
	}

	public String getConditions() throws FilterException {

		String returnCondition = "";
		final int size = this.filters.size();
		if (size == 0) {
			return "";
		}

		// Restarts numbering so repeated calls assign the same positions.
		resetOrdinalPosition();
		for (int index = 0; index < size; index++) {
			// Keys are looked up as "1" to size, so top-level filter orders must run from 1
			// without gaps.
			final Filter filter =  this.filters.get(index+1 + "");
			if (index == 0) {
				returnCondition = returnCondition + "    " + filter.getCondition();
			} else {
				returnCondition = returnCondition + "  " + conjunctionInclusion.toUpperCase() + "  "  + filter.getCondition();
			}
		}

		// The result starts with AND, so it is appended after an existing condition; an OR group
		// is parenthesised to stay one term.
		if (conjunctionInclusion.equalsIgnoreCase("or")) {
			returnCondition = "AND ( " + returnCondition + " ) ";
		} else {
			returnCondition = "AND  " + returnCondition + "  ";
		}
		return returnCondition;
	}


	/**
	 * Bind the parameters on the prepared statement.
	 * @param pStmt
	 * @param searchEnabled the search enabled flag of the work list
	 * @return The pStmt with all pending parameters bound.
	 * @throws SQLException
	 */
	public PreparedStatement bindParameters(PreparedStatement pStmt, int searchEnabled) throws SQLException {

		// getConditions must run first: it assigns each filter's ordinal position, which binding
		// then uses.
		return bindParameters(pStmt, this.filters, searchEnabled);

	}


	/**
	 * Bind the parameter of a single simple filter.
	 * 
	 * @param pStmt The prepared SQL statement.  The parameters will be bound to it.
	 * @param simpleFilter The filter whose values will be used to bind the parameters to the SQL statement
	 * @param searchEnabled the search enabled flag of the work list
	 * @return the prepared statement with its parameters bound
	 */
	protected PreparedStatement bindParameters(PreparedStatement pStmt, SimpleFilter simpleFilter, int searchEnabled) throws SQLException {

		final ComparisonType comparisonType = ComparisonType.getAComparisonType(simpleFilter.getComparisonOperator());


		// Null comparisons got no placeholder in getCondition and are skipped here too.
		if (comparisonType.isBindable()) { 
			Object value = simpleFilter.getValue();
			// special handling of code list columns
			if (searchEnabled == 0 && simpleFilter.getColumnMetaData().getCodeListColumn() !=null &&
					simpleFilter.getColumnMetaData().getCodeListColumn().equals("title") && simpleFilter.valueDataType.equals("string"))
			{
				// With search disabled, a title code list column matches the entered text against
				// the display values ignoring case and binds the stored value at the same index;
				// with no match the entered value is bound.
				final String incomingValue = simpleFilter.getValue().toString().toUpperCase();
				final List<String>  displayValues = simpleFilter.getColumnMetaData().getColumnDisplayValues();
				for (int i = 0; i < displayValues.size(); i++) {
					final String displayValue = displayValues.get(i).toUpperCase();
					if( incomingValue.equals(displayValue)) {
						value = simpleFilter.getColumnMetaData().getColumnValues().get(i);
						break;
					}
				}
			}
			pStmt.setObject(simpleFilter.getOrdinalPosition(), value);
		}
		return pStmt;
	}


	protected PreparedStatement bindParameters(PreparedStatement pStmt, Map<String,Filter> filters, int searchEnabled) throws SQLException {

		// Map order does not matter here, since each simple filter binds at the position it
		// stored.
		final Set<Map.Entry<String,Filter>> entrySet = filters.entrySet();
		final Iterator<Map.Entry<String,Filter>> filtersIterator = entrySet.iterator();
		
		while(filtersIterator.hasNext()) {
			final Map.Entry<String,Filter> anEntry = filtersIterator.next();
			
			Filter aFilter = anEntry.getValue();
			
			if(aFilter instanceof SimpleFilter) {
				final SimpleFilter simpleFilter = (SimpleFilter)aFilter;
				bindParameters(pStmt, simpleFilter, searchEnabled);
			} else {
				final CompoundFilter compoundFilter = (CompoundFilter)aFilter;
				bindParameters(pStmt, compoundFilter.getFilters(), searchEnabled);
			}
		}
		
		return pStmt;
	}


}
