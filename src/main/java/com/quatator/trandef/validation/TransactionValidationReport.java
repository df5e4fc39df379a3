package com.quatator.trandef.validation;

import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.data.containers.DataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.pagebuilder.Page;
import com.quatator.policysummary.changemanagement.FieldLevelChangeDetail;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.IWebsharedConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class which is comprised of the ValidationResults objects generated for all
 * data containers involved in a transaction.
 */
public final class TransactionValidationReport implements
    Comparable<TransactionValidationReport> {

  /**
   * Strongly held ValidationResults objects
   */
  private List<ValidationResults> validationResultsList =
      new ArrayList<ValidationResults>();

  private TransactionDataContainer transactionDataContainer;

  private TransactionValidationManager transactionValidationManager;

  private Page[] pagesWithIssues;

  private ValidationResult[] cachedValidationResultSet;

  private AuditRuleEvent auditRuleEvent;

  /**
   * Tells whether the report came from running validation or from loading a stored report.
   */
  public static enum CreationMode {
    FROM_DYNAMIC_EXECUTION,
    FROM_PERSISTED_FORM
  }




  /**
   * Class which always accept data validation results filtering for transaction validation report.
   *
   */
  private final static class AcceptAllValidationResultFilter implements IValidationResultFilter {

    /**
     * @param validationResult validation result to evaluate
     * @return returns true,always,validation results are accepted.
     */
    @Override
    public boolean accept(final ValidationResult validationResult) {
      return true;
    }
  }

  /**
   * Constant indicating that all ValidationResult are accepted and should be 
   * included in this report.
   */
  private final static IValidationResultFilter ACCEPT_ALL_VALIDATION_RESULT_FILTER = 
    new TransactionValidationReport.AcceptAllValidationResultFilter();

  /**
   * Instance of validation result filter wrapper
   */
  private IValidationResultFilter validationResultFilter = ACCEPT_ALL_VALIDATION_RESULT_FILTER;
  private final CreationMode modeOfCreation;

  public TransactionValidationReport(final TransactionDataContainer transactionDataContainer, final TransactionValidationManager transactionValidationManager, final CreationMode modeOfCreation) {
    this.transactionDataContainer = transactionDataContainer;
    this.transactionValidationManager = transactionValidationManager;
    this.modeOfCreation = modeOfCreation;
  }

  public TransactionValidationReport(final TransactionValidationManager transactionValidationManager, final CreationMode modeOfCreation) {
    this((TransactionDataContainer)null, transactionValidationManager, modeOfCreation);
  }

  /**
   * Add a ValidationResults object to this transaction validation report.
   *
   * @param validationResults The ValidationResults object to add.
   */
  public void addResults(final ValidationResults validationResults) {
    validationResultsList.add(validationResults);
  }
  
  private List<ValidationResults> getFilteredResults()
  {
    // Identity match, since the accept-all filter does not override equals. The internal list
    // itself is returned, not a copy.
    if (ACCEPT_ALL_VALIDATION_RESULT_FILTER.equals(validationResultFilter))
    {
      return validationResultsList;
    }
    
    final List<ValidationResults> vrsList = new ArrayList<ValidationResults>();
    for (final ValidationResults vrs : validationResultsList)
    {
      int filteredCountOfVRs = 0;
      // A container gets a filtered copy only once at least one of its results passes. Example: a
      // container with 3 results, 1 accepted, yields one entry holding 1 result. Containers with
      // none are dropped.
      final ValidationResults filteredVRs = new ValidationResults(vrs.getOrigin(), vrs.getDataContainer());
      for (final ValidationResult vr : vrs.getResults())
      {
        if (validationResultFilter.accept(vr))
        {
          filteredVRs.addResult( vr);
          boolean filteredVRsHasSizeGreaterThanZero = filteredCountOfVRs > 0;
          // The copy is added on its first accepted result. Later accepted results still reach it,
          // because the list holds the same object.
          if ( ! filteredVRsHasSizeGreaterThanZero)
            vrsList.add(filteredVRs);
          filteredCountOfVRs++;          
        }
      }
    }
    
    return vrsList;
  }

  /**
   * Get a complete set of results from this transaction validation report
   * containing all the ValidationResults objects added so far.
   *
   * @return The complete set of results from this transaction validation report
   *         containing all the ValidationResults objects added so far.
   */
  public ValidationResults[] getResults() {
    // Copied out so callers cannot change the internal list.
    return ArrayHelper.copyToArray(getFilteredResults(), ValidationResults.class);
  }

  /**
   * Get the entire set of ValidationResult objects represented in this
   * transaction validation report.
   * 
   * @param forceRefresh rebuilds the cached set when true
   * @return The entire set of ValidationResult objects represented in this
   *         transaction validation report.
   */
  public ValidationResult[] getEntireDetailValidationResultSet(final boolean forceRefresh) {
    // The cached array itself is returned on later calls. It reflects the results present when it
    // was last built, and only forceRefresh or setValidationResultFilter rebuilds it.
    if ((cachedValidationResultSet == null) || forceRefresh) {
      final List<ValidationResult> allVRs = new ArrayList<ValidationResult>();
      final Iterator<ValidationResults> it = getFilteredResults().iterator();
      while (it.hasNext()) {
        final ValidationResults vrs = it.next();
        final ValidationResult[] vrsForThisVRS = vrs.getResults();
        allVRs.addAll(Arrays.asList(vrsForThisVRS));
      }
      cachedValidationResultSet =
          ArrayHelper.copyToArray(allVRs, ValidationResult.class);
    }

    return cachedValidationResultSet;
  }

  /**
   * Test to see if there are any error messages on any data container in this
   * transaction.
   *
   * @return True if there are no errors, False otherwise.
   */
  public boolean isClean() {
    // Only filtered results count, so a filter that hides errors makes the report look clean.
    final Iterator<ValidationResults> it = getFilteredResults().iterator();
    while (it.hasNext()) {
      final ValidationResults vrs = it.next();

      if (vrs.hasErrors()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Return the list of all pages in which errors were found.
   *
   * @return The list of all pages in which errors were found.
   */
  public Page[] getPagesWithIssues() {
    // Cached after the first call. setValidationResultFilter clears it.
    if (pagesWithIssues == null) {
      final Set<String> pagesContainingErrors = new HashSet<String>();

      final Iterator<ValidationResults> it = getFilteredResults().iterator();
      while (it.hasNext()) {
        final ValidationResults vrs = it.next();

        if (vrs.hasErrors()) {
          final DataContainer dc = vrs.getDataContainer();
          // Each container with errors must have a page.
          pagesContainingErrors.add(dc.getPage().getId());
        }
      }

      // Pages come back in the container's page order, not result order. transactionDataContainer
      // must be set here, since the two-argument constructor leaves it null and
      // setSourceDataContainer must run first.
      final Page[] allPages = transactionDataContainer.getPages();
      final Page[] pagesWithErrors = new Page[pagesContainingErrors.size()];
      int errorIx = 0;

      for (int ix = 0; ix < allPages.length; ix++) {
        if (pagesContainingErrors.contains(allPages[ix].getId())) {
          pagesWithErrors[errorIx] = allPages[ix];
          errorIx++;
        }
      }

      pagesWithIssues = pagesWithErrors;
    }

    return pagesWithIssues;
  }

  /**
   * Determines whether the given page is among the pages with issues.
   *
   * @param pageId The page identifier.
   * @return True if errors were found on the page, False otherwise.
   */
  public boolean pageHasIssues(final String pageId) {
    // Fills the cache, because the loop reads the field directly.
    getPagesWithIssues();
    for (int ix = 0; ix < pagesWithIssues.length; ix++) {
      if (pagesWithIssues[ix].getId().equals(pageId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    final StringBuilder stateAsString = new StringBuilder(1024);

    stateAsString.append("Validation Report begin {");
    stateAsString.append(IWebsharedConstants.LINE_BREAK);

    final Iterator<ValidationResults> it = getFilteredResults().iterator();
    while (it.hasNext()) {
      final ValidationResults vr = it.next();
      stateAsString.append(vr.toString());
    }

    stateAsString.append(IWebsharedConstants.LINE_BREAK);

    final Page[] printPagesWithIssues = getPagesWithIssues();
    if (printPagesWithIssues.length > 0) {
      stateAsString.append("Following pages found with issues: ");

      for (int ix = 0; ix < printPagesWithIssues.length; ix++) {
        final String pageIdWithIssues = printPagesWithIssues[ix].getId();
        stateAsString.append('\'');
        stateAsString.append(pageIdWithIssues);
        stateAsString.append('\'');
        if (ix < printPagesWithIssues.length - 1) {
          stateAsString.append(", ");
        }
      }
    } else {
      stateAsString.append("No pages with issues found.");
    }

    stateAsString.append(IWebsharedConstants.LINE_BREAK);

    stateAsString.append("} Validation Report end");
    stateAsString.append(IWebsharedConstants.LINE_BREAK);

    return stateAsString.toString();
  }

  /**
   * Returns validation results for a specified page identifier.
   *
   * @param pageId
   *            The page identifier.
   * @return Returns validation results for a specified page identifier.
   */
  public TransactionValidationReport getReportForPage(final String pageId) {

    // The page report starts with the accept-all filter. It receives already filtered results and
    // shares those ValidationResults objects.
    final TransactionValidationReport pageLevelReport = new TransactionValidationReport(transactionDataContainer, transactionValidationManager, getModeOfCreation());

    final Iterator<ValidationResults> it = getFilteredResults().iterator();
    while (it.hasNext()) {
      final ValidationResults vrs = it.next();
      final DataContainer dc = vrs.getDataContainer();
      if (dc.getPage().getId().equals(pageId)) {
        pageLevelReport.addResults(vrs);
      }
    }

    return pageLevelReport;
  }

  /**
   * Gets the source data container.
   *
   * @return The source data container.
   */
  public TransactionDataContainer getSourceDataContainer() {
    return transactionDataContainer;
  }

  /**
   * Sets the source data container.
   *
   * @param transactionDataContainer
   *            The source data container.
   */
  public void setSourceDataContainer(
      final TransactionDataContainer transactionDataContainer) {
    this.transactionDataContainer = transactionDataContainer;
  }

  /**
   * Gets the transaction validation manager.
   * 
   * @return the transactionValidationManager
   */
  public TransactionValidationManager getTransactionValidationManager() {
    return transactionValidationManager;
  }

  @Override
  public int compareTo(final TransactionValidationReport compareTo) {
    // Size decides first, then the first differing pair in insertion order. Example: 3 vs 2
    // entries gives 1. The unfiltered list is compared, so equals ignores the filter.
    int diff = validationResultsList.size() - compareTo.validationResultsList.size();
    for (int ix = 0; (ix < validationResultsList.size()) && (diff == 0); ix++) {
      final ValidationResults myVrs = validationResultsList.get(ix);
      final ValidationResults compareVrs = compareTo.validationResultsList.get(ix);
      diff = myVrs.compareTo(compareVrs);
    }

    return diff;
  }

  /**
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return validationResultsList.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof TransactionValidationReport) {
      return (this == obj) || (this.compareTo((TransactionValidationReport)obj) == 0);
    }
    return false;
  }

  /**
   * Finds the first validation result in this report which applies to the
   * given field level change detail.
   * 
   * @param fieldLevelChangeDetail the change detail to match
   * @return the related ValidationResult, or null if there is none
   */
  public ValidationResult findRelatedValidationResult(final FieldLevelChangeDetail fieldLevelChangeDetail) {
    // Uses the cached set without refreshing it.
    final ValidationResult[] allVRs = getEntireDetailValidationResultSet(false);

    for (int ix = 0; ix < allVRs.length; ix++) {
      final ValidationResult vr = allVRs[ix];
      if (vr.appliesTo(fieldLevelChangeDetail)) {
        return vr;
      }
    }
    return null;
  }

  /**
   * Utility to get all the text messages of the validation results in this
   * report
   * 
   * @return the validation message texts
   */
  public String[] getAllValidationTextMessages() {
    final ValidationResult[] allVRs = getEntireDetailValidationResultSet(false);

    final List<String> allMessages = new ArrayList<String>();

    for (int ix = 0; ix < allVRs.length; ix++) {
      final ValidationResult vr = allVRs[ix];
      allMessages.add(vr.getValidationMessageText());
    }

    return ArrayHelper.copyToArray(allMessages, String.class);
  }

  /**
   * Utility to get all validation results in this report which are considered 'hopeless'.
   * 
   * @return - the array of 'hopeless' validation results
   */
  public ValidationResult[] getHopelessIssues() {
    final ValidationResult[] allVRs = getEntireDetailValidationResultSet(false);

    final List<ValidationResult> hopelessIssues = new ArrayList<ValidationResult>();

    for (int ix = 0; ix < allVRs.length; ix++) {
      final ValidationResult vr = allVRs[ix];
      if (vr.isHopeless()) {
        hopelessIssues.add(vr);
      }
    }

    return ArrayHelper.copyToArray(hopelessIssues, ValidationResult.class);
  }

  /**
   * Utility to determine if this report has any issues which are considered 'hopeless'
   * 
   * @return - true if the report has hopless issues, false otherwise
   */
  public boolean hasHopelessIssues() {
    return getHopelessIssues().length > 0;
  }

  /**
   * Hooking to an AuditRuleEvent which has information about rule events that happened
   * 
   * @param data the audit rule event whose data is added
   */
  public void addAuditRuleData(final AuditRuleEvent data) {
    // The first event becomes the accumulator, and later events' rule data is merged into that
    // same object.
    if (null == auditRuleEvent)
      auditRuleEvent = data;
    else {
      auditRuleEvent.addRuleEventData(data.getRuleEventData());
    }
  }

  public AuditRuleEvent getAuditRuleEvent() {
    return auditRuleEvent;
  }

  /**
   * Set the validation result filter
   * 
   * @param validationResultFilter validation result to filter on
   * @return the previously set filter
   */
  public IValidationResultFilter setValidationResultFilter(final IValidationResultFilter validationResultFilter) {
    final IValidationResultFilter returnValidationResultFilter = this
        .validationResultFilter;

    // Passing null restores accept-all.
    if (validationResultFilter != null) {
      this.validationResultFilter = validationResultFilter;
    } else {
      this.validationResultFilter = ACCEPT_ALL_VALIDATION_RESULT_FILTER;
    }

    //Null out cached validation results
    pagesWithIssues = null;
    cachedValidationResultSet = null;    

    return returnValidationResultFilter;
  }
  
  public CreationMode getModeOfCreation(){
    return modeOfCreation;
  }
}
