package com.quatator.paging.worklist.xml.domXML;

import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;
import com.quatator.worklist.worklistcolumnview.SQLWorkListColumnView;

import org.jdom2.Element;

/**
 * The Class SQLWorkListColumnViewMetaData.
 */
public class SQLWorkListColumnViewMetaData extends WorkListColumnViewMetaData {

	/** The SQL query. */
	private String sql = null;

	/**
	 * Instantiates a new sQL work list column view data.
	 *
	 * @param element the element
	 */
	public SQLWorkListColumnViewMetaData(Element element) {
		super(element);

		// An SQL child element is required: getChildText returns null without one, and the next
		// line then throws NullPointerException.
		String rawString = element.getChildText("SQL");
		// Newlines become spaces so lines stay separated, and tabs are dropped, e.g. "SELECT
		// a\n\tFROM t" becomes "SELECT a FROM t".
		String cleanedString = rawString.replaceAll("(\\n)", " ").replaceAll("(\\t)", "");
		sql = cleanedString.trim();
	}

	/**
	 * Gets the sql.
	 *
	 * @return the sql
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * Gets the view.
	 *
	 * @return the view
	 */
	@Override
	public IWorkListColumnView getView() {
		return new SQLWorkListColumnView(sql);
	}
}
