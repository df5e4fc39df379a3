/*
 * Prefills the account holder fields of a display page from the account's data collection, but
 * only when the base command reports that nothing is yet available for display. The broad line of
 * business code picks an IAccount.AccountType. Commercial types fill the company name from the
 * holder's commercial name entry, and the others fill first and last names from the holder's
 * person name entry.
 */
package com.quatator.account.servlets;

import com.quatator.account.model.IAccount;
import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.BaseElement;
import com.quatator.servlets.base.CMDBaseDisplayDataEntry;
import com.quatator.shared.APException;

/**
 * CMDDisplayaccountInformation fills the account holder fields of the page 
 * from the account data when no data is yet available for display. 
 */
public class CMDDisplayaccountInformation extends CMDBaseDisplayDataEntry
{

    /* (non-Javadoc)
     * @see com.quatator.servlets.base.CMDBaseDisplayDataEntry#executeCustomReadDataAccess()
     */
    @Override
	protected void executeCustomReadDataAccess() throws APException
    {
        if (dataIsAvailableForDisplay())
        {
            // Returning here leaves any data already shown on the page untouched.
            return;
        }
        APDataCollection accountDC = this.getDataManager().getAPDataCollection();
        // The null default makes a missing field come back as null, which the next check skips
        // along with an empty string, so every field stays blank.
        String accountTypeValue = accountDC.getFieldValue("BroadLOBCd", null);
        if ((accountTypeValue != null) && (!accountTypeValue.equals("")))
        {
            // valueOf needs the exact enum constant name; any other non-empty code throws
            // IllegalArgumentException, which is not an APException.
            IAccount.AccountType accountType = IAccount.AccountType.valueOf(accountTypeValue);
            BaseElement accountHolderTypeField = page.getBaseElement("AccountHolderType");            
            accountHolderTypeField.setValue(accountType.name());
            if (accountType.isCommercial())
            {
                BaseElement companyNameField = page.getBaseElement("AccountHolderCompanyName");                
                // A missing name entry defaults to "", so the field is set to empty rather than
                // null.
                companyNameField.setValue(accountDC.getFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='C'].CommlName.CommercialName", ""));
            }
            else
            {
                BaseElement firstNameField = page.getBaseElement("AccountHolderFirstName");                
                firstNameField.setValue(accountDC.getFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.GivenName", ""));
                BaseElement lastNameField = page.getBaseElement("AccountHolderLastName");                
                lastNameField.setValue(accountDC.getFieldValue("MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo[NameTypeCd='P'].PersonName.Surname", ""));
            }
        }
    }
}
