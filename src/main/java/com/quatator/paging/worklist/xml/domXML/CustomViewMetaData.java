package com.quatator.paging.worklist.xml.domXML;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;
import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;

import org.jdom2.Element;

/**
 * The Class CustomViewMetaData.
 */
public class CustomViewMetaData extends WorkListColumnViewMetaData {

    /**
     * The class name.
     */
    private String className;
    
    /** The custom parameters. */
    private String customParameters;

    /**
     * Instantiates a new custom work list column view meta data.
     *
     * @param element the element
     */
    public CustomViewMetaData(Element element) {
        super(element);
        this.className = element.getAttributeValue("className");
        // Both attributes are optional to JDOM and are null when absent; they are read once here
        // and not re-read from the element.
        this.customParameters = element.getAttributeValue("customParameters");
    }

    /**
     * Gets the view.
     *
     * @return the view
     * @throws APException the application exception
     */
    @Override
    public IWorkListColumnView getView() throws APException {
        // The stored class name and parameter string go to the factory on every call, and the
        // result must implement IWorkListColumnView or the cast throws ClassCastException.
        return (IWorkListColumnView) GenericFactory.create(this.className, this.customParameters);
    }

}
