package com.quatator.paging.worklist.xml.domXML;

import com.quatator.shared.APException;
import com.quatator.workitem.model.WorkItemType;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * The Class WorkList.
 */
public class WorkList {

    public final static String REGULAR_WORK_ITEM_TYPE_STRING = "regular";
    public final static String ACCOUNT_WORK_ITEM_TYPE_STRING = "account";
	
    /** The worklist element. */
    protected final Element workListElement;

    /**
     * Instantiates a new work list.
     *
     * @param workListElem the work list element
     */
    public WorkList(Element workListElem) {
        this.workListElement = workListElem;
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public String getId() {
        return this.workListElement.getAttributeValue("id");
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return this.workListElement.getAttributeValue("type");
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return this.workListElement.getAttributeValue("description");
    }

    /**
     * Gets the search enabled.
     *
     * @return the search enabled
     */
    public boolean getSearchEnabled() {
        // Only "true", in any case, gives true; a missing or other value gives false.
        return Boolean.valueOf(this.workListElement.getAttributeValue("searchEnabled"));
    }

    /**
     * Gets the sQL.
     *
     * @return the sQL
     */
    public String getSQL() {

        // A SQL child is required, since getChildText returns null without one. Cleaning is the
        // same as in SQLWorkListColumnViewMetaData: newlines become spaces and tabs are dropped.
        String rawString = this.workListElement.getChildText("SQL");
        String cleanedString = rawString.replaceAll("(\\n)", " ").replaceAll("(\\t)", "");
        return cleanedString.trim();
    }

    /**
     * Gets the permission.
     *
     * @return the permission
     */
    public String getPermission() {
        // The permission child is required; without it this throws NullPointerException. The
        // manager calls this only for lists whose type matched.
        Element permission = this.workListElement.getChild("permission");
        return permission.getAttributeValue("name");
    }

    /**
     * Gets the work item type.
     *
     * @return the work item type
     */
    public WorkItemType getWorkItemType() {
    	
        String workItemType = this.workListElement.getAttributeValue("workItemType");       
        
        // Matching ignores case, so "Regular" and "ACCOUNT" are accepted; a missing or unknown
        // value returns null.
        if (REGULAR_WORK_ITEM_TYPE_STRING.equalsIgnoreCase(workItemType)) {
        	return WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;        	
        }
        
        if (ACCOUNT_WORK_ITEM_TYPE_STRING.equalsIgnoreCase(workItemType)) {
        	return WorkItemType.ACCOUNT_WORK_ITEM_TYPE;        	
        }       
        
        return null;
    }

    /**
     * Gets the column meta data list.
     *
     * @param locale the locale
     * @return the column meta data list
     * @throws APException the application exception
     */
    public List<WorkListColumn> getColumnMetaDataList(int locale) throws APException {
        List<WorkListColumn> workListColumnList = new ArrayList<>();
        List<Element> elems = this.workListElement.getChildren("workListColumn");
        WorkListColumn wlc;
        for (Element elem : elems) {
            // Every column is built before its locale is checked, so a malformed column fails the
            // call even when it belongs to another locale.
            wlc = WorkListDefinitionFactory.createWorkListColumn(elem);
            // Columns keep document order; with no match the list is empty.
            if (locale == wlc.getLocale()) {
                workListColumnList.add(wlc);
            }
        }
        return workListColumnList;
    }
}
