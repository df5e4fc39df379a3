package com.quatator.shared.utils;

import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.Transaction;

/**                          
 * Interface to be implemented by classes that will interpret progress bar
 * information in a session dependent way.
 */
public interface IProgressBarUtil {

    /**
     * Retrieves the transaction progress during the save/quote of the data (As opposed to navigation)
     *
     * @param page the page that contains the progress information
     * @param allowDisplayIfDataAlreadyExists if true, then the progress bar will be displayed if data
     * already exists in the page. (Applicable to pages that use the data layer)
     * @return int - a number representing the percentage total progress that has been made
     */
    public int getTransactionProgress( Page page, boolean allowDisplayIfDataAlreadyExists );

    /**
     * Retrieves the transaction progress to the page defined by the controller
     *
     * @param transaction the transaction that contains the progress information
     * @param controller the controller containing the current page
     * @return int - a number representing the percentage total progress that has been made
     */
    public int getTransactionProgress( Transaction transaction, MenuController controller );

}
