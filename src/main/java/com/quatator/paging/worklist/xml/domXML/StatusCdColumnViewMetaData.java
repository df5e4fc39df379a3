package com.quatator.paging.worklist.xml.domXML;

import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;
import com.quatator.worklist.worklistcolumnview.StatusCdColumnView;

import org.jdom2.Element;

/**
 * The Class StatusCdColumnViewMetaData.
 */
public class StatusCdColumnViewMetaData extends WorkListColumnViewMetaData {
	
	/** The status cd column view. */
	private static final StatusCdColumnView statusCdColumnView = new StatusCdColumnView();

	/**
	 * Instantiates a new status cd column view meta data.
	 *
	 * @param element the element
	 */
	public StatusCdColumnViewMetaData(Element element) {
		// The element only supplies the type; this view takes no other settings.
		super(element);
	}

	/**
	 * Gets the view.
	 *
	 * @return the view
	 */
	@Override
	public IWorkListColumnView getView() {
		// Every instance returns the same static view, so it is shared by all columns and must
		// hold no per-column state.
		return statusCdColumnView;
	}
}
