package com.quatator.trandef.searching;

import com.quatator.html.elements.BaseElement;
import com.quatator.key.MultiPartKey;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.product.searching.EntityReference;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.shared.APException;
import com.quatator.trandef.PageLibraryResourceProvider;
import com.quatator.trandef.TDFResourceProvider;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Abstract base for TDF-related searching. It holds static helpers that pick the transactions and
 * compiled entities for a query. It also holds two instance hooks, getFieldsUsingCompiledEntity
 * and addAppropriateCompiledDTRItemsToResults, which throw IllegalStateException unless a subclass
 * overrides them.
 */
abstract class SearchHelper {

    /**
     * Returns the possible transactions to search given the product for the query.
     *
     * @param product
     * @throws ResourceException
     */
    public static List<Transaction> getTransactionsForProduct(Product product) throws ResourceException {
        // Any APException from the manager is wrapped, so callers only ever see ResourceException.
        try {
            List<Transaction> transForProduct = new ArrayList<>();
            // With no product, every known transaction is a candidate, copied from index 0 of the
            // manager's array.
            if (product == null) {
                ArrayHelper.copyToList(TransactionDefinitionManager.getAllTransactions(), 0, transForProduct);
            }
            else {
                // Find any TDF artifacts in the product.
                Artifact[] tdfArtifactsForProduct = product.getArtifacts(ResourceType.TDF, true);

                // Enumerate the compiled TDF resources
                TDFResourceProvider tdfResourceProvider = TransactionDefinitionManager.getTDFResourceProvider();
                // Every compiled TDF entity is compared with every TDF artifact of the product. A
                // transaction is added once for each artifact whose resource equals the entity's
                // resource, and the list order follows the map's iteration order.
                Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResourceEntities = tdfResourceProvider
                        .getCompiledResourceEntities();

                // Loop through each entity and see if it is related to the artifact
                for (Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResourceEntry : compiledResourceEntities
                        .entrySet()) {
                    for (Artifact artifact : tdfArtifactsForProduct) {

                        Resource testResource = artifact.getResource();

                        // Now do we have a match?
                        if (compiledResourceEntry.getValue().getResource().equals(testResource)) {
                            // Part 0 of the compiled entity's key is the transaction id. The key's
                            // version is passed too, so the exact compiled version is fetched
                            // rather than a default one.
                            ResourceEntityKey transactionId = compiledResourceEntry.getKey();
                            transForProduct.add(TransactionDefinitionManager.getTransaction(transactionId.getPart(0),
                                transactionId.getVersion()));
                        }
                    }
                }
            }

            // Empty when the product has no TDF artifacts or none of them match a compiled entity.
            return transForProduct;
        }
        catch (APException apException) {
            throw new ResourceException(apException);
        }
    }

    /**
     * Provides a list of possible Transactions determined by the search item and product of the provided search
     * criterion. If the context in the search criterion is provided we will use the context (because we want to first
     * locate the search item in the context and then determine what references are contained in that context). We always
     * return a non-null list, but it may be empty.
     *
     * @param selectionCriterion
     * @return a non-null list of possible Transactions (this list may be empty). We assume that the value in the
     *         selection criterion has already been validated.
     * @throws ResourceException
     */
    public static List<Transaction> getTransactionsForQuery(SelectionCriterion selectionCriterion) throws ResourceException {
        // The context takes precedence. The search item is used only when the context is null, so
        // a query with a context searches the context's transactions.
        EntityReference entityReference = selectionCriterion.getContext();
        if (entityReference == null) {
            // Use the search item entity in this case
            entityReference = selectionCriterion.getSearchItem();
        }
        return getTransactionsForQuery(entityReference);
    }

