package com.quatator.workitemassistant;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionList.Key;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntryKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class takes care of section within the WorkItem assistant section.
 *
 */
public class WorkItemAssistantSection {
    /**
     * The fileTypes for sections with the type file.
     */
    private OptionList fileTypes;
    /**
     * The label for this section.
     */
    private LocalizedValue label;
    /**
     * The type for this section.
     */
    private String type;
    /**
     * The id for this section.
     */
    private String id;
    /**
     * The roles for this section.
     */
    private Set<String> roles = new HashSet<>();
    /**
     * List of keys for dropdown.
     */
    protected List<Key> keys = new ArrayList<>();
    /**
     * List of section contents
     */
    private List<WorkItemAssistant> sectionContent;
    /**
     * Size of the section contents
     */
    private int sectionContentSize;
    /** Resource bundle label key. */
    private static final String RB_LABEL_KEY = "label";
    private ResourceBundleName resourceBundleName;

    /**
     * @return the fileTypes
     */
    public OptionList getFileTypes() {
        return fileTypes;
    }

    /**
     * @return boolean hasFileTypes
     */
    public boolean getHasFileTypes(){
        // False both when no list is set and when the list is empty. getJSONObject() then leaves
        // out the fileTypes key.
        boolean hasFileTypes = true;
        if (null == fileTypes || fileTypes.isEmpty()){
            hasFileTypes = false;
        }
        return hasFileTypes;
    }

    /**
     * @param fileTypes the fileTypes to set
     */
    public void setFileTypes(OptionList fileTypes) {
        this.fileTypes = fileTypes;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        // Throws NullPointerException until setLabel() has been called. The lookup key comes from
        // the id, so set the id first as well.
        return label.getLocalizedValue(getLabelEntryKey(),resourceBundleName);
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = new LocalizedValue(label, true);
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the type
     */
    public String getType(){
        return this.type;
    }

    /**
     * Adds a role to the set of roles
     * @param role the role to add
     */
    public void addRole(String role) {
        roles.add(role);
    }

    /**
     * returns the set of roles
     * @return the roles
     */
    public Set<String> getRoles() {
        // Returns the live set, so changes made by callers change this section's roles.
        return roles;
    }

    /**
     * Sets the roles for the section.
     * @param theRoles the roles to set
     */
    public void setRoles(Set<String> theRoles) {
        // Keeps the caller's set rather than a copy. Passing null makes addRole() and
        // getJSONObject() fail.
        roles = theRoles;
    }

    /**
     * Returns the sectionContent
     * @return the sectionContent
     */
    public List<WorkItemAssistant> getSectionContent() {
        return sectionContent;
    }

    /**
     * Returns the json array of section content
     * @return sectionContent json array
     */
    public JSONArray getSectionContentJSONArray() {
        // A null content list yields an empty array rather than null.
        JSONArray sectionContentJSON = new JSONArray();
        if (null != sectionContent){
            Iterator<WorkItemAssistant> entries = sectionContent.iterator();
            while (entries.hasNext()){
                WorkItemAssistant entry = entries.next();
                sectionContentJSON.put(entry.getJSONObject());
            }
            
        }
        return sectionContentJSON;
    }

    /**
     * Sets the sectionContent
     * @param sectionContent the sectionContent to set
     */
    public void setSectionContent(List<WorkItemAssistant> sectionContent) {
        this.sectionContent = sectionContent;
        // File types must be set before the content for display text to be filled in. Entries
        // whose type is not in the lookup map keep any display text they already had.
        if (sectionContent != null && fileTypes != null && !fileTypes.isEmpty())
        {
            for (WorkItemAssistant workItemAssistant : sectionContent)
            {
                Map<String, OptionEntry> fileTypeEntries = fileTypes.getLookupMap();
                OptionEntry fileTypeEntry = fileTypeEntries.get(workItemAssistant.getFileType());
                if(null != fileTypeEntry)
                {
                    workItemAssistant.setFileTypeDisplay(fileTypeEntry.getDisplayText());
                }
            }
        }
        // A null list leaves the previous size unchanged, so the size can describe content that is
        // gone. A list of 3 entries sets the size to 3.
        if(sectionContent!=null) {
            this.sectionContentSize=sectionContent.size();
        }
    }

    public int getSectionContentSize()
	{
		return sectionContentSize;
	}
    /**
     * Sets the size of the section contents
     * @param sectionContentSize the section content size
     */
    public void setSectionContent(int sectionContentSize)
	{
		// This overload sets only the size and leaves the list alone, so the two can disagree.
		this.sectionContentSize = sectionContentSize;
	}

    /**
     * Returns the resource bundle entry key for the label for this section
     *
     * @return the resource bundle key for the label.
     */
    public ResourceBundleEntryKey getLabelEntryKey() {
        // For example, an id of "notes" gives the entry key ("notes", "label").
        return ResourceBundleEntryKey.create(getId(), RB_LABEL_KEY);
    }


    public void setResourceBundleName(ResourceBundleName resourceBundleName) {
        this.resourceBundleName=resourceBundleName;
    }


    public ResourceBundleName getResourceBundleName() {
        return this.resourceBundleName;
    }

    @Override
    public String toString()    {
        return toJSONString();
    }


    /**
     * returns the section as json object string
     * @return section json string
     */
    public String toJSONString()
    {
    	 return getJSONObject().toString();
    }


    /**
     * returns the section as {@link JSONObject}
     * @return section json object
     */
    public JSONObject getJSONObject()
    {
        JSONObject jsonOutput = new JSONObject();
        try{
            if (getHasFileTypes()) {
                jsonOutput.put("fileTypes", fileTypes.getJSONArray());
            }
            jsonOutput.put("sectionContent",getSectionContentJSONArray());
            // Roles come from a HashSet, so their order in the array is not fixed.
            jsonOutput.put("roles",new JSONArray(getRoles()));
            jsonOutput.put("type",getType());
            // A null label throws NullPointerException here, which the JSONException catch does
            // not handle.
            jsonOutput.put("localizedlabel",getLabel());
            jsonOutput.put("id",getId());
        }
        catch(JSONException e)
        {
            ExceptionLogger.log(e, WorkItemAssistantSection.class, "toJSONString");
        }
        return jsonOutput;
    }

    /**
     * @param key adds key for dropdown
     */
    public void addOptionListKey(Key key){
        keys.add(key);
    }

    /**
     * @return keys list of keys for dropdown
     */
    public List<Key> getOptionListKeys(){
        return keys;
    }

    /**
     * @param theKey keys for dropdown
     */
    public void setOptionListKeys(List<Key> theKey){
        // Keeps the caller's list rather than a copy. Passing null makes addOptionListKey() fail.
        this.keys = theKey;
    }
}
