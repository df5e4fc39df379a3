/*
 * Holds one set of corrective action audits made to a transaction, together with who made them,
 * when, a correction set id, the defaults template name and an optional snapshot of the source
 * data. Audits are appended in order and read back as an array, which feeds the counting, matching
 * and mod-info update methods. Static helpers work across many reports: one picks the latest
 * report that has applied corrections, and another builds a policy change summarizer for each
 * report that carries source data and publishes them on the request.
 */
package com.quatator.data.corrections;

import com.quatator.data.DataManager;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.pagebuilder.Page;
import com.quatator.policysummary.changemanagement.FieldLevelChangeDetail;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizer;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizerFactory;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.IWebsharedConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This object is based on the need to report on any changes made to a transaction, more than likely
 * a submitted transaction.
 */
public class TransactionCorrectionReport {

    /**
     * Kept in insertion order with duplicates allowed: findRelatedCorrectiveActionAudit returns
     * the earliest match, while in applyCorrectiveActionsToModInfos a later audit overwrites the
     * message an earlier one set on the same mod info.
     */
    private List<CorrectiveActionAudit> corrections = new ArrayList<>();
    private String userId;
    /**
     * Defaults to the moment the object is built; the database manager replaces it with the stored
     * last update time when reading, and findMostRecentSubstantativeCorrectionReport compares
     * reports by it.
     */
    private APDate creationTime = new APDate();
    private APDataCollection sourceData;
    /**
     * Stays -1 until an id is assigned, either when the report is persisted or when it is read
     * back.
     */
    private int correctionSetId = -1;
    private String defaultsTemplateNameUsed;

    // Do not persist or integrate into toString method
    private TransactionValidationReport transactionValidationReport;

    /**
     * Shared empty result returned by prepareForView whenever nothing is summarized.
     */
    private final static PolicyChangeSummarizer[] NO_POLICY_CHANGE_SUMMARIZERS = new PolicyChangeSummarizer[0];

    public TransactionCorrectionReport() {
        super();
    }

    public CorrectiveActionAudit[] getCorrectiveActionAudits() {
        return ArrayHelper.copyToArray(corrections, CorrectiveActionAudit.class);
    }