    /**
     * Returns the list of Transactions based on the rules specified within this class.
     * 
     * @param entityReference -
     *            the entityReference used to determine the transactions
     * @throws ResourceException
     */
    public static List<Transaction> getTransactionsForQuery(EntityReference entityReference) throws ResourceException {
        try {
            List<Transaction> transactionsForQuery = new ArrayList<>();
            // A null key, or an indeterminate part 0, means no specific id was given, so the
            // search widens to the product (or to all transactions when the product is null). This
            // test must stay first because the branches below read part 0.
            if (entityReference.getEntityKey() == null || entityReference.getEntityKey().partIsIndeterminate(0)) {
                // Return all transactions associated with the product.
                return getTransactionsForProduct(entityReference.getProduct());
            }
            else if (entityReference.getResourceType().equals(ResourceType.PAGE_LIBRARY)) {
                // Return all transactions which import the page library by id.
                return TransactionDefinitionManager
                    .getAllTransactionsUsingPageLibrary(entityReference.getEntityKey().getPart(0));
            }
            else if (entityReference.getResourceType().equals(ResourceType.TDF)) {
                // Return the TDF by id.
                transactionsForQuery.add(TransactionDefinitionManager.getTransaction(entityReference.getEntityKey().getPart(0)));
            }

            // Resource types other than PAGE_LIBRARY and TDF fall through to here and yield an
            // empty list. The PAGE_LIBRARY branch returns the manager's list directly instead of
            // this one.
            return transactionsForQuery;
        }
        catch (APException apException) {
            throw new ResourceException(apException);
        }
    }

    /**
     * This method extracts just the candidate compiled entities from the provided list and places them in the passed in
     * map.
     * 
     * @param returnCompiledEntities -
     *            the map in which the requested entities are to be placed
     * @param product -
     *            the product whose artifacts are to be used to extract the relevant compiled entities
     * @param resourceType -
     *            the resource type to find
     * @param entityType -
     *            the entity type to find
     * @return The provided map
     * @throws ResourceException
     */
    public static Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledEntitiesForProduct(
            Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> returnCompiledEntities, Product product,
            ResourceType resourceType, EntityType entityType) throws ResourceException {

        // The unchecked cast lets entries be put into the caller's wildcard-typed map. The
        // caller's map is filled in place and also returned, so it must accept ResourceEntityKey
        // keys and CompiledResourceEntity values.
        @SuppressWarnings("unchecked")
        Map<ResourceEntityKey, CompiledResourceEntity> downCastedMap = (Map<ResourceEntityKey, CompiledResourceEntity>) returnCompiledEntities;

        // Get the provider for this type of resource
        IResourceProvider relatedResourceProvider = ResourceProvider.getResourceProvider(resourceType);

        // Enumerate the compiled resources of the provider
        Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntitiesForApplication = relatedResourceProvider
                .getCompiledResourceEntities();

        // A null product leaves the map unchanged.
        if (null != product) {
            // Find any artifacts of resource type in the product.
            Artifact[] xmlOptionListArtifacts = product
                    .getArtifacts(resourceType, true);

            // Each resource is added at most once, even when several compiled entities or several
            // artifacts share it. The first compiled entity met for a resource wins.
            Set<Resource> uniqueResources = new HashSet<>();
            // Loop through each entity and see if it is related to the artifact
            for (Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResourceEntry : compiledEntitiesForApplication
                    .entrySet()) {
                for (Artifact artifact : xmlOptionListArtifacts) {
                    Resource resource = artifact.getResource();

                    // Now do we have a match?
                    if (compiledResourceEntry.getValue().getResource().equals(resource)) {
                        if (!uniqueResources.contains(resource)) {
                            uniqueResources.add(resource);

                            // The entry is keyed by the resource itself, with an empty second part
                            // and null, not by the compiled entity's own key. All entities from
                            // one resource therefore collapse into a single map entry.
                            ResourceEntityKey key = relatedResourceProvider.generateCompiledResourceEntityKey(resource, "",
                                null);
                            // Do not copy the compiled part.
                            CompiledResourceEntity copy = (CompiledResourceEntity) compiledResourceEntry.getValue().clone();
                            // Entries from this path carry a null compiled object. Results later
                            // built from them by transferCompiledEntitiesIntoSearchResults hold
                            // null as their compiled object.
                            copy.setCompiledObject(null);
                            downCastedMap.put(key, copy);

                        }
                    }
                }
            }
        }

        return returnCompiledEntities;
    }

