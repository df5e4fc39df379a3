/*
 * Decides whether a transaction validation report (TVR) should run and which pages it should
 * cover, using a tracking record of earlier runs and application properties. The create factory
 * builds the class named by a transaction property, and the constructor fixes every decision once.
 * The page choice comes from a stateful page filter that accepts a contiguous run of pages, ending
 * at a requested page. Without a tracking record, or with optimization off, every page of the
 * transaction is validated.
 */
package com.quatator.trandef.validation;

import com.quatator.factory.GenericFactory;
import com.quatator.factory.InstantiationInfo;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.IPageFilter;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;

import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransactionValidationOptimizer implements
    ITransactionValidationOptimizer {

  private final static Logger LOGGER = LoggingManager
            .getLogger(TransactionValidationOptimizer.class
                    .getPackage().getName());

  protected final Transaction transaction;// must be non null
  
  protected final TransactionValidationManager tvm; // must be non null
  
  /**
   * Raw timing decision only; shouldRunTVR() also forces a run when persistence is off.
   */
  protected final boolean shouldRunTVR;
  
  // cache pagesToValidate, cannot change from one invocation of determinePagesToValidate to the next
  protected final Page[] pagesToValidate;
  
  protected final boolean applyOptimizations;

  /**
   * Read from application.persist_TVR, defaulting to true.
   */
  protected final boolean persistTVR;


  /**
   * One shared empty result, returned whenever there is nothing to validate.
   */
  private static final Page[] NO_PAGES = new Page[0];

  /**
   * Keeps state across calls to accept, so its answers depend on the order in which pages are
   * offered. For example, with pages A, B, C, D, lastPageUpdated A and end page C, it accepts B
   * and C; with an empty lastPageUpdated and end page B, it accepts A and B.
   */
  private static class BaseTVRPageFilter implements IPageFilter {
    private final String upThroughAndIncludingPageId;

    private final String lastPageUpdated;

    private boolean acceptAllFromThisPoint;

    /**
     * Stops an empty lastPageUpdated from restarting acceptance after the end page has been
     * passed.
     */
    private boolean reachedEndPage;

    protected BaseTVRPageFilter(final String lastPageUpdated,
        final String upThroughAndIncludingPageId) {
      this.lastPageUpdated = lastPageUpdated;
      this.upThroughAndIncludingPageId = upThroughAndIncludingPageId;
    }

    @Override
    public final boolean accept(final String pageId) {
      // Pages are accepted starting after lastPageUpdated (or from the first
      // page when lastPageUpdated is empty) up through and including
      // upThroughAndIncludingPageId.

      if (pageId.equals(lastPageUpdated)) {
        acceptAllFromThisPoint = true;
        return false;
      }
      if (BaseValidator.checkIsEmpty(lastPageUpdated)
          && !acceptAllFromThisPoint && !reachedEndPage) {
        acceptAllFromThisPoint = true;
      }
      if (acceptAllFromThisPoint && pageId.equals(upThroughAndIncludingPageId)) {
        // Accept this page and stop accepting the ones after it.
        acceptAllFromThisPoint = false;
        reachedEndPage = true;
        return true;
      }
      return acceptAllFromThisPoint;
    }
  }

  private final static class MultipleTVRsPageFilter extends
      BaseTVRPageFilter {
    private MultipleTVRsPageFilter(final Transaction transaction,
        final TransactionValidationManager tvm,
        final TransactionValidationTrackingRecord tvtr,
        final String upThroughAndIncludingPageId) {
      super(determineLastPageUpdated(transaction, tvm, tvtr),
          upThroughAndIncludingPageId);
    }

    /**
     * Returns the first page name when the last TVR cannot be loaded. Otherwise it uses the page
     * just before the first page with issues, when that page is null or
     * Transaction.before(lastUpdated, candidate) holds. In all other cases it keeps the tracking
     * record's last-updated page.
     */
    private static String determineLastPageUpdated(
        final Transaction transaction,
        final TransactionValidationManager tvm,
        final TransactionValidationTrackingRecord tvtr) {
      // If the last TVR reported issues, the page before the first page with
      // issues may be used in place of the page of interest last updated.
      
      if (tvtr.getNumIssuesInLastTVR() > 0) {
        TransactionValidationReport tvr = getLastTVR(transaction, tvm, tvtr);
        if (tvr == null) {
          return transaction.getFirstPageName();
        }
        Page[] pages = tvr.getPagesWithIssues();
        if (pages.length > 0) {
          final String candidatePage = findPageBefore(pages[0].getId(), transaction);
          if (candidatePage == null
              || Transaction.before(tvtr.getPageOfInterestLastUpdated(), candidatePage, transaction.getAllPageIds())) {
            return candidatePage;
          }
        }
      }
      return tvtr.getPageOfInterestLastUpdated();
    }

    /**
     * With pages [A, B, C], searching C gives position 2 and returns B. An unknown page falls back
     * to index 0 and returns A.
     */
    private static String findPageBefore(final String searchPage, final Transaction transaction) {
      final List<String> allPages = transaction.getAllPageIds();
      int position = Transaction.positionInTransaction(searchPage, allPages, -1);
      if (position < 0) {
        position = 0;
      } else if (position == 0) {
        // No page precedes the first page, so validation starts from the first page.
        return null;
      } else {
        position--;
      }     

      return allPages.get(position);
    }

    private static TransactionValidationReport getLastTVR(final Transaction transaction,
        final TransactionValidationManager tvm,
        final TransactionValidationTrackingRecord tvtr) {
      // A load failure is logged at SEVERE and yields null, which the caller turns into the first
      // page name.
      try {
        final TransactionValidationDatabaseManager mgr = new TransactionValidationDatabaseManager();
        return mgr.loadTVR(tvtr.getKey(), transaction, tvm);
       
      } catch (final APException exception) {
        LOGGER.log(Level.SEVERE, String.format(
            "Unable to acquire TVR for work item %s", tvtr.getKey()), exception);
      }
      return null;
    }
  }
  
  /**
   * Reads the class name from a transaction property, defaulting to this class. It first tries the
   * four-argument constructor, passing each value with its declared type.
   */
  public static ITransactionValidationOptimizer create(final Transaction transaction, final TransactionValidationManager tvm, final TransactionValidationTrackingRecord tvtr, final String upThroughAndIncludingPageId) throws APException {
    final String tvOptimizerClassName = transaction.getTranLOBAppStringBasedPropertyValue("transaction_validation_optimizer_class_name", TransactionValidationOptimizer.class.getName());
    try {
      return (ITransactionValidationOptimizer)GenericFactory.create(tvOptimizerClassName, 
          true, 
          InstantiationInfo.create(new Object[]{transaction,Transaction.class,    
                                                tvm,TransactionValidationManager.class,    
                                                tvtr,TransactionValidationTrackingRecord.class,    
                                                upThroughAndIncludingPageId, String.class})
          );
    } catch (final APException exception) {
      final Throwable rootCause = exception.getCause();
      // A configured class without that constructor is created through the two-argument
      // GenericFactory.create instead; any other failure is rethrown.
      if (rootCause instanceof NoSuchMethodException) {
        return (ITransactionValidationOptimizer)GenericFactory.create(tvOptimizerClassName, true);
      }
      throw exception;
    }
  }
  
  public TransactionValidationOptimizer(final Transaction transaction, final TransactionValidationManager tvm, final TransactionValidationTrackingRecord tvtr, final String upThroughAndIncludingPageId) throws APException {
    this.transaction = transaction;
    this.tvm         = tvm;
    final AppProperties props = AppProperties.getAppProperties();
    this.persistTVR  = props.getTrueFalseBooleanProperty("application.persist_TVR", true);      

    // A null-like tracking record turns optimization off, whatever the property says.
    if (TransactionValidationTrackingRecord.isNull(tvtr)) {
      applyOptimizations = false;
    } else {
      applyOptimizations = applyStandardOptimization();
    } 
    

    // Without a tvtr, or with optimization turned off, the TVR is run
    // against all pages of the transaction.
    if ( ! applyOptimizations) {
      this.shouldRunTVR =                                  true;
      this.pagesToValidate =                               transaction.getAllPages();
    } else {
      this.shouldRunTVR =              determineIfTVRShouldRun(tvtr, tvm);
      this.pagesToValidate =                   determinePagesToValidate(transaction, tvm, tvtr, upThroughAndIncludingPageId);
    }    
  }

  public static boolean applyStandardOptimization() {
    final AppProperties props = AppProperties.getAppProperties();
    return props.getTrueFalseBooleanProperty("application.optimize_transaction_validation", true);
  }

  /**
   * Defaults to the value of applyStandardOptimization, so turning optimization off also turns
   * this off unless the property is set explicitly.
   */
  public static boolean invalidateDownstreamRosterEntriesOnSubstantiveUpstreamUpdate() {
    final AppProperties props = AppProperties.getAppProperties();
    return props.getTrueFalseBooleanProperty("application.invalidate_downstream_roster_entries_on_substantive_backward_movement", applyStandardOptimization());
  }
  
  /**
   * Returns true when no page is recorded for the last run or no page is being processed.
   * Otherwise it asks Transaction.before(current page, last run page).
   */
  private boolean lastTVRRunOnUpstreamPage(final TransactionValidationTrackingRecord tvtr, final TransactionValidationManager tvm) {
    final String pageTVRLastRunOn  = tvtr.getPageTVRLastRunOn();
    if (pageTVRLastRunOn == null) {
      return true;
    }
    final Page currentPageBeingProcessed = tvm.getCurrentPageBeingProcessed();
    if (currentPageBeingProcessed == null) {
      return true;
    }
    final List<String> pageIds           = transaction.getAllPageIds();     
    return Transaction.before(currentPageBeingProcessed.getId(), pageTVRLastRunOn, pageIds);
  }
  
  /**
   * Runs when there has never been a run. If data has not been persisted since the last run, it
   * runs only for an upstream current page. With newer data it runs when no impactful-change time
   * is known, when the last run predates the impactful change, or when the current page is
   * upstream.
   */
  protected boolean determineIfTVRShouldRun(final TransactionValidationTrackingRecord tvtr, final TransactionValidationManager tvm) {
    final Timestamp whenTVRWasLastRun           = tvtr.getTimestampTVRLastRun();
    if (whenTVRWasLastRun == null) {
      return true;
    }    
    final Timestamp lastApDataAnyUpdates        = tvm.getAPDataCollection().getPersistTime().getTimestamp();
    if ( ! lastApDataAnyUpdates.after(whenTVRWasLastRun)) {
      return lastTVRRunOnUpstreamPage(tvtr, tvm); 
    }
    
    final Timestamp lastImpactfulChange         = tvtr.getTimestampLastImpactfulChange();
    if (lastImpactfulChange == null) {
      return true;
    }
    
    return (whenTVRWasLastRun.before(lastImpactfulChange) ||
              lastTVRRunOnUpstreamPage(tvtr, tvm));
  }
  
  protected Page[] determinePagesToValidate(final Transaction transaction, 
                                            final TransactionValidationManager tvm, 
                                            final TransactionValidationTrackingRecord tvtr, 
                                            final String upThroughAndIncludingPageId) {
    if (shouldRunTVR()) {
      // Both ids are needed for the check. If the last-updated page equals the end page, or
      // Transaction.after(end, lastUpdated) holds, nothing is validated.
      if ( (upThroughAndIncludingPageId != null) && (tvtr.getPageOfInterestLastUpdated() != null)) {
        final List<String> allPageIds = transaction.getAllPageIds();
        if (tvtr.getPageOfInterestLastUpdated().equals(upThroughAndIncludingPageId) ||
            Transaction.after(upThroughAndIncludingPageId, tvtr.getPageOfInterestLastUpdated(), allPageIds)) { 
          return NO_PAGES;
        }
      }
      return determinePagesToRunTVR(transaction, tvm, tvtr, upThroughAndIncludingPageId);
    }
    return NO_PAGES;
  }
  
  private Page[] determinePagesToRunTVR(final Transaction transaction, 
                                         final TransactionValidationManager tvm,
                                         final TransactionValidationTrackingRecord tvtr,
                                         final String upThroughAndIncludingPageId) {
    IPageFilter pageFilter = null;
    // With more than one TVR page, the multiple-TVR filter may start earlier, just before the
    // first page with issues in the last report. Otherwise validation starts after the
    // last-updated page.
    if (transaction.getNumberOfPagesWhereTVRIsRun() > 1) {
      pageFilter = new MultipleTVRsPageFilter(transaction, tvm, tvtr, upThroughAndIncludingPageId); 
    } else {
      pageFilter = new TransactionValidationOptimizer.BaseTVRPageFilter(tvtr.getPageOfInterestLastUpdated(), upThroughAndIncludingPageId);  
    }
    return transaction.getPages(pageFilter);
  }

  /**
   * Turning persistence off forces a run, whatever the tracking record's timing says.
   */
  @Override
  public final boolean shouldRunTVR() {
    return shouldRunTVR || ( ! persistTVR);
  }

  @Override
  public final Page[] getPagesToValidate() {
    // Hands out ArrayHelper.clone of the cached array rather than the field itself.
    return ArrayHelper.clone(pagesToValidate);
  }

  @Override
  public boolean shouldPersistTVR() {
    return persistTVR;
  }

  @Override
  public String toString() {
    final StringBuilder stateAsString = new StringBuilder("TVR optimizer, ");
    stateAsString.append("should run TVR: ");
    stateAsString.append(shouldRunTVR());
    // Each page id is followed by ", ", giving for example "pages to validate: A, B, persist TVR:
    // true".
    if (pagesToValidate != null) {
      stateAsString.append(", pages to validate: ");
      for (final Page page : pagesToValidate) {
        stateAsString.append(page.getId());
        stateAsString.append(", ");
      }      
    } else {
      stateAsString.append(", pages to validate not yet determined, ");
    }
    stateAsString.append("persist TVR: ");
    stateAsString.append(shouldPersistTVR());
    return stateAsString.toString();
  }
  
}
