package com.quatator.activitytracker;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;

/**
 * The <code>RuleActivityData</code> object is an
 * <code>ActivityData</code> object that represents
 * rule. This object is not
 * thread safe and should not be treated as one.
 */
public class RuleActivityData extends ActivityData {


    /**
     * Build the rule display string.
     */
    @Override
    protected void buildDisplayString() {
        IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle( ILocaleConstants.TIMELINE_BUNDLE );
        // Only the creator is substituted, so the "activity.tracker.rule" template takes a single
        // value.
        setDisplayString( ResourceBundleStringUtils.makeSubstitutions( rb.getString( "activity.tracker.rule" ), this.getCreatedBy() ) );
    }

}
