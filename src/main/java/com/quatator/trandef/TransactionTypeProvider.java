package com.quatator.trandef;

import com.quatator.locale.AbstractCodeListProvider;

/**
 * Provides the possible transaction types
 */
public class TransactionTypeProvider extends AbstractCodeListProvider {

   /**
    * Get the id of the code list that we are returning the provided codes for
    * @return the id of the code list that we are returning the provided codes for
    */
    protected int getCodeListId() {
        // A fixed code list id; returning a different value points this provider at another code
        // list.
        return 100;
    }
}
