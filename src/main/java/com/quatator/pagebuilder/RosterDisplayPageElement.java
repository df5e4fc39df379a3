package com.quatator.pagebuilder;

import com.quatator.html.elements.RowElement;

import org.jdom2.Element;

/**
 * RosterDisplay PageElement object represents the display of a roster.
 * It is a simple extension to the roster page element which
 * only overrides the row element initialization and action verification.
 */
public class RosterDisplayPageElement extends RosterPageElement {

	/**
	 * @param pageElementMetaData
	 * @param owningPage
	 */
	public RosterDisplayPageElement(Element pageElementMetaData, Page owningPage) {
		super(pageElementMetaData, owningPage);
		this.templateName = this.getTemplateName("ROSTERDISPLAY");
	}
	
	
	@Override
	protected RowElement initializeRowElement() {
		// Display rosters build display rows instead of the standard roster row.
		return new DisplayRowElement("ROW");  
	}

    /**
     * Display rosters carry no actions to check.
     */
    @Override
    protected void verifyActions() {
        // no-op
    }
}
