package com.quatator.trandef.searching;

import com.quatator.logging.LoggingManager;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.PageLibraryResourceProvider;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Routes a selection criterion to the search provider of the first registered entry that matches
 * it. It can also map TDF page results back onto their page library.
 */
public class SearchCoordinator {

    /** Logger for this package. */
    private final static Logger LOGGER = LoggingManager.getLogger(SearchCoordinator.class.getPackage().getName());

    /**
     * The product definition manager.
     */
    private final ProductDefinitionsManager productDefinitionsManager;

    /**
     * Search entries gathered from all the resource providers of the
     * product definitions manager.
     */
    private final List<ResourceSearchEntry> resourceSearchEntryRepository = new ArrayList<ResourceSearchEntry>();

    /**
     * Constructs an instance of {@link SearchCoordinator} with the default
     * {@link ProductDefinitionsManager}
     */
    public SearchCoordinator() {
        this(ProductDefinitionsManager.get());
    }
    /**
     * Constructs an instance of {@link SearchCoordinator} with the supplied
     * {@link ProductDefinitionsManager}
     * @param productDefinitionsManager the {@link ProductDefinitionsManager}
     *        instance available for this {@link SearchCoordinator} to use.
     */
    public SearchCoordinator(final ProductDefinitionsManager productDefinitionsManager) {
        this.productDefinitionsManager = productDefinitionsManager;

        // The repository is filled once, here. Providers or entries registered with the manager
        // afterwards are not seen by this instance.
        initializeResourceSearchEntryRepository();
    }
    //---------------------------------------------------------------------------
    /**
     * Fills the search entry repository from the resource providers.
     */
    private void initializeResourceSearchEntryRepository() {
        // Ask each of the resource providers for their search entries
        for (final IResourceProvider resourceProvider : productDefinitionsManager.getResourceProviders()) {
            final ResourceSearchEntry[] searchEntries = resourceProvider.getResourceSearchProviderEntries();
            
            for (final ResourceSearchEntry resourceSearchEntry : searchEntries) {
                // Entries keep provider order, and that order sets precedence, because select
                // stops at the first match.
                resourceSearchEntryRepository.add(resourceSearchEntry);
            }
        }

    }
    //---------------------------------------------------------------------------
    /**
     *
     * @param selectionCriterion selection criterion.
     * @return List<Result> the search results.
     * @throws ResourceException if an error occurs in resolving the transaction.
     */
    public List<Result> select(final SelectionCriterion selectionCriterion) throws ResourceException {
        // Cycle through the repository and pick the right criterion and execute it.
        /** The search results.*/
        List<Result> results = new ArrayList<Result>();

        /** the applicable resource search provider. */
        IResourceSearchProvider resourceSearchProvider = null;

        /** Iterate and pick the right instance.*/
        for(final ResourceSearchEntry resourceSearchEntry : resourceSearchEntryRepository) {
            if (resourceSearchEntry.matches(selectionCriterion)) {
                resourceSearchProvider = resourceSearchEntry.getResourceSearchProvider();
                // The provider appends its findings to results and returns nothing.
                resourceSearchProvider.select(selectionCriterion, results);

                // Only the first matching entry runs; later entries that also match are never
                // consulted.
                break;
            }
        }
        // The whole result dump is skipped unless FINE logging is enabled, so the strings are only
        // built when needed.
        if (LOGGER.isLoggable(Level.FINE)) {
            if (resourceSearchProvider != null) {
                LOGGER.fine( AppProperties.LINE_BREAK );
                LOGGER.fine("Resource search provider that was employed: " + resourceSearchProvider.getClass().getName());
                LOGGER.fine("Results begin: { " + resourceSearchProvider.getClass().getName());
                Result result = null;
                for (Iterator<Result> iterator = results.iterator(); iterator.hasNext();) {
                    result = iterator.next();
                    LOGGER.fine( result.toString());
                }
                LOGGER.fine("Search result set contained: " + results.size() + " result instances.");
                LOGGER.fine("} end. " + resourceSearchProvider.getClass().getName() + AppProperties.LINE_BREAK );
            }
            else {
                LOGGER.fine( AppProperties.LINE_BREAK );
                LOGGER.fine("No results were found for incoming selection criterion." + AppProperties.LINE_BREAK );
            }
        }
        // When no entry matches, an empty list is returned, not null.
        return results;
    }
    // ---------------------------------------------------------------------------
    /**
     * @param result the result.
     * @return ITransactionEntity the entity part of the result.
     */
    private static ITransactionEntity getTransactionEntity(final Result result) {
        ITransactionEntity transactionEntity = null;

        // Null results, and results whose entity is not a transaction entity, yield null.
        if (result != null) {
            final Object compiledEntity = result.getCompiledEntity();

            if (compiledEntity instanceof ITransactionEntity) {
                transactionEntity = (ITransactionEntity) compiledEntity;
            }
        }
        return transactionEntity;
    }

