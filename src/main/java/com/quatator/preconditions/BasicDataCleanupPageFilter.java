package com.quatator.preconditions;

import com.quatator.data.DataManager;
import com.quatator.factory.GenericFactory;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.IPageFilter;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.IWebsharedConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base datacleanup page filter. The filter calculates all the excluded pages
 * in advance, at construction time.
 * 
 * Three assumptions are made and are overridable if necessary:
 * <ul>
 * <li>All pages are excluded if the data access type is 1 or 5
 * <li>The pages before the current page need not be checked
 * <li>Pages not yet visited need not be checked under these conditions
 * <ul>
 * <li>not all of the menu entries are enabled and
 * <li>not in upload mode
 * </ul>
 * </ul>
 */
public class BasicDataCleanupPageFilter implements IPageFilter {
  /**
   * Computed once in the constructor; later changes to visited pages or upload state are not seen
   * by this filter.
   */
  private final Set<String> excludedPages;

  /**
   * The assumptions this page filter makes. Overrideable.
   */
  protected enum Assumption {
    NO_DATA_CLEANUP_ON_INSERT_OR_NO_CHANGE, 
    PAGES_NOT_YET_VISITED_NEED_NOT_BE_CHECKED, 
    PAGES_BEFORE_CURRENT_PAGE_NEED_NOT_BE_CHECKED
  };

  /**
   * Constructs a page filter for datacleanup. Page ids in the excluded pages
   * set will be skipped for datacleanup. The returned page ids will not be in
   * the same order as the transaction's page order.
   * 
   * @param transaction the transaction
   * @param menuController the menu controller
   * @param dataManager the data manager
   * @param currentPageId leaving page id
   * @param dataAccessType the datacleanup data access type
   */
  public BasicDataCleanupPageFilter (Transaction transaction, MenuController menuController, DataManager dataManager, 
      String currentPageId, Integer dataAccessType) {
    excludedPages = determineExcludedPages(transaction, menuController, dataManager, currentPageId, dataAccessType);
  }

  /**
   * Determines the set of page ids that will be excluded. Overrideable.
   * 
   * @param transaction the transaction
   * @param menuController the menu controller
   * @param dataManager the data manager
   * @param currentPageId leaving page id, must not be null
   * @param dataAccessType the datacleanup data access type
   * @return the set of page ids to exclude for datacleanup
   */
  protected Set<String> determineExcludedPages (Transaction transaction, MenuController menuController,
      DataManager dataManager, String currentPageId, Integer dataAccessType) {
    Set<String> pagesToExclude = new HashSet<String>();
    List<String> pageIds = transaction.getAllPageIds();
    if (makeAssumption(Assumption.NO_DATA_CLEANUP_ON_INSERT_OR_NO_CHANGE)) {
      // The Integer is unboxed by the switch, so dataAccessType must not be null.
      switch (dataAccessType) {
      case IWebsharedConstants.DATA_ACCESS_TYPE_INSERT:
      case IWebsharedConstants.DATA_ACCESS_NO_CHANGE:
        // Types 1 and 5 exclude every page and return early, so none of the later checks run.
        pagesToExclude.addAll(pageIds);
        return pagesToExclude;
      default:
        break;
      }
    }
    if (makeAssumption(Assumption.PAGES_BEFORE_CURRENT_PAGE_NEED_NOT_BE_CHECKED)) {
      // Only pages strictly before the current one are excluded, and the current page stays
      // included. If currentPageId is not in the list, every page is excluded.
      for (final String pageId : pageIds) {
        if (currentPageId.equals(pageId)) {
          break;
        }
        pagesToExclude.add(pageId);
      }
    }
    final ControlData controlData = dataManager.getControlData();
    final boolean isUpload = controlData.getFlag("UPLOAD_SITUATION", false);
    final boolean allMenuItemsEnabled = transaction.allMenuEntriesEnabled();
    // In upload mode, or when every menu entry is enabled, unvisited pages stay included and only
    // the earlier-page exclusions apply.
    if (isUpload) {
      return pagesToExclude; // unvisited pages cannot be excluded
    }
    if (allMenuItemsEnabled) {
      return pagesToExclude; // unvisited pages cannot be excluded
    }
    // The set ignores duplicates, so a page both before the current one and unvisited is harmless.
    if (makeAssumption(Assumption.PAGES_NOT_YET_VISITED_NEED_NOT_BE_CHECKED)) {
      for (final String pageId : pageIds) {
        if (!menuController.hasPageBeenVisited(pageId)) {
          pagesToExclude.add(pageId);
        }
      }
    }
    return pagesToExclude;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.quatator.pagebuilder.IPageFilter#accept(java.lang.String)
   */
  @Override
  public boolean accept (String pageId) {
    // Any id not in the set is accepted, including ids the transaction does not list.
    return !excludedPages.contains(pageId);
  }

  /**
   * Returns page ids that will be filtered.
   * 
   * @return the page ids that will be filtered
   */
  public Set<String> getExcludedPages () {
    // Returns the internal set itself, so changing it changes what accept returns.
    return excludedPages;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString () {
    return "exclusion list: " + excludedPages.toString();
  }

  /**
   * Evaluates the assumption statement. By default, all assumptions are true.
   * Override this method if your situation doesn't meet the assumption
   * statement. This method has no side effects
   * 
   * @param assumption the assumption being evaluated
   * @return true if this assumption is true in the current situation
   */
  protected boolean makeAssumption (Assumption assumption) {
    // Overriding this to return false for one assumption skips only the step guarded by it.
    return true;
  }

  /**
   * Factory method to create a page filter for datacleanup. If property
   * application.datacleanup_no_page_filter_optimizations is set true, returns
   * the transaction's any-page filter instead. Otherwise, creates the concrete
   * {@link com.quatator.pagebuilder.IPageFilter} class named by the
   * transaction's datacleanup_page_filter property. If the property is not
   * specified, the default is
   * {@link com.quatator.preconditions.BasicDataCleanupPageFilter}.
   * 
   * @param transaction the transaction
   * @param menuController the menu controller
   * @param dataManager the data manager
   * @param currentPageId leaving page id
   * @param dataAccessType the datacleanup data access type
   * @return the page filter for datacleanup
   * @throws APException
   */
  public static IPageFilter create (Transaction transaction, MenuController menuController,
      DataManager dataManager, String currentPageId, Integer dataAccessType)
      throws APException {
    final AppProperties props = AppProperties.getAppProperties ();
    // When true, the transaction's any-page filter is used and no pages are excluded here.
    final boolean noOptimizations = props.getTrueFalseBooleanProperty ("application.datacleanup_no_page_filter_optimizations", false);
    if (noOptimizations) {
      return transaction.getAnyPageFilter();
    }
    final String dataCleanupPageFilterClassName = transaction.getTranLOBAppStringBasedPropertyValue ("datacleanup_page_filter", BasicDataCleanupPageFilter.class.getName ());
    // The configured class is created with these five arguments, in the same order as this class's
    // constructor takes them.
    return (IPageFilter) GenericFactory.create(dataCleanupPageFilterClassName, new Object[]{ transaction, menuController, dataManager, currentPageId, dataAccessType });
  }
}
