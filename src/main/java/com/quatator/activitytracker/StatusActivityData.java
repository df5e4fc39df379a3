package com.quatator.activitytracker;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;

/**
 * The <code>StatusActivityData</code> object is an
 * <code>ActivityData</code> object that represents
 * a change in the status of a work item. This object is not
 * thread safe and should not be treated as one.
 */
public class StatusActivityData extends ActivityData {
    private String oldStatus;
    private String currentStatus;


    /**
     * Build the status display string.
     */
    @Override
    protected void buildDisplayString() {
        IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle( ILocaleConstants.TIMELINE_BUNDLE );
        // The values go in the order old status, current status, creator, which must match the
        // "activity.tracker.status" template.
        setDisplayString( ResourceBundleStringUtils.makeSubstitutions( rb.getString( "activity.tracker.status" ), this.getOldStatus(), this.getCurrentStatus(), this.getCreatedBy() ) );
    }


    /**
     * Set the name of the work item's previous status.
     *
     * @param oldStatus The name of the work item's previous status.
     */
    public void setOldStatus( String oldStatus ) {
        // Neither status setter rebuilds the display string; buildDisplayString must run again
        // after changes.
        this.oldStatus = oldStatus;
    }

    /**
     * Get the name of the work item's previous status.
     *
     * @return The name of the work item's previous status.
     */
    public String getOldStatus() {
        return this.oldStatus;
    }


    /**
     * Set the name of the work item's current status.
     *
     * @param currentStatus The name of the work item's current status.
     */
    public void setCurrentStatus( String currentStatus ) {
        this.currentStatus = currentStatus;
    }


    /**
     * Get the name of the work item's current status.
     *
     * @return The name of the work item's current status.
     */
    public String getCurrentStatus() {
        return this.currentStatus;
    }
}
