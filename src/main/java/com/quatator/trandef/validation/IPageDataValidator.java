package com.quatator.trandef.validation;

import com.quatator.data.DataManager;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.domXML.APDataCollection;

/**
 * Implementations must handle a null pageDataContainer and record their findings in tvr rather
 * than returning them.
 */
public interface IPageDataValidator {

    /**
     * Perform a validation of the data.
     * 
     * @param pageDataContainer
     *            The page that was committed. <can be null>
     * @param apData
     *            The transaction's data including all pages.
     * @param dataMgr
     *            The data manager.
     * @param tvr
     *            Stores the results of the validation.
     */
    void verify(PageDataContainer pageDataContainer, APDataCollection apData, DataManager dataMgr, TransactionValidationReport tvr);
}
