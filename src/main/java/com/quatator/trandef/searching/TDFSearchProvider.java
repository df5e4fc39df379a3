/*
 * Finds transactions, pages, page elements, fields, connector groups, connectors and instructions
 * inside TDF transactions and turns them into search results. select first asks
 * SearchHelper.getTransactionsForQuery for the candidate transactions, using the criterion's
 * context if set and otherwise its search item. getPageEntities then walks each transaction down
 * the page tree, filtering by key parts 1 to 3, and adds Result objects tagged with the
 * transaction's TDF artifact. That artifact comes from getArtifactForTransaction, which looks the
 * transaction up in the TDF provider's compiled entity map.
 */
package com.quatator.trandef.searching;

import com.quatator.connector.model.Connector;
import com.quatator.connector.model.Connectors;
import com.quatator.connector.model.Instruction;
import com.quatator.html.elements.BaseElement;
import com.quatator.key.MultiPartKey;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.searching.Basis;
import com.quatator.product.searching.EntityReference;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.shared.APException;
import com.quatator.trandef.TDFResourceProvider;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.ArrayHelper;
import com.quatator.version.VersionNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to locate any entities within the TDF resources.
 * 
 */
public class TDFSearchProvider implements IResourceSearchProvider {
    /**
     * Seven registrations, one per entity type this provider answers for, each pairing
     * ResourceType.TDF with an EntityType and naming this class as the handler.
     */
    private static final ResourceSearchEntry[] RESOURCE_SEARCH_PROVIDER_REPOSITORY = new ResourceSearchEntry[] {
            new ResourceSearchEntry(null, new Basis(ResourceType.TDF, EntityType.TRANSACTION), TDFSearchProvider.class
                    .getName()),
            new ResourceSearchEntry(null, new Basis(ResourceType.TDF, EntityType.PAGE), TDFSearchProvider.class
                    .getName()),
            new ResourceSearchEntry(null, new Basis(ResourceType.TDF, EntityType.PAGE_ELEMENT), TDFSearchProvider.class
                    .getName()),
            new ResourceSearchEntry(null, new Basis(ResourceType.TDF, EntityType.FIELD_ELEMENT), TDFSearchProvider.class
                    .getName()),
            new ResourceSearchEntry(null, new Basis(ResourceType.TDF, EntityType.CONNECTORS), TDFSearchProvider.class
                    .getName()),
            new ResourceSearchEntry(null, new Basis(ResourceType.TDF, EntityType.CONNECTOR), TDFSearchProvider.class
                    .getName()),
            new ResourceSearchEntry(null, new Basis(ResourceType.TDF, EntityType.INSTRUCTION), TDFSearchProvider.class
                    .getName())

    };

    public static ResourceSearchEntry[] getResourceSearchProviderEntries() {
        return ArrayHelper.clone(RESOURCE_SEARCH_PROVIDER_REPOSITORY);
    }

    /**
     * Fetched once per instance from TransactionDefinitionManager; getArtifactForTransaction reads
     * its compiled entity map on every call.
     */
    private final TDFResourceProvider relatedResourceProvider = TransactionDefinitionManager.getTDFResourceProvider();

