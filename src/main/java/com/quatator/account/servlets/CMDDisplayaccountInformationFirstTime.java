package com.quatator.account.servlets;

import com.quatator.account.IAccountConstants;
import com.quatator.servlets.base.CMDBaseDisplayFTDE;
import com.quatator.shared.APException;

import java.util.HashMap;
import java.util.Map;

/**
 * CMDDisplayAccountInformationFirstTime Custom Command class designed to override atributes 
 * passed to the base "CMDBaseDisplayFTDE" Command to process the addition of 
 * custom index values associated with an accout (as per IAccountConstants.IndexField)
 * 
 * @see com.quatator.servlets.base.CMDBaseDisplayFTDE
 * @see com.quatator.account.IAccountConstants.IndexField
 */
public class CMDDisplayaccountInformationFirstTime extends CMDBaseDisplayFTDE
{

    /**
     * Overrides the base setting of Custom Attributes on a work item
     *
     * @return A mapping of custom index field names to their values
     */
    @Override
    protected Map<?, ?> getWorkItemCustomAttributes() throws APException
    {
        // Each key is the portal field name, and the same name is used to read the value from the
        // request.
        Map<String, String> params = new HashMap<String, String>();
        // Only the account type and company name index fields are carried onto the work item here.
        params.put(IAccountConstants.IndexField.ACCOUNT_TYPE.getPortalField(), requestHelper.getParameterValueFromRequest(IAccountConstants.IndexField.ACCOUNT_TYPE.getPortalField()));
        params.put(IAccountConstants.IndexField.ACCOUNT_COMPANYNAME.getPortalField(), requestHelper.getParameterValueFromRequest(IAccountConstants.IndexField.ACCOUNT_COMPANYNAME.getPortalField()));
        return params;
    }
}
