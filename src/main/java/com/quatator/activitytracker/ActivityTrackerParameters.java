package com.quatator.activitytracker;

import com.quatator.paging.IParameters;
import com.quatator.utils.AppProperties;

/**
 * This static singleton class is used to provide paging parameters for the the activity tracker.
 * A single instance is shared by all elements that require it.
 */
public final class ActivityTrackerParameters implements IParameters{

    /**
     * Created before itemCount is assigned, so itemCount is still 0 at this point; the constructor
     * must not read static fields.
     */
    private static ActivityTrackerParameters param = new ActivityTrackerParameters();

    /**
     * Read once when the class loads, with a default of 20. Later changes to the property are not
     * seen, and the setters cannot change it.
     */
    private static int itemCount =
            AppProperties.getAppProperties().getIntProperty( "activity_tracker.count", 20 );

    /**
     * Get the single shared instance of ActivityTrackerParameters.
     *
     * @return the activity tracker as an IParameters object
     */
    public static IParameters get() {
        return param;
    }

    /**
     * Private constructor to ensure that only one instance
     * of this class is created.
     */
    private ActivityTrackerParameters() { }

    /**
     * Not used.
     *
     * @param pageSize
     */
    public void setPageSize( int pageSize ) { }

    /**
     * Not used.
     *
     * @param offSet
     */
    public void setOffset( int offSet ) { }


    /** {@inheritDoc} */
    @Override
    public int getPageSize() {
        return itemCount;
    }


    /** Always returns 0. */
    public int getOffSet() {
        // Paging always starts at the first item; setOffset has no effect.
        return 0;
    }


    /** Not used.*/
    public void setFilter( Object filter ) {
    }


    /** Not used.*/
    public void setSortCondition( Object condition ) {
    }


    /** Not used.*/
    public Object getFilter() {
        return null;
    }


    /** Not used.*/
    public Object getSortCondition() {
        return null;
    }

}
