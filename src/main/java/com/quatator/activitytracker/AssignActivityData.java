package com.quatator.activitytracker;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;

import java.util.Map;

/**
 * The <code>AssignActivityData</code> object represents an
 * assignment of a work item to an underwriter. This object is not
 * thread safe and should not be treated as one.
 */
public class AssignActivityData extends ActivityData {
    private String assignedTo;


    /**
     * Set the name of the underwriter to which the work item is assigned.
     *
     * @param assignedTo The name of the underwriter to which the work item is assigned.
     */
    public void setAssignedTo( String assignedTo ) {
        this.assignedTo = assignedTo;
    }


    /**
     * Return the name of the underwriter to which the work item is assigned.
     *
     * @return The name of the underwriter to which the work item is assigned.
     */
    public String getAssignedTo() {
        return this.assignedTo;
    }


    /**
     * {@inheritDoc}
     * Also replaces the assigned user id with the user's name when it is
     * found in the map, then rebuilds the display string.
     */
    @Override
    public void normalizeCreatedBy( Map<String, String> idToName ) {
        // The base call runs first, so any change it makes to the creator is used in the rebuilt
        // display string.
        super.normalizeCreatedBy( idToName );
        String subjectName = null;
        // A null assignee skips the lookup. An id missing from the map leaves the assignee as it
        // was.
        if ( null != getAssignedTo() ) {
            subjectName = idToName.get( getAssignedTo() );
        }
        if ( null != subjectName ) {
            setAssignedTo( subjectName );
        }
        // Rebuilt even when nothing was replaced, so the display string always reflects the
        // current values.
        buildDisplayString();
    }


    /**
     * Build the display string for the assignment.
     */
    @Override
    protected void buildDisplayString() {
        IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle( ILocaleConstants.TIMELINE_BUNDLE );
        // The assignee fills the first value and the creator the second, so this order must match
        // the "activity.tracker.assign" template.
        setDisplayString( ResourceBundleStringUtils.makeSubstitutions(rb.getString( "activity.tracker.assign" ), this.getAssignedTo(), this.getCreatedBy() ) );
    }
}
