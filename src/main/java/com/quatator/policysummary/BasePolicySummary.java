package com.quatator.policysummary;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.xpath.XPathException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jdom2.Element;

/**
 * This class encapsulates the summary data of a policy work item, such as the
 * insured names, producer data, addresses and premium.
 */
public class BasePolicySummary extends PolicySummarizer implements IAPDataCollectionVisitor {

    /**
     * The work item status
     */
    protected final IWorkItemStatus workItemStatus;

    // store insured Name.

    protected String insured;

    protected String coinsured;

    private String lineBusinessAggregateXPath;

    /**
     * The order matters: the work item must be set before its status is read, and the visitor runs
     * last so that lineBusinessAggregateXPath is filled before hasPolicyCoverage can use it.
     */
    public BasePolicySummary(IWorkItem workItem, DataManager dataManager) throws APException {
        super(dataManager, "", null, null, null);
        setWorkItem(workItem);
        workItemStatus = workItem.getWorkItemStatus();
        extractInsured();
        extractCoinsured();
        apData.accept(this);
    }

    /**
     * Records the path of an element whose name ends in "LineBusiness". If several match, the last
     * one visited wins. If none match, the path stays null.
     */
    public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
        String elementName = element.getName();
        if (elementName.endsWith("LineBusiness")) {
            lineBusinessAggregateXPath = elementPath;
            // Returning false keeps the traversal out of this element's children, so nested
            // elements are never checked.
            return false; // constrain the traversal of the branch
        }
        return true;
    }

    public String getDownPaymentType() {
        return getFieldValue(policyAggregateName + ".PaymentOption.DepositMethodPaymentCd", "");
    }

    public String getDownPaymentAmount() {
        return normalizeDisplayValue(getFieldValue(policyAggregateName + ".PaymentOption.DepositAmt.Amt", ""));
    }

    public boolean isPersonalPolicy() {
        return policyType.getPolicyType() == PolicyType.PERSONAL;
    }

    public boolean isCommercialPolicy() {
        return policyType.getPolicyType() == PolicyType.COMMERCIAL;
    }

    public boolean isFarmRanchPolicy() {
        return policyType.getPolicyType() == PolicyType.FARM;
    }

    public boolean isPolicyTypeUnknown() {
        return policyType.getPolicyType() == PolicyType.UNKNOWN;
    }

    public IWorkItemStatus getWorkItemStatus() {
        return workItemStatus;
    }

    public String getSubmissionDate() {
        return workItem.getCreationTime().toString();
    }

    public BigDecimal getTotalPremium() {
        // Work items that are not line-of-business items report a premium of zero, which makes
        // isPriceIndicated false.
        if (workItem instanceof ILOBWorkItem) {
            ILOBWorkItem lobWorkItem = (ILOBWorkItem) workItem;
            return lobWorkItem.getPremium();
        }
        return BigDecimal.valueOf(0);
    }

    /**
     * Returns a random placeholder premium between 0 and 999.
     * 
     * @return a random premium
     */
    public BigDecimal getPremium() {
        int randomPremium = new Random().nextInt(1000);
        return new BigDecimal(randomPremium);
    }

    public boolean isPriceIndicated() {
        return getTotalPremium().doubleValue() > 0;
    }

    // producer data
    public String getAgencyName() {
        return normalizeDisplayValue(getProducerName(APDataCollection.VIEW_CURRENT));
    }

    public String getProducerCode() {
        return normalizeDisplayValue(getProducerCode(APDataCollection.VIEW_CURRENT));
    }

    public String getProducerSubCode() {
        return normalizeDisplayValue(getProducerSubCode(APDataCollection.VIEW_CURRENT));
    }

    public String getAgencyCustomerId() {
        return normalizeDisplayValue(getInsuredAgencyId(APDataCollection.VIEW_CURRENT));
    }

    public String getAgencyId() {
        return normalizeDisplayValue(getProducerAgencyId(APDataCollection.VIEW_CURRENT));
    }

    public String getEffectiveDate() {
        return getPolicyEffectiveDate();
    }

    public String getExpirationDate() {
        return getPolicyExpirationDate();
    }

    /**
     * Extracts from the acord data model the Insured name. Stores the
     * information in the object itself so that it can be accessed through other
     * accessors. Stored as a single String.
     */
    private void extractInsured() {
        String acordInsured = getInsuredByRole("Insured");
        setInsured(acordInsured);
    }

    /**
     * Extracts from the acord data model the coinsured name. Stores the
     * information in the object itself so that it can be accessed through other
     * accessors. Stored as a single String.
     */
    private void extractCoinsured() {
        String acordCoinsured = getInsuredByRole("Coinsured");
        setCoinsured(acordCoinsured);
    }

    /**
     * Retrieves the insured's name from the acord data model where the
     * insuredOrPrincipalRoleCd is the specified value.
     *
     * @param insuredRoleCd
     *            The insuredOrPrincipalRoleCd
     * @return String, null if the policy type is not recognized.
     */
    protected String getInsuredByRole(String insuredRoleCd) {
        // Stays null when the policy type matches none of the three branches, for example when
        // isPolicyTypeUnknown is true.
        String insuredName = null;
        if (isCommercialPolicy()) {
            insuredName = getCommlName(insuredRoleCd);
        } else if (isPersonalPolicy()) {
            insuredName = getPersonNameByRoleCd(insuredRoleCd);
        } else if (isFarmRanchPolicy()) {
            // Farm/ranch policies try the commercial name first and fall back to the person name
            // only when the commercial name is empty.
            insuredName = getCommlName(insuredRoleCd);
            if (StringUtilities.isEmpty(insuredName)) {
                insuredName = getPersonNameByRoleCd(insuredRoleCd);
            }
        }
        return insuredName;
    }

    protected String getInsuredBasePathByRole(String insuredRoleCd) {
        // The role code is placed inside single quotes as it stands, so it must not itself contain
        // a single quote.
        return "InsuredOrPrincipal[InsuredOrPrincipalInfo.InsuredOrPrincipalRoleCd='" + insuredRoleCd + "']";
    }

    protected String getCommlName(String insuredRoleCd) {
        String commlNamePath = getInsuredBasePathByRole(insuredRoleCd) + ".GeneralPartyInfo.NameInfo.CommlName.CommercialName";
        return getFieldValue(commlNamePath, "");
    }

    protected String getPersonNameParent(String generalPartyInfoParent) {
        return generalPartyInfoParent + ".GeneralPartyInfo.NameInfo.PersonName";
    }

    protected String getPersonNameByRoleCd(String insuredRoleCd) {
        String basePersonNamePath = getPersonNameParent(getInsuredBasePathByRole(insuredRoleCd));
        return getPersonName(basePersonNamePath);
    }

    protected String getPersonName(String basePersonNamePath) {
        String givenName = getFieldValue(basePersonNamePath + ".GivenName", "");
        String otherGivenName = getFieldValue(basePersonNamePath + ".OtherGivenName", "");
        String surName = getFieldValue(basePersonNamePath + ".Surname", "");
        // The trim drops the gap left by an empty middle name, so "Ann", "", "Lee" gives "Ann
        // Lee". An empty given name is not trimmed away, so "", "", "Lee" gives " Lee", and all
        // three empty gives a single space.
        return ((givenName + " " + otherGivenName).trim() + " " + surName);
    }

    /**
     * Retrieve the name of the insured from the parent. Similar to the
     * getPersonName(String) method but instead expects that an array of
     * indexers which are aligned with the index positions in the id fields be
     * sent into the method so that the required value can be extracted from the
     * data collection.
     * 
     * @param basePersonNamePath
     *            The base path of the insured
     * @param idArray
     *            The id array of the aggregate instance
     * @return String, the name of the insured
     */
    protected String getPersonName(String basePersonNamePath, int[] idArray) {
        String givenName = getFieldValue(basePersonNamePath + ".GivenName", idArray, "");
        String otherGivenName = getFieldValue(basePersonNamePath + ".OtherGivenName", idArray, "");
        String surName = getFieldValue(basePersonNamePath + ".Surname", idArray, "");
        // This builds the name the same way as getPersonName(String), with the same spacing for
        // empty parts.
        return ((givenName + " " + otherGivenName).trim() + " " + surName);
    }

    private void setInsured(String insured) {
        this.insured = insured;
    }

    public String getInsured() {
        return normalizeDisplayValue(insured);
    }

    private void setCoinsured(String coinsured) {
        this.coinsured = coinsured;
    }

    public String getCoinsured() {
        return normalizeDisplayValue(coinsured);
    }

    // Convenience methods.
    public boolean haveCoinsured() {
        // This tests the stored value, not the normalized display value that getCoinsured returns.
        return !BaseValidator.checkIsEmpty(coinsured);
    }

    public String[] getMailingAddressArray() {
        return getInsuredMailingAddress(APDataCollection.VIEW_CURRENT);
    }

    public String getMailingAddress() {
        return normalizeDisplayValue(getSingleLineAddress(getMailingAddressArray()));
    }

    public String[] getStreetAddress() {
        return getInsuredStreetAddress(APDataCollection.VIEW_CURRENT);
    }

    private String getSingleLineAddress(String[] address) {
        return ArrayHelper.stringArrayAsString(address);
    }

    public String getAddressForEnvelope(String[] address, String lineBreak) {
        // Only arrays of exactly five entries are formatted. Any other length returns null, and a
        // null array throws.
        if (address.length != 5) {
            return null;
        }

        String envelopeAddr = address[0] + lineBreak;

        // Entry 1 is left out when it is empty, so {"A","","B","C","D"} with "\n" gives "A\nB, C
        // D". A null entry here throws.
        if (address[1].length() > 0) {
            envelopeAddr += address[1] + lineBreak;
        }

        envelopeAddr += address[2] + ", " + address[3] + " " + address[4];

        return envelopeAddr;
    }

    public String getListDisplayValue(String keyString, String code) {
        Map<String, String> map = OptionsMap.getSingleMap(keyString);
        // Returns null when the code has no entry in the map.
        return map.get(code);
    }

    /**
     * Convenience method to retrieve the data collection value of the policy
     * aggregate node.
     * 
     * @param rawFieldId
     *            The field's data collection path.
     * @param defaultValue
     *            The default value returned if no results found.
     * @return The field's value or the defaultValue if none found.
     */
    public String getFieldValue(String rawFieldId, String defaultValue) {
        // This passes a trailing 0 to the inherited overload.
        return getFieldValue(rawFieldId, defaultValue, APDataCollection.VIEW_CURRENT);
    }

    /**
     * Convenience method to retrieve the data collection value of the policy
     * aggregate node.
     * 
     * @param rawFieldId
     *            The field's data collection path.
     * @param idArray
     *            Array of IDs.
     * @param defaultValue
     *            The default value returned if no results found.
     * @return The field's value or the defaultValue if none found.
     */
    public String getFieldValue(String rawFieldId, int[] idArray, String defaultValue) {
        return getFieldValue(rawFieldId, defaultValue, idArray, APDataCollection.VIEW_CURRENT);
    }

    
    public List<?> select(String elementPathAlias) throws XPathException {
        return apData.selectNodes(elementPathAlias);
    }
    
    
    public int getCount(String elementPathAlias) {
        return apData.getCount(elementPathAlias);
    }

    
    /**
     * Convenience method provided to determine if a coverage code exists in the
     * line of business aggregate. Always false for commercial policies.
     * Note: This assumes a single line of business aggregate exists in the data model.
     * @param coverageCode The coverage code to be tested
     * @return true if the coverage code is present in the data model
     */
    public boolean hasPolicyCoverage(String coverageCode) {
        // Commercial policies always return false. So does a data model in which the visitor found
        // no LineBusiness element.
        if (!isCommercialPolicy() && lineBusinessAggregateXPath != null) {
            // The coverage code is placed inside single quotes as it stands, so it must not
            // contain a single quote.
            String coverageXPath = lineBusinessAggregateXPath + ".Coverage[CoverageCd='" + coverageCode + "']";
            return getCount(coverageXPath) > 0;
        }
        return false;
    }
}
    
    //end class BasePolicySummary
