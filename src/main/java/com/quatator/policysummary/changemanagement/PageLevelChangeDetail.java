/*
 * Groups the aggregate change details for one page and links each of them back to this page.
 * Through that link, aggregates and their fields reach the summarizer to turn action codes into
 * status strings. A page counts as changed when any of its aggregates has a nonzero derived action
 * code.
 */
package com.quatator.policysummary.changemanagement;

import com.quatator.pagebuilder.Page;
import com.quatator.utils.ArrayHelper;

import java.util.List;

public class PageLevelChangeDetail
{
    private Page      page;
    private AggregateLevelChangeDetail [] aggregateLevelChangeDetails;
    private PolicyChangeSummarizer policyChangeSummarizer;

    public PageLevelChangeDetail( PolicyChangeSummarizer policyChangeSummarizer, Page page,
                                  List<AggregateLevelChangeDetail> aggregateLevelChangeDetailList )
    {
        this.policyChangeSummarizer = policyChangeSummarizer;
        this.page           = page;
        
        // The array built here, not the caller's list, is what the loop below and the getter use.
        aggregateLevelChangeDetails = ArrayHelper.copyToArray(aggregateLevelChangeDetailList, AggregateLevelChangeDetail.class);
        
        // Wiring each aggregate to this page here is what lets its getModInfoActionCodeString
        // reach the summarizer.
        for( int ix=0; ix < aggregateLevelChangeDetails.length; ++ix )
            aggregateLevelChangeDetails[ix].setParent( this );
    }

    public String getLegend()
    {
        return page.getTitle();
    }

    public AggregateLevelChangeDetail [] getAggregateLevelChangeDetails()
    {
        return aggregateLevelChangeDetails;
    }

    public Page getPage()
    {
        return page;
    }

    public PolicyChangeSummarizer getPolicyChangeSummarizer()
    {
        return policyChangeSummarizer;
    }
    /**
     * Loop through all the aggregates for this page and 
     * determine if any aggregates have changes
     * 
     * @return true if at least one aggregate has changes
     */
    public boolean hasChanges() {
        // Returns on the first changed aggregate; an empty array gives false.
        for( int ix = 0; ix < aggregateLevelChangeDetails.length; ++ix ) {
            AggregateLevelChangeDetail aggLevelDetail = aggregateLevelChangeDetails[ix];
            if ( aggLevelDetail.hasChanges() ) {
                return true;
            }
        }
        return false;
    }
}
