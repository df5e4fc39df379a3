package com.quatator.paging.worklist.xml.domXML;

import com.quatator.shared.APException;

import org.jdom2.Element;

/**
 * The Class WorkListColumn.
 */
public class WorkListColumn {

    /** The work list column meta data element. This is used to generate SQL.*/
    protected final Element workListColumnElement;
    
    /** The work list column detail meta data element. This is used to generate column presentation features.. */
    protected final Element workListColumnDetailElement;
    
    /** The work list column view data element. */
    protected WorkListColumnViewMetaData workListColumnViewElement;

    /**
     * Instantiates a new work list column.
     *
     * @param workListColumnElem the work list column element
     * @throws APException the application exception
     */
    public WorkListColumn(Element workListColumnElem) throws APException {
        this.workListColumnElement = workListColumnElem;
        // This may be null, and then getLocale, getColumnTitle and getStyleClass throw
        // NullPointerException.
        this.workListColumnDetailElement = workListColumnElem.getChild("columnDetail");
        Element workListColumnViewElem = workListColumnElem.getChild("workListColumnView");
        
        // The view metadata is built eagerly, so an unknown view type fails construction of the
        // whole column rather than a later getView call.
        if (workListColumnViewElem != null) {
            // The view's type attribute selects the subclass, and the element itself is the single
            // constructor argument for it.
            this.workListColumnViewElement = WorkListDefinitionFactory.getWorkListColumnViewMetaData(workListColumnViewElem.getAttributeValue("type"), workListColumnViewElem);
        } else {
            this.workListColumnViewElement = null;
        }
    }

    /**
     * Gets the locale.
     *
     * @return the locale
     */
    public int getLocale() {
        // The localeId must be an integer string; a missing or non-numeric value throws
        // NumberFormatException. WorkList.getColumnMetaDataList compares it to the requested
        // locale.
        return Integer.parseInt(this.workListColumnDetailElement.getAttributeValue("localeId"));
    }

    /**
     * Gets the table alias.
     *
     * @return the table alias
     */
    public String getTableAlias() {
        return this.workListColumnElement.getAttributeValue("tableAlias");
    }

    /**
     * Gets the column name.
     *
     * @return the column name
     */
    public String getColumnName() {
        return this.workListColumnElement.getAttributeValue("columnName");
    }

    /**
     * Gets the column alias.
     *
     * @return the column alias
     */
    public String getColumnAlias() {
        return this.workListColumnElement.getAttributeValue("columnAlias");
    }

    /**
     * Gets the column title.
     *
     * @return the column title
     */
    public String getColumnTitle() {
        return this.workListColumnDetailElement.getAttributeValue("columnTitle");
    }

    /**
     * Gets the style class.
     *
     * @return the style class
     */
    public String getStyleClass() {
        // Unlike the other getters, a missing styleClass yields an empty string, not null.
        return this.workListColumnDetailElement.getAttributeValue("styleClass", "");
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return this.workListColumnElement.getAttributeValue("type");
    }

    /**
     * Gets the filter enabled.
     *
     * @return the filter enabled
     */
    public boolean getFilterEnabled() {
        // Only "true", in any case, enables the flag; a missing attribute means false. The other
        // boolean getters below follow the same rule.
        return Boolean.valueOf(this.workListColumnElement.getAttributeValue("filterEnabled"));
    }

    /**
     * Gets the column enabled.
     *
     * @return the column enabled
     */
    public boolean getColumnEnabled() {
        return Boolean.valueOf(this.workListColumnElement.getAttributeValue("displayColumn"));
    }

    /**
     * Gets the sort enabled.
     *
     * @return the sort enabled
     */
    public boolean getSortEnabled() {
        return Boolean.valueOf(this.workListColumnElement.getAttributeValue("sortEnabled"));
    }

    /**
     * Gets the column number.
     *
     * @return the column number
     */
    public int getColumnNumber() {
        // A missing or non-numeric columnNumber throws NumberFormatException.
        return Integer.parseInt(this.workListColumnElement.getAttributeValue("columnNumber"));
    }

    /**
     * Gets the identity column.
     *
     * @return the identity column
     */
    public boolean getIdentityColumn() {
        return Boolean.valueOf(this.workListColumnElement.getAttributeValue("identityColumn"));
    }

    /**
     * Gets the checkboxes required.
     *
     * @return the checkboxes required
     */
    public boolean getCheckboxesRequired() {
        return Boolean.valueOf(this.workListColumnElement.getAttributeValue("checkboxesRequired"));
    }

    /**
     * Gets the work list column view element.
     *
     * @return the work list column view element
     */
    public WorkListColumnViewMetaData getWorkListColumnViewElement() {
        // Null means the column has no workListColumnView child.
        if (this.workListColumnViewElement == null) {
            return null;
        }
        return this.workListColumnViewElement;
    }

    /**
     * Gets the format.
     *
     * @return the format
     */
    public String getFormat() {
        return this.workListColumnElement.getAttributeValue("format");
    }
}