    /**
     * This method extracts just the candidate compiled entities from the provided list together with the appropriate
     * internal representation and places them in the passed in map.
     * 
     * @param searchItem -
     *            the entity reference whose entity key and product is to be used to extract the relevant compiled
     *            entities
     * @param keyParts -
     *            how many parts are in the key of the search item
     * @param returnCompiledEntities -
     *            the map in which the requested entities are to be placed
     * @return The provided map
     * @throws ResourceException
     */
    public static Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledEntities(
            EntityReference searchItem, int keyParts,
            Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> returnCompiledEntities)
            throws ResourceException {

        ResourceType resourceType = searchItem.getResourceType();
        ResourceEntityKey searchKey = (ResourceEntityKey) searchItem.getEntityKey();
        EntityType entityType = searchItem.getEntityType();

        // The last two key parts are file name and tag. For example, keyParts = 3 gives file name
        // part 1 and tag part 2. keyParts below 2 gives a negative part index.
        int fileNameKeyPart = keyParts - 2;
        int tagKeyPart = keyParts - 1;
        // With no key, or no file name, fall back to every artifact of the resource type in the
        // product, de-duplicated per resource with compiled objects cleared.
        if (searchKey == null || searchKey.partIsIndeterminate(fileNameKeyPart)) {
            // STEP 1: Extract the entities for the provided product and resource type
            return getCompiledEntitiesForProduct(returnCompiledEntities, searchItem.getProduct(), resourceType, entityType);
        }

        // STEP 2 : Place the correct entity into the correct properly cast map
        @SuppressWarnings("unchecked")
        Map<ResourceEntityKey, CompiledResourceEntity> downCastedMap = (Map<ResourceEntityKey, CompiledResourceEntity>) returnCompiledEntities;

        // Get the provider for this type of resource
        IResourceProvider relatedResourceProvider = ResourceProvider.getResourceProvider(resourceType);

        Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntitiesForApplication = relatedResourceProvider
                .getCompiledResourceEntities();

        // File name known but tag not: take every compiled entity whose resource key equals the
        // file name. Unlike the product path, these keep their own keys and their compiled
        // objects.
        if (searchKey.partIsIndeterminate(tagKeyPart)) {
            String fileName = searchKey.getPart(fileNameKeyPart);
            for (Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResourceEntry : compiledEntitiesForApplication
                    .entrySet()) {
                Resource resource = compiledResourceEntry.getValue().getResource();
                // Compiled entities without a resource cannot be matched by file name and are
                // skipped.
                if (resource != null) {
                    if (resource.getKey().equals(fileName)) {
                        downCastedMap.put(compiledResourceEntry.getKey(), compiledResourceEntry.getValue());
                    }
                }
            }
        }
        else {
            // Key without Indeterminate parts...so it is already fully qualified.
            CompiledResourceEntity entry = compiledEntitiesForApplication.get(searchKey);
            // An exact key with no compiled entity leaves the map unchanged.
            if (entry != null) {
                downCastedMap.put(searchKey, entry);
            }
        }

        return returnCompiledEntities;
    }

    /**
     * Fills the search results with the appropriate items.
     * 
     * @param entityReference -
     *            the entity reference (for the internal representation of the compiled object could be XML or another
     *            object)
     * @param compiledEntities -
     *            a Map of compiled entities (as a result of a previous search)
     * @param results -
     *            the resulting list
     * @throws ResourceException
     */
    public static void transferCompiledEntitiesIntoSearchResults(EntityReference entityReference,
            Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntities, List<Result> results)
            throws ResourceException {
        // Results are appended to the caller's list, which is not cleared. The entity type comes
        // from the reference, not from each entry.
        ResourceType resourceType = entityReference.getResourceType();
        IResourceProvider relatedResourceProvider = ResourceProvider.getResourceProvider(resourceType);

        for (Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> entry : compiledEntities.entrySet()) {

            Artifact artifact = relatedResourceProvider.getRelatedArtifact(entry.getValue().getResource());
            // Entries whose resource has no related artifact are dropped without error.
            if (artifact != null) {
                Result result = new Result(artifact, entityReference.getEntityType(), entry.getKey(), entry.getValue()
                        .getCompiledObject());
                results.add(result);
            }

        }
    }

    /**
     * Returns the fields in the transaction that use the specified compiled entity field. This method should be
     * overridden by derived classes if they support the entity type.
     * 
     * @param transaction -
     *            the transaction containing the entity
     * @param entityType -
     *            the type of the entity
     * @param entityKey -
     *            the entity's key
     * @return A List (possibly empty) of (field) elements which are using the specified compiled entity
     * @throws ResourceException
     */
    protected List<BaseElement> getFieldsUsingCompiledEntity(Transaction transaction, EntityType entityType,
            MultiPartKey entityKey) throws ResourceException {
        // Default hook. extractPageEntitiesWhichReferToCompiledEntity calls size() on the result,
        // so an override must return a non-null list, empty when nothing matches.
        throw new IllegalStateException("Need to implement the method: getFieldsUsingCompiledEntity in derived class.");
    }

