package com.quatator.agencyconnect;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.upload.UploadDataManager;

import java.util.Properties;

/**
 * URLRenderer handles a specialized agency connect XML request that does not
 * contain the entire Situation. Only the policy number, LOB and effective date
 * are taken from the request and supplied as substitution values.
 */
public abstract class URLRenderer extends ImportBaseProcessor {
    
    /**
     * Substituted for the LOB when the request carries no LOBCd.
     */
    private static final String UNKNOWN = "unknown";

    
    /**
     * This import processor never persists the DOM.
     * @param importDataBundle The bundle of import data
     * @param stepData The AgencyConnectConversionStepData
     * @return false
     */
    @Override
    protected boolean shouldPersist(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData)
    {
        //This import processor does not persist DOM.
        return false;
    }


    /**
     * Adds the policy number, transaction effective date and LOB of the request
     * to the substitution values.
     * 
     * @param apData
     * @param otherSubstitutableValues
     * @param stepData
     * @throws APException if the policy type or the policy number cannot be determined
     */
    @Override 
    protected void customUpdateSubstitutableValues(APDataCollection apData, Properties otherSubstitutableValues, AgencyConnectConversionStepData stepData )
    throws APException
    {
        String transEffectiveDate, lob, policyNumber;
        // An inquiry is recognised by whether ViewInqInfo is a valid path for this collection's
        // name. Any failure of that check falls through to the regular-request branch.
        if ( verify(apData, "ViewInqInfo") ) {
            // the AMS has requested we do something with the inquiry.
            transEffectiveDate = apData.getFieldValue("ViewInqInfo.EvaluationPeriod.EffectiveDt", "");
            // The default is null rather than "" so that a missing policy number is caught below.
            policyNumber = apData.getFieldValue("ViewInqInfo.ViewTransactionInfo.PartialPolicy.PolicyNumber", null);
            lob = apData.getFieldValue("ViewInqInfo.ViewTransactionInfo.PartialPolicy.LOBCd", UNKNOWN);
        }
        else {
            // a regular request.
            transEffectiveDate = apData.getFieldValue("TransactionEffectiveDt", "");
            PolicyType policyType = new PolicyType(apData);
            // A policy type of 0 means no policy aggregate could be identified, so there is no
            // path to read the number from.
            if ( policyType.getPolicyType() == PolicyType.UNKNOWN ) throw new APException("The policy type could not be detemined by the system.");
            String policyElementPath = policyType.getPolicyAggregateElementPath();
            policyNumber = apData.getFieldValue(policyElementPath + ".PolicyNumber", null);
            lob = apData.getFieldValue(policyElementPath + ".LOBCd", UNKNOWN);
        }
        // Both an absent and an empty policy number are rejected. The effective date, by contrast,
        // may be empty.
        if ( policyNumber == null || policyNumber.length() == 0 ) throw new APException("The policy number is required and could not be found.");
        otherSubstitutableValues.put("POLICY_NUMBER", policyNumber );   
        otherSubstitutableValues.put("TRANSACTION_EFFECTIVE_DATE", transEffectiveDate);
        otherSubstitutableValues.put("LOB", lob);
    }

    /**
     * Any exception from the path check is logged and turned into false, never rethrown.
     */
    protected static boolean verify(APDataCollection apData, String elementPath) {
        try { 
            APDOMFactory.validateElementPath( apData.getName(), elementPath );
            return true;
        }
        catch( Exception ex ) {
            ExceptionLogger.log( ex, URLRenderer.class, "verify");
            return false;
        }
    }

    
    /**
     * Method that processors can implement to customize processing of the import data.
     * @param apData the data collection
     * @param stepData The AgencyConnectConversionStepData
     * @return null
     */
    @Override
    protected UploadDataManager customAlterImportData( APDataCollection apData, AgencyConnectConversionStepData stepData )
    throws APException {
        return null;
    }
}
