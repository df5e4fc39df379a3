package com.quatator.trandef.validation;

import com.quatator.html.elements.BaseElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;

import java.util.HashSet;
import java.util.Set;

/**
 * TransactionBasedValidationResultFilter provides a filter facility to determine if a
 * validation result should be considered when validating pages in a
 * transaction definition.
 *
 *
 */
public class TransactionBasedValidationResultFilter
      implements IValidationResultFilter {

    /**
     * Filter for entities in the current transaction definition.
     */
    private final Set<CompoundKey> pageEntityFilter = new HashSet<>();

    /**
     * Constructor.
     *
     * @param qqTransaction
     *      the transaction whose pages, field sets and fields are collected
     * @param fullappTransaction
     *      the transaction whose id is placed in the collected keys
     */
    public TransactionBasedValidationResultFilter( Transaction qqTransaction, Transaction fullappTransaction ) {
        // Only the qq transaction's pages are walked. The filter accepts entities defined there
        // and nothing else.
        Page[] pages = qqTransaction.getAllPages();

        for (Page page : pages) {
            // Page keys are added whatever the page's exclusion state. Field sets are checked for
            // exclusion, and an excluded field set drops all of its fields with it.
            addRelatedKey(fullappTransaction, page);
            for (BasePageElement fieldSet : page.getPageContent()) {
                if ( !fieldSet.isExcluded() ) {
                    addRelatedKey(fullappTransaction, fieldSet);
                    for (BaseElement field : fieldSet.getContent()) {
                        if ( !field.isExcluded() ) {
                            addRelatedKey( fullappTransaction, field );
                        }
                    }
                }
            }

        }
    }

    /**
     * Adds the key for the transactionEntity if it is non-null
     *
     * @param fullappTransaction
     *      the transaction whose id replaces the first part of the key
     * @param transactionEntity
     *      the entity whose CompoundKey we are extracting
     */
    private void addRelatedKey( Transaction fullappTransaction, ITransactionEntity transactionEntity ){
        try {
            CompoundKey keyToClone = transactionEntity.getKey();
            if( keyToClone == null ){
                return;
            }else{
                // Works on a clone so the entity's own key is left unchanged. Part 0 is then
                // replaced with the fullapp transaction id, so the key compares equal to keys on
                // results from that transaction. Duplicate keys collapse in the set.
                CompoundKey key = (CompoundKey)keyToClone.clone();
                key.setPart( fullappTransaction.getId(), 0 );
                pageEntityFilter.add(key);
            }
        } catch (CloneNotSupportedException e) {
            // A key that cannot be cloned is logged and skipped. Construction still goes on, and
            // results for that entity are then rejected.
            ExceptionLogger.log(e, getClass(), "addRelatedKey");
        }
    }



    @Override
    public boolean accept(ValidationResult validationResult) {

        // Matching uses CompoundKey equality against the collected keys. An empty filter rejects
        // every result.
        return pageEntityFilter.contains( validationResult.getEntityId().getEntityKey() );
    }

}