    /**
     * Adds pages which refer to compiled entities into the search results. This is a helper method for the derived
     * select method in the IResourceSearchProvider interface.
     * 
     * @param selectionCriterion
     * @param results
     * @throws ResourceException
     */
    public void extractPageEntitiesWhichReferToCompiledEntity(SelectionCriterion selectionCriterion,
            List<Result> results) throws ResourceException {
        // Duplicates collapse through Result equality. Because the results pass through a HashSet,
        // their order in the caller's list is not the order they were found.
        Set<Result> uniqueResults = new HashSet<>();
        EntityType searchEntityType = selectionCriterion.getSearchItem().getEntityType();
        ResourceType searchResourceType = selectionCriterion.getSearchItem().getResourceType();
        // The context must be non-null here. Its key, not the search item's, identifies the
        // compiled entity being looked for.
        MultiPartKey searchKey = selectionCriterion.getContext().getEntityKey();

        // Get the transactions to search through, based on the product (if any) passed in through the selection
        // criterion.
        List<Transaction> transactions = getTransactionsForProduct(selectionCriterion.getContext().getProduct());

        // The casts require the registered TDF and PAGE_LIBRARY providers to be these classes;
        // otherwise a ClassCastException is thrown.
        TDFResourceProvider tdfResourceProvider = (TDFResourceProvider) ResourceProvider.getResourceProvider(ResourceType.TDF);
        PageLibraryResourceProvider pageLibraryResourceProvider = (PageLibraryResourceProvider) ResourceProvider
                .getResourceProvider(ResourceType.PAGE_LIBRARY);

        // Loop through the found transactions that use the compiled entity.
        // We take each transaction that would use the compiled entity...and see which
        // pages within those respective transaction use the compiled entity.
        for (Transaction transaction : transactions) {
            List<BaseElement> fieldsUsingCompiledEntity = getFieldsUsingCompiledEntity(transaction, searchEntityType,
                    searchKey);
            // Transactions with no using fields are skipped before any artifact lookup.
            if (fieldsUsingCompiledEntity.size() == 0) {
                continue;
            }
            // For TDF: TRANSACTION gives one result per transaction and FIELD_ELEMENT gives one
            // per field. Other entity types add nothing.
            if (searchResourceType.equals(ResourceType.TDF)) {

                Resource resource = tdfResourceProvider.getResourceForTransaction(transaction.getId(),
                    transaction.getVersion());
                Artifact tdfArtifact = tdfResourceProvider.getRelatedArtifact(resource);

                // Key part 0 of the result is the transaction id, with no version.
                if (searchEntityType.equals(EntityType.TRANSACTION)) {
                    // There is some element which uses this compiled entity within the transaction
                    // we are interested in...so we add it to the search results.
                    Result result = new Result(tdfArtifact, EntityType.TRANSACTION, new ResourceEntityKey(
                            transaction.getId(), null), transaction);
                    uniqueResults.add(result);
                }
                else if (searchEntityType.equals(EntityType.FIELD_ELEMENT)) {

                    for (BaseElement field : fieldsUsingCompiledEntity) {
                        Result result = new Result(tdfArtifact, EntityType.FIELD_ELEMENT, new ResourceEntityKey(
                                field.getUniqueId(), null), field);
                        uniqueResults.add(result);
                    }
                }
            }
            else if (searchResourceType.equals(ResourceType.PAGE_LIBRARY)) {
                // For the context entity (i.e. the entity which this search results is all about)
                // we have to go and see which page library pages use the "as a" page which uses
                // the compiled entity.
                for (BaseElement field : fieldsUsingCompiledEntity) {
                    // Only fields on pages imported from a page library are reported. A null
                    // import key skips the field.
                    String pageId = field.getFieldElementKey().getPageId();
                    ResourceEntityKey importPageKey = transaction.getImportPageId(pageId);
                    if (importPageKey != null) {
                        // Parts 0 and 1 of the import key are rebuilt into a key of the form used
                        // by the page library map.
                        ResourceEntityKey pageLibraryKey = ResourceEntityKey.create(importPageKey.getComparablePart(0),
                            importPageKey.getComparablePart(1));

                        Map<ResourceEntityKey, XMLCompiledResourceEntity> pageLibraries = pageLibraryResourceProvider
                                .getPageLibraryResources();
                        XMLCompiledResourceEntity pageLibraryCompiledResourceEntity = pageLibraries.get(pageLibraryKey);
                        if (pageLibraryCompiledResourceEntity == null) {
                            continue;
                        }

                        Artifact pageLibraryArtifact = pageLibraryResourceProvider
                                .getRelatedArtifact(pageLibraryCompiledResourceEntity.getResource());

                        // PAGE_LIBRARY gives one result per page library; repeats from other
                        // fields collapse in the set. FIELD_ELEMENT gives one result per field.
                        if (searchEntityType.equals(EntityType.PAGE_LIBRARY)) {
                            Result result = new Result(pageLibraryArtifact, EntityType.PAGE_LIBRARY, pageLibraryKey,
                                    pageLibraryCompiledResourceEntity.getCompiledObject());
                            uniqueResults.add(result);
                        }
                        else if (searchEntityType.equals(EntityType.FIELD_ELEMENT)) {
                            Result result = new Result(pageLibraryArtifact, EntityType.FIELD_ELEMENT,
                                    new ResourceEntityKey(field.getUniqueId(), null), field);
                            uniqueResults.add(result);
                        }
                    }
                }
            }
        }
        // add values back into the results
        results.addAll(uniqueResults);
    }

