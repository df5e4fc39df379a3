/*
 * Fills the heading of an overflow page with the first insured's name and mailing address, taken
 * from a PolicySummarizer that the constructor initializes once from the application data. process
 * reads the policy type to choose commercial or personal naming, joins the address lines with
 * newlines, and prints both into named fields of the PdfDocument.
 */
package com.quatator.pdf.core;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.policysummary.PolicySummarizer;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;

/**
 *
 * OverflowPageHeadingBox.
 *
 */
public class OverflowPageHeadingBox {

    /**
     * m_policySummarizer.
     */
    private final PolicySummarizer m_policySummarizer = new PolicySummarizer();

    /**
     * constructor.
     *
     * @param apData
     * @throws APException
     */
    public OverflowPageHeadingBox(APDataCollection apData) throws APException {
        // Only the application data is passed; the other four arguments are null.
        m_policySummarizer.initialize(apData, null, null, null, null);
    }

    /**
     * process.
     *
     * @param pdfDocument
     */
    public void process(PdfDocument pdfDocument) {
        PolicyType policyType = m_policySummarizer.getPolicyType();

        // Index 0 is the first insured; the flag is true for every policy type except PERSONAL.
        String name = m_policySummarizer.getInsuredName(0, (policyType.getPolicyType() != PolicyType.PERSONAL));
        String[] addressLines = m_policySummarizer.getInsuredMailingAddress(0);
        // For example, {"12 Oak St", "Springfield"} becomes "12 Oak St\nSpringfield".
        String completeAddress = ArrayHelper.stringArrayAsString(addressLines, "\n");
        pdfDocument.printField(name, "InsuredName");
        pdfDocument.printField(completeAddress, "Address");
    }

    /**
     * getCommlName.
     *
     * @return String
     */
    public String getCommlName() {
        return m_policySummarizer.getInsuredName(0, true);
    }

    /**
     * getPersonalName.
     *
     * @return String
     */
    public String getPersonalName() {
        return m_policySummarizer.getInsuredName(0, false);
    }
}