    public void addCorrectiveActionAudit(CorrectiveActionAudit correctiveActionAudit) {
        corrections.add(correctiveActionAudit);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the set id, the user id (the text null when unset), the creation time in XML form
        // and only whether source data exists, then one tab-indented line per audit in insertion
        // order.
        StringBuilder stateAsString = new StringBuilder();
        Iterator<CorrectiveActionAudit> it = corrections.iterator();
        stateAsString.append("Transaction Correction Report begins {");
        stateAsString.append(IWebsharedConstants.LINE_BREAK);
        stateAsString.append("\t");
        stateAsString.append("correction set id = ");
        stateAsString.append(correctionSetId);
        stateAsString.append(", user id = '");
        stateAsString.append(userId);
        stateAsString.append("', time of corrections = '");
        stateAsString.append(creationTime.getXMLDateTime());
        stateAsString.append("', has associated XML document: ");
        stateAsString.append(sourceData != null);
        stateAsString.append(IWebsharedConstants.LINE_BREAK);
        while (it.hasNext()) {
            CorrectiveActionAudit ca = it.next();
            stateAsString.append("\t");
            stateAsString.append(ca);
            stateAsString.append(IWebsharedConstants.LINE_BREAK);
        }
        stateAsString.append("} end Transaction Correction Report");
        return stateAsString.toString();
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the creationTime
     */
    public APDate getCreationTime() {
        return creationTime;
    }

    /**
     * @param creationTime the creationTime to set
     */
    public void setCreationTime(APDate creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * @return the sourceData
     */
    public APDataCollection getSourceData() {
        return sourceData;
    }

    /**
     * @param sourceData the sourceData to set
     */
    public void setSourceData(APDataCollection sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * @return the correctionSetId
     */
    public int getCorrectionSetId() {
        return correctionSetId;
    }

    /**
     * @param correctionSetId the correctionSetId to set
     */
    public void setCorrectionSetId(int correctionSetId) {
        this.correctionSetId = correctionSetId;
    }

    /**
     * @return the number of corrections that were actually made to the data
     */
    public int getNumberOfCorrectionsApplied() {
        // Counts only audits whose flag equals CORRECTIVE_ACTION_APPLIED; for example, three
        // audits with one applied give 1.
        CorrectiveActionAudit[] correctiveActions = getCorrectiveActionAudits();
        int actualCorrectionsApplied = 0;
        for (int ix = 0; ix < correctiveActions.length; ix++) {
            if (correctiveActions[ix].getCorrectiveActionAppliedFlag() == CorrectiveActionAudit.CORRECTIVE_ACTION_APPLIED) {
                actualCorrectionsApplied++;
            }
        }
        return actualCorrectionsApplied;
    }

    /**
     * @return the first corrective action audit that applies to the given change detail, or null if none does
     */
    public CorrectiveActionAudit findRelatedCorrectiveActionAudit(FieldLevelChangeDetail fieldLevelChangeDetail) {
        CorrectiveActionAudit[] correctiveActions = getCorrectiveActionAudits();
        for (int ix = 0; ix < correctiveActions.length; ix++) {
            CorrectiveActionAudit caa = correctiveActions[ix];
            if (caa.appliesTo(fieldLevelChangeDetail)) {
                return caa;
            }
        }
        return null;
    }


    /**
     * Among reports with at least one applied correction, returns the one with the latest creation
     * time; an empty array or input with nothing applied gives null, and because the comparison is
     * strictly greater, a tie keeps whichever came first. For example, reports at 10:00 (2
     * applied), 11:00 (0 applied) and 10:30 (1 applied) yield the 10:30 one.
     */
    public static TransactionCorrectionReport findMostRecentSubstantativeCorrectionReport(TransactionCorrectionReport[] transactionCorrectionReports) {
        TransactionCorrectionReport mostRecentSubstantiveCorrectionReport = null;
        for (int ix = 0; ix < transactionCorrectionReports.length; ix++) {
            TransactionCorrectionReport candidate = transactionCorrectionReports[ix];
            if (candidate.getNumberOfCorrectionsApplied() > 0) {
                if (mostRecentSubstantiveCorrectionReport == null) {
                    mostRecentSubstantiveCorrectionReport = candidate;
                }
                else if (APDate.compare(candidate.creationTime, mostRecentSubstantiveCorrectionReport.creationTime) > 0) {
                    mostRecentSubstantiveCorrectionReport = candidate;
                }
            }
        }
        return mostRecentSubstantiveCorrectionReport;
    }

    /**
     * @return the defaultsTemplateNameUsed
     */
    public String getDefaultsTemplateNameUsed() {
        return defaultsTemplateNameUsed;
    }

    /**
     * @param defaultsTemplateNameUsed the defaultsTemplateNameUsed to set
     */
    public void setDefaultsTemplateNameUsed(String defaultsTemplateNameUsed) {
        this.defaultsTemplateNameUsed = defaultsTemplateNameUsed;
    }

    /**
     * Builds one summarizer per report that has source data and attaches the report to it; reports
     * without source data, such as those whose stored XML could not be loaded by the database
     * manager, are skipped.
     */
    public static PolicyChangeSummarizer[] prepareForView(TransactionCorrectionReport[] tcrs, HttpServletRequest request, Page page, DataManager dataManager) throws APException {
        if (tcrs.length == 0) {
            return NO_POLICY_CHANGE_SUMMARIZERS;
        }
        // The data manager's current collection is captured before any summarizer is created and
        // handed back to the data collection processor once the loop ends.
        APDataCollection restore = dataManager.getAPDataCollection();
        List<PolicyChangeSummarizer> pcsList = new ArrayList<PolicyChangeSummarizer>(tcrs.length);
        // The page attribute is set even when no summarizer is produced; the summary attribute is
        // set only when at least one is.
        request.setAttribute("PAGE", page);
        for (int ix = 0; ix < tcrs.length; ix++) {
            if (tcrs[ix].sourceData != null) {
                PolicyChangeSummarizer pcs = PolicyChangeSummarizerFactory.createPCS(dataManager, page.getOwningTransaction(),
                        tcrs[ix].sourceData, tcrs[ix].sourceData.getMergeManager());
                pcs.setTransactionCorrectionReport(tcrs[ix]);
                pcsList.add(pcs);
            }
        }
        dataManager.getDataCollectionProcessor().setAPDataCollection(restore);
        if (pcsList.isEmpty()) {
            return NO_POLICY_CHANGE_SUMMARIZERS;
        }
        else {
            PolicyChangeSummarizer[] pcsArray = ArrayHelper.copyToArray(pcsList, PolicyChangeSummarizer.class);
            request.setAttribute("POLICY_CHANGE_SUMMARYS", pcsArray);
            return pcsArray;
        }

    }


    /**
     * @param modInfos
     * @return a record count of the number of mods that were updated.
     */
    public int applyCorrectiveActionsToModInfos(ModInfo[] modInfos, TransactionDataContainer sourceDataContainer) {
        // Each audit stamps its correction message on the first mod info it applies to and then
        // stops, so one audit updates at most one mod info, yet several audits may hit the same
        // one. The return counts updates, not distinct mod infos: two audits that both match one
        // mod info give 2.
        CorrectiveActionAudit[] correctiveActions = getCorrectiveActionAudits();
        int modInfosUpdated = 0;
        for (int ix = 0; ix < correctiveActions.length; ix++) {
            CorrectiveActionAudit caa = correctiveActions[ix];
            for (int modInfoIx = 0; modInfoIx < modInfos.length; modInfoIx++) {
                ModInfo modInfo = modInfos[modInfoIx];
                if (caa.appliesTo(modInfo, sourceData, sourceDataContainer)) {
                    modInfo.setChangeDesc(caa.getCorrectionMessage());
                    modInfosUpdated++;
                    break;
                }
            }
        }
        return modInfosUpdated;
    }


    /**
     * @return the transactionValidationReport
     */
    public TransactionValidationReport getTransactionValidationReport() {
        return transactionValidationReport;
    }


    /**
     * @param transactionValidationReport the transactionValidationReport to set
     */
    public void setTransactionValidationReport(TransactionValidationReport transactionValidationReport) {
        this.transactionValidationReport = transactionValidationReport;
    }




}
