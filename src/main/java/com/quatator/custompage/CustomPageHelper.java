/*
 * Gives custom page scripts string output from the page held by a JSPHelper: the transaction id,
 * the whole page's HTML, or the HTML of one page element or field chosen by id.
 */
package com.quatator.custompage;

import com.quatator.html.elements.BaseElement;
import com.quatator.jsp.JSPHelper;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;

/**************************************************************************
 *  Routines for custom page script interaction with the portal
 ***************************************************************************/
public class CustomPageHelper {

    private final Page page;
    private final JSPHelper jspHelper;

    public CustomPageHelper(final JSPHelper jspHelper) {
        page = jspHelper.getPage();
        this.jspHelper = jspHelper;
    }

    public String getTransactionName() {
        return jspHelper.getTransaction().getId();
    }

	public String renderPage() {
		return page.render();
	}

	/**
	 * An unknown id yields an error text rather than null, and an excluded element yields an empty
	 * string, so a script can always insert the result.
	 */
	public String renderPageElement(String id) {
		BasePageElement pageElement = page.getPageElementByUniqueId(id);
		if (pageElement == null) {
			return "Unknown pageElement id " + id;
		}
		if (pageElement.isExcluded()) {
			return "";
		}
		return pageElement.printHTML();
	}

	/**
	 * The id is tried as an element id first, then as a field name.
	 */
	public String renderFieldElement(String id) {
		BaseElement fieldElement = page.getBaseElement(id);
		if (fieldElement == null) {
			fieldElement = page.getFieldByName(id);
		}
		if (fieldElement == null) {
			return "Unknown field id " + id;
		}
		if (fieldElement.isExcluded()) {
			return "";
		}
		return fieldElement.printHTML();
	}
}