    // ---------------------------------------------------------------------------
    /**
     * @param result
     *            the result.
     * @return Transaction the transaction owning the entity part of the result.
     */
    public Transaction getTransaction(final Result result) {
        Transaction transaction = null;
        final ITransactionEntity transactionEntity = getTransactionEntity(result);

        if (transactionEntity != null) {
            transaction = Transaction.getParentEntityByType(transactionEntity, Transaction.class);
        }
        return transaction;
    }
 // ---------------------------------------------------------------------------
    /**
     * @param result
     *            the result.
     * @return CompoundKey the key of the entity part of the result.
     */
    public CompoundKey getTransactionEntityKey(final Result result) {
        CompoundKey compoundKey = null;
        final ITransactionEntity transactionEntity = getTransactionEntity(result);

        if (transactionEntity != null) {
            compoundKey = transactionEntity.getKey();
        }
        return compoundKey;
    }
    // ---------------------------------------------------------------------------
    /**
     * @param result reference result to resolve.
     * @return Result
     * @throws ResourceException If an error occurs in resolving the transaction.
     */
    public Result resolve(final Result result) throws ResourceException {

        // If it's not from the TDF then return itself.
        if (!result.getArtifact().getResourceType().equals(ResourceType.TDF)) {

            // Results not backed by a TDF are already final and are returned unchanged.
            return result;
        }
        // If it's a transaction, just return it.
        if (result.getEntityType().equals(EntityType.TRANSACTION)) {
            return result;
        }
        final Transaction transaction = getTransaction(result);
        final CompoundKey key = getTransactionEntityKey(result);
        final ResourceEntityKey importPageId = transaction.getImportPageId(key.getPageId());

        // A page that is not imported belongs to the TDF itself, so the result stays as it is.
        if (importPageId==null) {return result;}

        // The first two parts of the import page key form the page library key. This mirrors
        // PageLibrarySearchProvider, which removes the last part of the same key.
        final ResourceEntityKey pageLibraryKey = ResourceEntityKey.create(new Comparable[] {
            importPageId.getComparablePart(0),
            importPageId.getComparablePart(1)});

        final  PageLibraryResourceProvider pageLibraryResourceProvider =
            TransactionDefinitionManager.getPageLibraryResourceProvider();
        final Map<ResourceEntityKey, XMLCompiledResourceEntity> pageLibraries =
            pageLibraryResourceProvider.getPageLibraryResources();

        final XMLCompiledResourceEntity pageLibraryCompiledResourceEntity = pageLibraries.get(pageLibraryKey);
        if (pageLibraryCompiledResourceEntity==null) {return result;}
        final Artifact pageLibraryArtifact =
            pageLibraryResourceProvider
                .getRelatedArtifact(pageLibraryCompiledResourceEntity.getResource());

        // Only the artifact changes to the page library's; the entity type, key and entity are
        // kept.
        return new Result(
            pageLibraryArtifact,
            result.getEntityType(),
            result.getEntityKey(),
            result.getCompiledEntity());
    }
    //---------------------------------------------------------------------------
    /**
     * @param results results to resolve.
     * @return List<Result> list of results.
     * @throws ResourceException if an error occurs when resolving the results.
     */
    public List<Result> resolve(final List<Result> results) throws ResourceException {
        // There could be duplicates when resolving the list, use a temporary
        // set to eliminate the duplicates.
        final Set<Result> uniqueResults = new HashSet<Result>();

        for (final Iterator<Result> iterator = results.iterator(); iterator.hasNext();) {
            final Result result = iterator.next();

            // Duplicates are detected through Result equals and hashCode, so several TDF results
            // can collapse into one library result.
            uniqueResults.add(resolve(result));
        }
        // The returned order does not follow the input order, because it comes from a HashSet.
        return new ArrayList<Result>(uniqueResults);
    }

}
