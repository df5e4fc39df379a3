package com.quatator.trandef.validation;

import com.quatator.pagebuilder.Page;

/**
 * Provides information helpful in optimizing the validation of a transaction and the persistence of
 * the TVR.
 * 
 * 
 */
public interface ITransactionValidationOptimizer {

    /**
     * Whether any TVR run is necessary based on the factors considered.
     * 
     * @return true if a TVR run is necessary based on the factors considered.
     */
    public boolean shouldRunTVR();

    /**
     * Pages to validate
     * 
     * @return array of pages to validate, or null if rule does not limit or optimize page contents
     *         to a subset of all transaction pages.
     */
    public Page[] getPagesToValidate();

    /**
     * Whether a TVR should be persisted.
     * 
     * @return true if a TVR should be persisted.
     */
    public boolean shouldPersistTVR();

}
