/*
 * Holds one field's change in an aggregate: its label, the original and current values in both
 * data and display form, the element it came from, and the action code it was given. The action
 * code is stored as passed in; nothing here derives it. The entity identity is built once, in the
 * constructor, from the element's field key and the parent aggregate's current roster path.
 * Display of the action code goes through the parent aggregate, then its page, then the page's
 * summarizer.
 */
package com.quatator.policysummary.changemanagement;

import com.quatator.data.DataEntityIdentity;
import com.quatator.html.elements.BaseElement;

public class FieldLevelChangeDetail
{
    private String             originalDataValue;
    private String             originalDisplayValue;
    private String             currentDataValue;
    private String             currentDisplayValue;
    private String             fieldLabel;
    private int                modInfoActionCode;
    private AggregateLevelChangeDetail      parent;
    private BaseElement        baseElement;
    private DataEntityIdentity entityId;
    
    public FieldLevelChangeDetail( AggregateLevelChangeDetail parent,
                                   String             originalDataValue,
                                   String             originalDisplayValue,
                                   String             currentDataValue,
                                   String             currentDisplayValue,
                                   String             fieldLabel,
                                   int                modInfoActionCode,
                                   BaseElement        baseElement )
    {
        // The parent's roster path is read here, so it must be set on the parent before this
        // constructor runs; a later change to that path does not update this identity. A null
        // parent or element throws NullPointerException.
        this.entityId    = new DataEntityIdentity( baseElement.getFieldElementKey(), parent.getCurrentViewRosterPath() );
        this.parent               = parent;
        this.originalDataValue    = originalDataValue;
        this.originalDisplayValue = originalDisplayValue;
        this.currentDataValue     = currentDataValue;
        this.currentDisplayValue  = currentDisplayValue;
        this.fieldLabel           = fieldLabel;
        this.modInfoActionCode    = modInfoActionCode;
        this.baseElement          = baseElement;
        
    }

    public String getFieldLabel()
    {
        return fieldLabel;
    }

    public int getModInfoActionCode()
    {
        return modInfoActionCode;
    }

    public AggregateLevelChangeDetail getParent()
    {
        return parent;
    }

    public String getModInfoActionCodeString()
    {
        // This only works once the parent aggregate's setParent has been called, which the page
        // constructor does for each aggregate in its list.
        return parent.getParent().getPolicyChangeSummarizer().getModificationStatus( this.modInfoActionCode );
    }

    public String getCurrentDataValue()
    {
        return currentDataValue;
    }

    public String getCurrentDisplayValue()
    {
        return currentDisplayValue;
    }

    public String getOriginalDataValue()
    {
        return originalDataValue;
    }

    public String getOriginalDisplayValue()
    {
        return originalDisplayValue;
    }

    public BaseElement getBaseElement()
    {
        return baseElement;
    }

    public DataEntityIdentity getEntityId()
    {
        return entityId;
    }
    
    

}