    /**
     * Add DTRs to the result list which refer to the page entity (in the passed in transaction list) whose key is
     * specified by the Entity key contained in the selection criterion.
     * 
     * @param transactions -
     *            A list of transactions which have pages which refer to the context of the selection criterion entity
     * @param selectionCriterion -
     *            the selection criterion containing information indicating what type of compiled, internal
     *            representation of the context we are after (could be a page, page element or field)
     * @param results -
     *            the existing result list to which the DTRs are to be added
     * @throws ResourceException
     */
    public void addDTRItemsRelatingToPageEntityToResults(List<Transaction> transactions,
            SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {
        // We use a Set so that we don't get any duplicate results
        Set<Result> tempResults = new HashSet<>();
        // Duplicates across transactions collapse in tempResults before being appended to the
        // caller's list.
        EntityReference context = selectionCriterion.getContext();
        EntityType searchType = selectionCriterion.getSearchItem().getEntityType();
        for (Transaction transaction : transactions) {
            // A fresh key is built for each transaction from the context key's string and
            // delimiter, so setting part 0 for one transaction does not carry into the next.
            CompoundKey pageEntityKey = new CompoundKey(context.getEntityKey().asString(), context.getEntityKey()
                    .getDelimiter());
            String transactionId = transaction.getId();
            // A page library context always has part 0 replaced by the transaction id. Otherwise
            // part 0 is replaced only when indeterminate, so an explicit transaction id in the
            // context is kept for every transaction.
            if (context.getResourceType().equals(ResourceType.PAGE_LIBRARY)) {
                // We will now be searching the transactions looking for pages which refer to the page
                // library that was passed into this method.
                pageEntityKey.setPart(transactionId, 0);
            }
            else if (pageEntityKey.partIsIndeterminate(0)) {
                // We know that we have to search the transaction for an entity
                // referenced by the context key.
                pageEntityKey.setPart(transactionId, 0);
            }

            // Actually go and make the changes appropriately to the search result
            addAppropriateCompiledDTRItemsToResults(transaction, searchType, pageEntityKey, tempResults);
        }
        // Appended, not replaced. Entries already in results are kept.
        results.addAll(tempResults);
    }

    /**
     * Adds all necessary compiled DTR items to the results, based on the search type. Derived classes should override
     * this method and add the relevant DTR values to the results. NOTE: The derived classes should only add DTRs which
     * refer to the page entity in the transaction whose key is specified by pageEntityKey. In any case, this class will
     * send in this compound key!
     * 
     * @param transaction -
     *            the transaction containing the page entity
     * @param searchType -
     *            the type of entity for which we are searching
     * @param pageEntityKey -
     *            the pages should be searched which refer to the transaction and page id referenced by this key
     * @param results -
     *            the set of desired results
     * @throws ResourceException
     */
    protected void addAppropriateCompiledDTRItemsToResults(Transaction transaction, EntityType searchType,
            CompoundKey pageEntityKey, Set<Result> results) throws ResourceException {
        // Default hook, used by addDTRItemsRelatingToPageEntityToResults. Overrides add into the
        // given set, relying on Result equality to avoid duplicates.
        throw new IllegalStateException("Need to implement the method: addAppropriateCompiledDTRItemsToResults in derived class.");
    }
}
