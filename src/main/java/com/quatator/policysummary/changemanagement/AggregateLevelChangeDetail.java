package com.quatator.policysummary.changemanagement;

import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.domXML.changemanagement.ModInfoGroup;

/**
 * Change summary for one aggregate on a page. Its action code comes from a forced code, then the
 * mod info group's aggregate code, then the presence of field level changes, in that order.
 */
public class AggregateLevelChangeDetail
{
    /**
     * -1 means no forced code. Any other value, including 0, wins over everything else in
     * getActionCode.
     */
    private int    forcedActionCode           = -1;
    private String eyeCatcher;
    private RosterColumnEyeCatcher[]    fancyEyeCatchers;
    private ModInfoGroup   modInfoGroup;
    private String      currentViewRosterPath;
    private FieldLevelChangeDetail [] fieldLevelChangeDetails;
    private PageLevelChangeDetail    pageLevelChangeDetail;

    public AggregateLevelChangeDetail(String eyeCatcher, ModInfoGroup modInfoGroup)
    {
        this.eyeCatcher   = eyeCatcher;
        this.modInfoGroup = modInfoGroup;
    }

    public void setParent(PageLevelChangeDetail pageLevelChangeDetail)
    {
        this.pageLevelChangeDetail = pageLevelChangeDetail;
    }

    public PageLevelChangeDetail getParent()
    {
        return pageLevelChangeDetail;
    }

    public FieldLevelChangeDetail []  getFieldLevelChangeDetails()
    {
        return fieldLevelChangeDetails;
    }

    /**
     * Returns a string representation of the aggregate level action code.
     *
     * @return String
     */
    public String getModInfoActionCodeString()
    {
        // Requires setParent to have been called, which the PageLevelChangeDetail constructor
        // does. Before that the parent is null and this throws NullPointerException.
        return pageLevelChangeDetail.getPolicyChangeSummarizer().getModificationStatus( this.getActionCode() );
    }

    /**
     * Returns the action code that we generated.
     *
     * @return If the forced action code has been set, we return that. Otherwise, if we have an aggregate
     *         level action code, we return that, otherwise we have to return either unchanged or modified
     *         depending on whether we have field level changes which we are storing in
     *         <code>fieldLevelChangeDetails</code>.
     */
    public int getActionCode() {
        final boolean hasFieldLevelChanges = (fieldLevelChangeDetails != null
                && fieldLevelChangeDetails.length > 0);
        if (forcedActionCode != -1) {
            return forcedActionCode;
        } else if (modInfoGroup != null && 0 != modInfoGroup.getAggregateActionCode()) {
            final int aggregateLevelActionCode = modInfoGroup.getAggregateActionCode();
            // An aggregate-level modified code (2) only counts as modified
            // when there are field level changes as well.
            if (aggregateLevelActionCode == ModInfo.CHANGED
                    && !hasFieldLevelChanges) {
                return 0;
            } else {
                return aggregateLevelActionCode;
            }
        } else { // No aggregate-level action code is available
            // With no aggregate code, a non-empty field array gives 2. A null or empty array gives
            // 0.
            if ( hasFieldLevelChanges )
                return ModInfo.CHANGED;
            else
                return 0;
        }
    }

    /**
     * Returns true if there are any changes for the aggregate
     *
     * @return boolean
     */
    public boolean hasChanges()
    {
        return getActionCode() != 0;
    }

    public String getEyeCatcher()
    {
        return eyeCatcher;
    }

    public ModInfoGroup getModInfoGroup()
    {
        return modInfoGroup;
    }

    public void setFieldLevelChangeDetails( FieldLevelChangeDetail[] fieldLevelChangeDetails )
    {
        this.fieldLevelChangeDetails = fieldLevelChangeDetails;
    }

    public void setForcedActionCode( int forcedActionCode )
    {
        this.forcedActionCode = forcedActionCode;
    }

    public void setEyeCatcher( String eyeCatcher )
    {
        this.eyeCatcher = eyeCatcher;
    }

    /**
     * Gets the rosterPath at the current roster view.
     *
     * @return String
     */
    public String getCurrentViewRosterPath() {
        return currentViewRosterPath;
    }

    public void setCurrentViewRosterPath( String currentViewRosterPath ) {
        this.currentViewRosterPath = currentViewRosterPath;
    }

    public RosterColumnEyeCatcher[] getRosterColumnEyeCatcher()
    {
        return fancyEyeCatchers;
    }

    public void setRosterColumnEyeCatcher( RosterColumnEyeCatcher[] fancyEyeCatchers )
    {
        this.fancyEyeCatchers = fancyEyeCatchers;
    }
    
    /**
     * Joins each roster column value followed by the separator, then trims. For example, values
     * "A" and "B" with a null separator give "A B". Trim removes only whitespace, so a non-blank
     * separator stays at the end.
     */
    public String getEyeCatcher(boolean useFancyEyeCatcherIfAvailable, String separator )
    {
        // A non-null but empty fancy array yields "" rather than the plain eye catcher.
        if ( useFancyEyeCatcherIfAvailable && fancyEyeCatchers != null )
        {
            if(separator == null )
            {
                separator = " ";
            }
            StringBuilder  eyeCatcher  = new StringBuilder();
            for( RosterColumnEyeCatcher fancyEyeCatcher : fancyEyeCatchers )
            {
                eyeCatcher.append( fancyEyeCatcher.getValue() );
                eyeCatcher.append( separator );
            }
            return eyeCatcher.toString().trim();
        }
        else
            return this.eyeCatcher;
    }

}