    /**
     * Loop through the transactions and find all page entities related to the search item (which could be a page, page
     * element or field element).
     * 
     * @param transactions -
     *            a list of transactions that may use the entity in the search Item
     * @param searchEntity -
     *            the entity reference for which we are to find all page entities which refer to it
     * @param results -
     *            the results of the search...such as page, page element or field element.
     * @throws ResourceException
     */
    void getPageEntities(List<Transaction> transactions, EntityReference searchEntity, List<Result> results)
            throws ResourceException {
        // Key parts are read by position: part 1 is a page id, part 2 a page element or connector
        // group id, part 3 a field, connector or instruction id. An indeterminate part matches
        // anything.
        MultiPartKey key = searchEntity.getEntityKey();
        // Declared outside the transaction loop, so a page id already handled for an earlier
        // transaction is skipped for every later transaction that has a page with the same id.
        Set<String> uniquePages = new HashSet<>();

        EntityType searchType = searchEntity.getEntityType();

        for (Transaction transaction : transactions) {
            ResourceEntityKey transactionId = new ResourceEntityKey(transaction.getId(), null);

            // The artifact is resolved once per transaction and attached to every result found
            // inside it.
            Artifact tdfArtifact = getArtifactForTransaction(transaction.getId(), transaction.getVersion());

            // A TRANSACTION search ignores the key's page parts, so every transaction passed in
            // yields exactly one result.
            if (searchType.equals(EntityType.TRANSACTION)) {
                Result result = new Result(tdfArtifact, EntityType.TRANSACTION, transactionId, transaction);
                results.add(result);
            }
            else {
                // Go and create a list of pages for the transaction being searched through
                Page[] pages = transaction.getAllPages();

                // For example, a key whose part 1 is P2 and whose parts 2 and 3 are indeterminate,
                // with a FIELD_ELEMENT search, keeps only page P2 and returns every field of each
                // mapped element on it.
                for (Page page : pages) {
                    // Now find out if the found page uses the page id
                    if (key.partIsIndeterminate(1) || key.getPart(1).equals(page.getId())) {
                        if (!uniquePages.contains(page.getId())) {
                            uniquePages.add(page.getId());

                            // Page ids seen for the first time land here. The search type then
                            // selects one of three branches: pages, page content elements or
                            // fields, and, for any other type, connectors.
                            if (searchType.equals(EntityType.PAGE)) {
                                Result result = new Result(tdfArtifact, EntityType.PAGE, new ResourceEntityKey(page
                                        .getId(), null), page);
                                results.add(result);
                            }
                            else if (searchType.equals(EntityType.PAGE_ELEMENT) || searchType.equals(EntityType.FIELD_ELEMENT)) {
                                List<BasePageElement> fieldSets = page.getPageContent();
                                for (BasePageElement fieldSet : fieldSets) {
                                    // Page content elements without a unique id are never returned
                                    // and their fields are never visited.
                                    if (fieldSet.getUniqueId() != null) {// Only return those that are mapped.

                                        if (key.partIsIndeterminate(2) || key.getPart(2).equals(fieldSet.getUniqueId())) {
                                            if (searchType.equals(EntityType.PAGE_ELEMENT)) {
                                                Result result = new Result(tdfArtifact, EntityType.PAGE_ELEMENT,
                                                        new ResourceEntityKey(fieldSet.getUniqueId(), null), fieldSet);
                                                results.add(result);
                                            }
                                            else {
                                                // A FIELD_ELEMENT search reaches fields only through
                                                // elements that passed the part 2 filter above.
                                                // Fields themselves are checked against part 3 only.
                                                List<BaseElement> fields = fieldSet.getContent();
                                                for (BaseElement field : fields) {
                                                    if (key.partIsIndeterminate(3) || key.getPart(3).equals(field.getUniqueId())) {
                                                        Result result = new Result(tdfArtifact, EntityType.FIELD_ELEMENT,
                                                                new ResourceEntityKey(field.getUniqueId(), null),
                                                                field);
                                                        results.add(result);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // Get the two types of connectors found on the page.
                                Connectors displayConnectors = page.getConnectors(Connectors.Type.display);
                                // Reached for CONNECTORS, CONNECTOR and INSTRUCTION searches.
                                // Display and process connector groups are searched alike.
                                Connectors processConnectors = page.getConnectors(Connectors.Type.process);
                                // A page may lack either group, so only the non-null ones are
                                // collected. A page with neither yields nothing.
                                List<Connectors> bothConnectors = new ArrayList<>();
                                if (displayConnectors != null) {
                                    bothConnectors.add(displayConnectors);
                                }
                                if (processConnectors != null) {
                                    bothConnectors.add(processConnectors);
                                }
                                for (Connectors connectors : bothConnectors) {
                                    // Part 2 selects the connector group by its unique id, and an
                                    // indeterminate part keeps both groups.
                                    if (key.partIsIndeterminate(2) || key.getPart(2).equals(connectors.getUniqueId())) {
                                        if (searchType.equals(EntityType.CONNECTORS)) {
                                            // Connector groups, connectors and instructions are
                                            // keyed by their own getKey rather than a
                                            // ResourceEntityKey built from the unique id, unlike
                                            // pages and fields.
                                            Result result = new Result(tdfArtifact, searchType, connectors.getKey(),
                                                    connectors);
                                            results.add(result);
                                        }
                                        else if (searchType.equals(EntityType.CONNECTOR)) {

                                            // Loop through and find the connector that matches the key.
                                            @SuppressWarnings({ "unchecked", "rawtypes" })
                                            List<Connector> connectorList = (List<Connector>) (List) connectors.getConnectors();
                                            // The raw cast views the list returned by
                                            // getConnectors as List<Connector> so it can be
                                            // iterated with that element type.
                                            for (Connector connector : connectorList) {
                                                if (key.partIsIndeterminate(3)
                                                        || key.getPart(3).equals(connector.getUniqueId())) {
                                                    Result result = new Result(tdfArtifact, searchType,
                                                            connector.getKey(), connector);
                                                    results.add(result);
                                                }
                                            }
                                        }
                                        else if (searchType.equals(EntityType.INSTRUCTION)) {

                                            // Loop through and find the instruction that matches the key.
                                            for (Instruction instruction : connectors.getInstructions()) {
                                                // Instructions are taken from the whole group and
                                                // filtered by part 3, the same way connectors are.
                                                if (key.partIsIndeterminate(3)
                                                        || key.getPart(3).equals(instruction.getUniqueId())) {
                                                    Result result = new Result(tdfArtifact, searchType, instruction
                                                            .getKey(), instruction);
                                                    results.add(result);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Provides the artifact associated with the transaction.
     * 
     * @param transactionId -
     *            the id associated with the transaction
     * @param version -
     *            the version of the transaction
     * @throws ResourceException
     */
    public Artifact getArtifactForTransaction(String transactionId, VersionNumber version) throws ResourceException {
        // Looks up the compiled TDF entity under a key of id plus version, then asks the provider
        // for the artifact that owns its resource. For example, id T1 with version 2 is found only
        // if that exact pair was compiled.
        Map<ResourceEntityKey, XMLCompiledResourceEntity> resourceMap = relatedResourceProvider
                .getCompiledResourceEntities();
        ResourceEntityKey key = ResourceEntityKey.create(transactionId, version);
        XMLCompiledResourceEntity resourceEntity = resourceMap.get(key);
        return relatedResourceProvider.getRelatedArtifact(resourceEntity.getResource());
    }

    /**
     * Entry point for IResourceSearchProvider. Results are appended to the caller's list and are
     * not deduplicated beyond the page id set in getPageEntities.
     */
    @Override
    public void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {
        try {
            // The candidates are all transactions of a product when the key's part 0 is missing or
            // indeterminate. Otherwise they are the transactions importing a page library, or the
            // single named TDF.
            List<Transaction> transactions = SearchHelper.getTransactionsForQuery(selectionCriterion);
            // Matching uses the search item even when the transactions were chosen from the
            // context, so the context narrows which transactions are searched and the search item
            // decides what is returned from them.
            getPageEntities(transactions, selectionCriterion.getSearchItem(), results);
        }
        catch (APException apException) {
            // An APException raised while the search runs is rethrown wrapped in a
            // ResourceException, the checked type select declares.
            throw new ResourceException(apException);
        }
    }

}
