package com.quatator.pagebuilder;

import com.quatator.trandef.provider.TransactionDefinitionProvider;

import org.jdom2.Element;

/**
 * The ServiceDataPageElement implementation of {@link BasePageElement}.
 *
 */
public class ServiceDataPageElement extends FieldsetPageElement {

    /**
     * Customized constructor for ServiceDataPageElement.
     *
     * @param pageElementMetaData source element from XML file
     * @param owningPage the owning page
     */
    public ServiceDataPageElement(Element pageElementMetaData, Page owningPage) {
        super(pageElementMetaData, owningPage);
        // Sets the inherited interestLevel to 1 after the fieldset constructor has run.
        interestLevel = TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE;  // set interest level
    }

    /**
     * Generates no HTML for this page element.
     */
    @Override
    public String printHTML() {
        // Always an empty string: this element contributes no HTML.
        return "";
    }
}
