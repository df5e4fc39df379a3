/*
 * Supplies a base for import servlets that only work out values for URL substitution: it never
 * persists the imported data and returns no upload manager. customUpdateSubstitutableValues reads
 * the policy number, the transaction effective date and the line of business. It takes them from
 * the ViewInqInfo aggregate when verify accepts that path, and otherwise from the policy aggregate
 * that PolicyType picks. It then adds them to the caller's Properties under POLICY_NUMBER,
 * TRANSACTION_EFFECTIVE_DATE and LOB.
 */
package com.quatator.agencyconnect;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.shared.APException;
import com.quatator.upload.UploadDataManager;

import java.util.Properties;

public abstract class URLRendererServlet extends ImportBaseServlet {

    private static final long serialVersionUID = -5371942694316839751L;

    /**
     * @see com.quatator.agencyconnect.ImportBaseServlet#shouldPersist(com.quatator.agencyconnect.ImportDataBundle,
     *      com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData)
     */
    @Override
    protected boolean shouldPersist(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {
        // Do not persist data.
        return false;
    }

    /**
     * @see com.quatator.agencyconnect.ImportBaseServlet#customUpdateSubstitutableValues(com.quatator.domXML.APDataCollection,
     *      java.util.Properties,
     *      com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData)
     */
    @Override
    protected void customUpdateSubstitutableValues(APDataCollection apData, Properties otherSubstitutableValues, AgencyConnectConversionStepData stepData) throws APException {

        String transEffectiveDate;
        String policyNumber;
        String lob;

        // The view-inquiry layout is tried first, and the policy-type lookup below runs only when
        // that element path does not validate.
        if (verify(apData, "ViewInqInfo")) { // View Info
            transEffectiveDate = apData.getFieldValue("ViewInqInfo.EvaluationPeriod.EffectiveDt", "");
            // The default is null, not an empty string, so that a missing number reaches the
            // required-number check below.
            policyNumber = apData.getFieldValue("ViewInqInfo.ViewTransactionInfo.PartialPolicy.PolicyNumber", null);
            lob = apData.getFieldValue("ViewInqInfo.ViewTransactionInfo.PartialPolicy.LOBCd", UNKNOWN);
        } else {
            transEffectiveDate = apData.getFieldValue("TransactionEffectiveDt", "");
            PolicyType policyType = new PolicyType(apData);
            // An undetermined policy type has no aggregate path to read from, so the request fails
            // here instead of reading fields under an unusable path.
            if (policyType.getPolicyType() == PolicyType.UNKNOWN) {
                throw new APException("The policy type could not be detemined by the system.");
            }
            String policyElementPath = policyType.getPolicyAggregateElementPath();
            policyNumber = apData.getFieldValue(policyElementPath + ".PolicyNumber", null);
            lob = apData.getFieldValue(policyElementPath + ".LOBCd", UNKNOWN);
        }

        // Both null and empty are rejected before any put, so on failure the Properties passed in
        // stay unchanged.
        if (policyNumber == null || policyNumber.length() == 0) {
            throw new APException("The policy number is required and could not be found.");
        }

        otherSubstitutableValues.put("POLICY_NUMBER", policyNumber);
        otherSubstitutableValues.put("TRANSACTION_EFFECTIVE_DATE", transEffectiveDate);
        otherSubstitutableValues.put("LOB", lob);
    }

    /**
     * Returns true only when APDOMFactory.validateElementPath accepts the path for this
     * collection's name; any exception, runtime ones included, becomes false, so the call works as
     * a yes/no probe.
     */
    protected static boolean verify(APDataCollection apData, String elementPath) {
        try {
            APDOMFactory.validateElementPath(apData.getName(), elementPath);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Default LOB used when the LOBCd field is absent in either layout.
     */
    private static final String UNKNOWN = "unknown";

    @Override
    protected UploadDataManager customAlterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) throws APException {
        // No upload manager
        return null;
    }
}
