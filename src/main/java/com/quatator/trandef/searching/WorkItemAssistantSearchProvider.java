package com.quatator.trandef.searching;

import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.searching.Basis;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.ArrayHelper;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class the implementation of the work item assistant resource search provider.
 */
public class WorkItemAssistantSearchProvider implements IResourceSearchProvider {

    /** The resource search provider repository. */
    private static final ResourceSearchEntry[] RESOURCE_SEARCH_PROVIDER_REPOSITORY = {
            // use this rendition to query the transactions referencing the work item assistants.
            new ResourceSearchEntry(null, new Basis(ResourceType.WORK_ITEM_ASSISTANT, EntityType.TRANSACTION), WorkItemAssistantSearchProvider.class.getName()) };

    /**
     * Callers get the result of ArrayHelper.clone on the static entry table rather than the table
     * itself.
     */
    public static ResourceSearchEntry[] getResourceSearchProviderEntries() {
        return ArrayHelper.clone(RESOURCE_SEARCH_PROVIDER_REPOSITORY);
    }

    @Override
    public void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {
        EntityType searchEntityType = selectionCriterion.getSearchItem().getEntityType();
        // Only transaction searches are answered. Any other entity type leaves results unchanged.
        if (searchEntityType.equals(EntityType.TRANSACTION)) {
            ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            Artifact[] transactions = pdm.getArtifacts(ResourceType.TDF);
            // The ID of the work item assistant which you would like to find references for the Transactions
            // This is the id that will be found inside the transaction's workItemAssistantId attribute
            String workItemAssistantId = selectionCriterion.getSearchItem().getEntityKey().getPart(0);
            // Part 0 of the search key is compared with each transaction's workItemAssistantId
            // attribute.
            findMatchingTransactions(workItemAssistantId, transactions, results);
        }
    }

    /**
     * Each TDF artifact's metadata is cast to a JDOM Document, so every artifact passed in must
     * carry one. Matching transactions are appended in artifact order.
     */
    private void findMatchingTransactions(String workItemAssistantId, Artifact transactions[], List<Result> results) throws ResourceException {
        for (int i = 0; i < transactions.length; i++) {
            Artifact currentTransaction = transactions[i];
            Document doc = (Document) currentTransaction.getMetaData();
            Element el = doc.getRootElement();
            String wiaAttribute = el.getAttributeValue("workItemAssistantId");
            String transactionId = el.getAttributeValue("id");
            // This is an exact, case-sensitive match. A transaction whose root lacks the attribute
            // never matches.
            if (wiaAttribute != null && wiaAttribute.equals(workItemAssistantId)) {
                // Found a match. Add the transaction to the results in order to create a reference.
                results.add(new Result(currentTransaction, EntityType.TRANSACTION, new ResourceEntityKey(currentTransaction.getId(), null), TransactionDefinitionManager.getTransaction(transactionId)));

            }

        }
    }
}
