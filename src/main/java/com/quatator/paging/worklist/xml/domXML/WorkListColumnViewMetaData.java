package com.quatator.paging.worklist.xml.domXML;

import com.quatator.shared.APException;
import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;

import org.jdom2.Element;

/**
 * The Class WorkListColumnViewMetaData.
 */
public abstract class WorkListColumnViewMetaData {
    
    /** The type of ViewMetData. */
    protected String type = null;

    /**
     * Instantiates a new work list column view.
     *
     * @param element the element
     */
    public WorkListColumnViewMetaData(Element element) {
        // This is the same attribute WorkListDefinitionFactory switched on to choose the subclass.
        this.type = element.getAttributeValue("type");
    }
   
    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Gets the view.
     *
     * @return the view
     * @throws APException the application exception
     */
    public abstract IWorkListColumnView getView() throws APException;
}
