package com.quatator.shared.utils;

import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.Transaction;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.ControlData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class used to include/exclude pages from the progress calculations based on configuration
 */
public class ProgressBarUtil implements IProgressBarUtil
{

    /**
     * Constant representing value of 100
     */
    private static final int ONE_HUNDRED = 100;

    /**
     * Ignored page ids per LOB code. Each entry is loaded on first lookup and never refreshed, so
     * property changes made after that lookup are not seen.
     */
    private final Map<String,List<String>> pagesToIgnoreByLOB;

    /**
     * Default Constructor
     */
    public ProgressBarUtil()
    {
        pagesToIgnoreByLOB = new HashMap<>();
    }
    
    private boolean shouldIgnorePage(String lobCode, String pageId)
    {
        return getPagesToIgnore(lobCode).contains(pageId);
    }
    
    /**
     * Returns the list of page id's to be ignored for the supplied LOB.
     *
     * @param lobCode
     *            the lob code
     *
     * @return the pages to ignore
     */
    private List<String> getPagesToIgnore(String lobCode)
    {
        List<String> ignoredPages = pagesToIgnoreByLOB.get(lobCode);
        
        // First time getting called for this lob code
        if (null == ignoredPages)
        {
            // Reads the "<lob>.progress.page.ignored" token list. An absent property yields null,
            // which becomes an empty list so the miss is cached too.
            ignoredPages = AppProperties.getAppProperties()
                .getPropertyAsTokens(lobCode + ".progress.page.ignored", null, false);
            if (null == ignoredPages)
            {
                ignoredPages = new ArrayList<>();
            }
            pagesToIgnoreByLOB.put(lobCode, ignoredPages);
        }
        return ignoredPages;
    }

    /**
     * This method is called to calculate the percent complete for the transaction.
     *
     * If the commitFlag is true the then we know they are about to transition to a new page, so we include it in our
     * calculation. If hasPageBeenVisited is true, the page is visited and it is included in the percentage
     * calculation.
     *
     * @param aPage
     *            the current page
     * @param commitFlag
     *            true if a commit was done
     *
     * @return the transaction progress
     */
    @Override
    public int getTransactionProgress(Page aPage, boolean commitFlag) {
        int percentComplete = 0;
        // A null page reports 0 percent.
        if (null != aPage) {
            Transaction trans = aPage.getOwningTransaction();
            ControlData controlData = aPage.getControlData();
            MenuController menuController = (MenuController) controlData.get("MENU_CONTROLLER");
            List<String> pages = trans.getAllPageIds();
    
            int totalPages = 0, visitedPages = 0;
    
            for (String pageId : pages) {
    
                // The default of empty counts the page. A page with no metadata makes
                // getPageMetaInfo throw IllegalArgumentException, which leaves this empty.
                String menuDisplay = "";
                try {
                    menuDisplay = trans.getPageMetaInfo(pageId, "menuDisplay");
                } catch (IllegalArgumentException e) {
                    // Intentionally empty
                }
    
                // A page counts toward the total unless it is ignored for the LOB or its
                // menuDisplay is NEVER, in any case.
                if (!shouldIgnorePage(trans.getLob(), pageId)
                        && !"NEVER".equalsIgnoreCase(menuDisplay)) {
                    totalPages++;
                    // When committing, the current page counts as visited even before the menu
                    // marks it. Other pages must be both visited and menu-enabled.
                    if ((commitFlag && pageId.equals(aPage.getId()))
                            || (menuController.hasPageBeenVisited(pageId) && (menuController.isMenuEnabled(pageId)))) {
                        visitedPages++;
                    }
                }
            }
            // Guards the division. With no countable pages the result stays 0.
            if (totalPages > 0) {
                    // Rounds half up to a whole percent. For example, 2 of 3 pages gives 66.67,
                    // which becomes 67, and 1 of 8 gives 12.5, which becomes 13.
                    BigDecimal bd = new BigDecimal((double) ONE_HUNDRED * ((double) visitedPages / (double) totalPages));
                    bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
                    percentComplete = bd.intValue();
            }
        }
        return percentComplete;
    }
    
    /**
     * Gets the transaction progress.
     *
     * @param trans
     *            the transaction
     * @param menuController
     *            the menu controller
     * @return the transaction progress
     */
    @Override
    public int getTransactionProgress(Transaction trans, MenuController menuController) {
        int percentComplete = 0;
        List<String> pages = trans.getAllPageIds();
        
        int totalPages = 0, visitedPages = 0;
        for (String pageId : pages) {
            String menuDisplay = "";
            try {
                menuDisplay = trans.getPageMetaInfo(pageId, "menuDisplay");
            } catch (IllegalArgumentException e) {
                // Intentionally empty
            }
            
            if (!shouldIgnorePage(trans.getLob(), pageId) && !"NEVER".equalsIgnoreCase(menuDisplay)) {
                totalPages++;
                // No commit flag here, so the current page counts only if the menu already marks
                // it visited and enabled.
                if (menuController.hasPageBeenVisited(pageId) && (menuController.isMenuEnabled(pageId))) {
                    visitedPages++;
                }
            }
        }
        if (totalPages > 0) {
            BigDecimal bd = new BigDecimal((double) ONE_HUNDRED * ((double) visitedPages / (double) totalPages));
            bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
            percentComplete = bd.intValue();
        }
        return percentComplete;
    }    
}
