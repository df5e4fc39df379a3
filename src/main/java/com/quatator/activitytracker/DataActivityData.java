package com.quatator.activitytracker;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;

/**
 * The <code>DataActivityData</code> object is an
 * <code>ActivityData</code> object that represents
 * a data change. This object is not
 * thread safe and should not be treated as one.
 */
public class DataActivityData extends ActivityData {
    private String pageName;


    /**
     * Build the data display string.
     */
    @Override
    protected void buildDisplayString() {
        IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle( ILocaleConstants.TIMELINE_BUNDLE );
        // The page name fills the first value and the creator the second. The page name is null if
        // it was never set.
        setDisplayString( ResourceBundleStringUtils.makeSubstitutions( rb.getString( "activity.tracker.data" ), this.pageName, this.getCreatedBy()) );
    }


    /**
     * Set the name of the page on which data on the work item was changed.
     *
     * @param pageName The name of the page on which data on the work item was changed.
     */
    public void setPageName( String pageName ) {
        // Does not rebuild the display string; buildDisplayString must run again to show the new
        // page name.
        this.pageName = pageName;
    }

    /**
     * Get the name of the page on which data on the work item was changed.
     *
     * @return The name of the page on which data on the work item was changed.
     */
    public String getPageName() {
        return this.pageName;
    }
}
