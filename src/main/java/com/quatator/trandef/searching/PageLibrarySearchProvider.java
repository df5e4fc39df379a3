/*
 * Answers searches that link transaction definitions (TDF resources) to page libraries, in both
 * directions. The static table declares four pairs of bases, each naming this class as the
 * provider. select routes each request to one of four helpers by the search item's entity type
 * and, for pages, by the context's resource type. Every helper appends Result objects to the list
 * the caller passes in; none of them clears it. Page library lookups go through the
 * PageLibraryResourceProvider that each instance captures when it is created, and transaction
 * lookups go through TransactionDefinitionManager.
 */
package com.quatator.trandef.searching;

import com.quatator.key.MultiPartKey;
import com.quatator.locale.ResourceBundleName;
import com.quatator.pagebuilder.Page;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.searching.Basis;
import com.quatator.product.searching.EntityReference;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.shared.APException;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.PageLibraryResourceProvider;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.ArrayHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Resolves page library contained in the transaction and contained pages within
 * these page libraries.
 */
public class PageLibrarySearchProvider implements IResourceSearchProvider {

    /** Allocate and initialize the search provider repository. */
    private static final ResourceSearchEntry[] RESOURCE_SEARCH_PROVIDER_REPOSITORY = {
        new ResourceSearchEntry(new Basis(ResourceType.TDF, EntityType.TRANSACTION),
            new Basis(ResourceType.PAGE_LIBRARY, EntityType.PAGE_LIBRARY), PageLibrarySearchProvider.class.getName()),
        new ResourceSearchEntry(new Basis(ResourceType.TDF, EntityType.PAGE),
            new Basis(ResourceType.PAGE_LIBRARY, EntityType.PAGE), PageLibrarySearchProvider.class.getName()),
        new ResourceSearchEntry(new Basis(ResourceType.PAGE_LIBRARY, EntityType.PAGE_LIBRARY),
            new Basis(ResourceType.PAGE_LIBRARY, EntityType.PAGE), PageLibrarySearchProvider.class.getName()),
        new ResourceSearchEntry(new Basis(ResourceType.PAGE_LIBRARY, EntityType.PAGE),
            new Basis(ResourceType.TDF, EntityType.TRANSACTION), PageLibrarySearchProvider.class.getName())
    };

    /**
     * Lightweight page entity built from a page element of a page library.
     */
    private final static class MockPage implements ITransactionEntity {
        /**
         * getUniqueId returns part 1 of this key, and getKey returns the key itself.
         */
        private final CompoundKey key;
        private final String title;

        public MockPage(final CompoundKey key, final String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getChildren()
         */
        @Override
        public List<ITransactionEntity> getChildren() {
            // Returns null rather than an empty list, so code walking children must check for
            // null.
            return null;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getEntityType()
         */
        @Override
        public EntityType getEntityType() {
            return EntityType.PAGE;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getKey()
         */
        @Override
        public CompoundKey getKey() {
            return key;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getParent()
         */
        @Override
        public ITransactionEntity getParent() {
            // No parent link is kept, so this entity is not attached to any transaction tree.
            return null;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getTitle()
         */
        @Override
        public String getTitle() {
            return title;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getUniqueId()
         */
        @Override
        public String getUniqueId() {
            // For keys built in getPagesAvailableForPageLibrary, such as "LIB1.P7" split on ".",
            // part 0 is the library id, so part 1 is the page id "P7".
            return key.getPart(1);
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Renders as "key, title". A null title appears as "null".
            final StringBuilder stateAsString = new StringBuilder();
            stateAsString.append(key);
            stateAsString.append(", ");
            stateAsString.append(title);
            return stateAsString.toString();
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getResourceBundleName()
         */
        @Override
        public ResourceBundleName getResourceBundleName() {
            // No resource bundle is tied to this entity, so both bundle accessors return null.
            return null;
        }

        @Override
        public ResourceEntityKey getResourceBundleNameKey() {
            return null;
        }
        /**
         * @see com.quatator.product.locale.IResourceBundleInfoProvider#getEntries()
         */
        @Override
        public List<ResourceBundleEntry> getEntries() {
            // Returns the shared NO_ENTRIES constant instead of building a new list.
            return IResourceBundleInfoProvider.NO_ENTRIES;
        }
    }

    /**
     * Lightweight page element entity identified by a compound key and a title.
     */
    private final static class MockPageElement implements ITransactionEntity {
        /**
         * Holds the same key and title as MockPage, but the entity reports PAGE_ELEMENT as its
         * type.
         */
        private final CompoundKey key;
        private final String title;

        public MockPageElement(final CompoundKey key, final String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getChildren()
         */
        @Override
        public List<ITransactionEntity> getChildren() {
            return null;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getEntityType()
         */
        @Override
        public EntityType getEntityType() {
            return EntityType.PAGE_ELEMENT;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getKey()
         */
        @Override
        public CompoundKey getKey() {
            return key;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getParent()
         */
        @Override
        public ITransactionEntity getParent() {
            return null;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getTitle()
         */
        @Override
        public String getTitle() {
            return title;
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getUniqueId()
         */
        @Override
        public String getUniqueId() {
            // As in MockPage, the unique id is part 1 of the compound key.
            return key.getPart(1);
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Renders as "key, title", the same format as MockPage.
            final StringBuilder stateAsString = new StringBuilder();
            stateAsString.append(key);
            stateAsString.append(", ");
            stateAsString.append(title);
            return stateAsString.toString();
        }

        /**
         * @see com.quatator.trandef.ITransactionEntity#getResourceBundleName()
         */
        @Override
        public ResourceBundleName getResourceBundleName() {
            return null;
        }

        @Override
        public ResourceEntityKey getResourceBundleNameKey() {
            return null;
        }
        /**
         * @see com.quatator.product.locale.IResourceBundleInfoProvider#getEntries()
         */
        @Override
        public List<ResourceBundleEntry> getEntries() {
            return IResourceBundleInfoProvider.NO_ENTRIES;
        }
    }

    /**
     * Define the basis provided by the implementing class.
     *
     * @return ResourceSearchEntry[]
     */
    public static ResourceSearchEntry[] getResourceSearchProviderEntries() {
        // Returns the result of ArrayHelper.clone instead of the static array itself.
        return ArrayHelper
            .clone(RESOURCE_SEARCH_PROVIDER_REPOSITORY);
    }

    /**
     * The related resource provider.
     */
    private final PageLibraryResourceProvider relatedResourceProvider;

    {
        // This instance initializer runs before any constructor body. Each provider instance
        // therefore fixes its PageLibraryResourceProvider once, when it is created.
        relatedResourceProvider = TransactionDefinitionManager.getPageLibraryResourceProvider();
    }

    /** @see com.quatator.product.searching.IResourceSearchProvider#select(SelectionCriterion, List) */
    @Override
    public void select(final SelectionCriterion selectionCriterion,
        final List<Result> results) throws ResourceException {

        try {
            // The search item is the kind of entity wanted. The context, read only in the PAGE
            // branch here, is the entity the search starts from.
            final EntityReference searchItem = selectionCriterion.getSearchItem();

            // Routing: a PAGE_LIBRARY item lists the libraries owned by the transaction's product.
            // A PAGE item with a TDF context finds the library page behind an imported page. A
            // PAGE item with a PAGE_LIBRARY context lists that library's pages. A TRANSACTION item
            // finds the transactions that import a page. Any other combination adds nothing to
            // results.
            if (searchItem.getEntityType().equals(EntityType.PAGE_LIBRARY)) {
                getPageLibrariesAvailableForTransactions(selectionCriterion, results);
            }
            else {
                if (searchItem.getEntityType().equals(EntityType.PAGE)) {
                    final EntityReference context = selectionCriterion.getContext();

                    if (context.getResourceType().equals(ResourceType.TDF)) {
                        getPageLibraryPageFromTDFImportedPage(selectionCriterion, results);
                    }
                    else {
                        if (context.getResourceType().equals(ResourceType.PAGE_LIBRARY)) {
                            getPagesAvailableForPageLibrary(selectionCriterion, results);
                        }
                    }
                }
                else {
                    if (searchItem.getEntityType().equals(EntityType.TRANSACTION)) {
                        getTransactionWhichImportPage(selectionCriterion, results);
                    }
                }
            }
        }
        catch (final APException apException) {
            // Rethrows an APException wrapped in a ResourceException, so select only ever reports
            // ResourceException to its caller.
            throw new ResourceException(apException);
        }
    }
    //---------------------------------------------------------------------------
    /**
     *
     * @param selectionCriterion the selection criterion to evaluate.
     * @param results            the search results.
     * @throws ResourceException if an error occurred when resolving the transaction instance.
     */
    private void getPagesAvailableForPageLibrary(
        final SelectionCriterion selectionCriterion,
        final List<Result> results) throws ResourceException {
        // Get the compiled entity for the page library.
        final MultiPartKey searchKey =
            selectionCriterion.getContext().getEntityKey();
        // Part 0 of the context key is the page library id that the scan below compares against.
        final String pageLibraryId = searchKey.getPart(0);

        // Stays null when the scan finds no match, and the null check below then skips the page
        // listing.
        XMLCompiledResourceEntity pageLibraryCompiledEntity = null;

        // Find and retrieve the specific page library we're looking for.
        final Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> allCompiledResources =
            relatedResourceProvider.getCompiledResourceEntities();

        // Scans every compiled entity of the provider in map iteration order. The first entry
        // whose key has exactly two parts and whose part 0 equals the library id is chosen. With
        // id "LIB1", a key (LIB1, 2) matches, while (LIB1, 2, P7) is skipped because it has three
        // parts.
        for (final Iterator<? extends Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity>> iterator = allCompiledResources.entrySet().iterator();
             iterator.hasNext(); ) {
            final Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResource = iterator.next();
            final ResourceEntityKey key = compiledResource.getKey();

            if ((key.getPartCount() == 2) && pageLibraryId.equals(key.getPart(0))) {
                // The matching value is assumed to be an XMLCompiledResourceEntity. Any other type
                // would raise ClassCastException here.
                pageLibraryCompiledEntity =
                    (XMLCompiledResourceEntity)compiledResource.getValue();

                // Stops at the first match, so if several entries share the id, only one of them
                // is used.
                break;
            }
        }

        // Without a matching library the method returns and adds no results.
        if (pageLibraryCompiledEntity != null) {
            // Get the pages from that library.
            final Artifact pageLibraryArtifact =
                relatedResourceProvider.getRelatedArtifact(
                    pageLibraryCompiledEntity.getResource());
            // Reads pages from the library's compiled XML, not from Page objects, so each page
            // gets a lightweight MockPage instead of a full entity.
            final Document pageLibraryContent =
                pageLibraryCompiledEntity.getDocument();
            // Only direct "page" children of the root element are taken, and nested elements are
            // ignored.
            final List<Element> pageElements = pageLibraryContent.getRootElement().getChildren("page");

            for (Element pageElement : pageElements) {
                // Key each page by the page library id and the page id.
                final String title = pageElement.getAttributeValue("title");
                // Joins the library id and the page's id attribute with '.', for example "LIB1"
                // and "P7" give "LIB1.P7". A missing id attribute gives null from JDOM and so
                // yields "LIB1.null".
                final CompoundKey key =
                    new CompoundKey(pageLibraryId + '.' + pageElement.getAttributeValue("id"), ".");
                final ITransactionEntity compiledEntity = new MockPage(key, title);
                // Every page result carries the same library artifact and its own key and
                // MockPage.
                final Result result =
                    new Result(pageLibraryArtifact, EntityType.PAGE, key, compiledEntity);

                results.add(result);
            }
        }
    }
    // ---------------------------------------------------------------------------
    /**
     *
     * @param selectionCriterion the selection criterion.
     * @param results            the search results.
     * @throws ResourceException if an error occurs in resolving the transaction.
     */
    private void getPageLibrariesAvailableForTransactions(
        final SelectionCriterion selectionCriterion,
        final List<Result> results
        )
        throws ResourceException {
        // The context here is a transaction, and part 0 of its key is the transaction id.
        final EntityReference context  = selectionCriterion.getContext();
        // Get all page libraries in the system.
        final Map<ResourceEntityKey, XMLCompiledResourceEntity> pageLibraries = relatedResourceProvider.getPageLibraryResources();
        // Based on the context (transaction), get the related page libraries.

        final String tranId =  context.getEntityKey().getPart(0);

        // The transaction is looked up by id alone, and its product decides which libraries
        // qualify.
        final Transaction transaction = TransactionDefinitionManager.getTransaction(tranId);
        final Product productForTran =  transaction.getRelatedProduct();
        // For each of the page libraries, perform the appropriate ownership test
        for (final Iterator<Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity>> iterator = pageLibraries.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity> entry = iterator.next();
            // Entries whose compiled entity has no backing resource are skipped, since no artifact
            // can be resolved for them.
            final com.quatator.resource.Resource resource = entry.getValue().getResource();

            if (resource != null) {
                final Artifact pageLibraryArtifact = relatedResourceProvider.getRelatedArtifact(resource);

                // Any non-null return from owns counts as ownership and makes the library a
                // result.
                if (productForTran.owns(pageLibraryArtifact, true)!=null) {
                    // The result key is the library's map key, and the entity is the library's
                    // compiled object.
                    final Result result =
                        new Result(pageLibraryArtifact, EntityType.PAGE_LIBRARY, entry.getKey(),
                            entry.getValue().getCompiledObject()
                            );
                    results.add(result);
                }
            }
        }

    }
    // ---------------------------------------------------------------------------
    /**
     * @param selectionCriterion
     *            the selection criterion to evaluate.
     * @param results            the search results.
     * @throws ResourceException if an error occurred when resolving the transaction instance.
     */
    private void getPageLibraryPageFromTDFImportedPage(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {
        //
        // should find the imported page library corresponding with the page
        final EntityReference context  = selectionCriterion.getContext();

        // Part 0 of the context key is the transaction id, and part 1 is the page id inside that
        // transaction.
        final String tranId =  context.getEntityKey().getPart(0);

        final Transaction transaction =  TransactionDefinitionManager.getTransaction(tranId);

        // A null key means the page is not imported from a page library, in which case nothing is
        // added.
        final ResourceEntityKey importPageKey = transaction.getImportPageId(context.getEntityKey().getPart(1));

        // If a page reference is imported, then get the corresponding page library page
        if (null!=importPageKey) {
            // The last part of the import page key identifies the page;
            // removing it leaves the page library key.
            ResourceEntityKey pageLibraryImportPageKey = null;
            try {
                // removePart is applied to this clone, so importPageKey stays unchanged and can
                // still serve as the result key below. If cloning fails, the exception is
                // swallowed.
                pageLibraryImportPageKey = (ResourceEntityKey) importPageKey.clone();
            } catch (final CloneNotSupportedException ex) {
                // Ignored.
            }
            // Dropping the last part turns a page key into its library key, so parts A, B, C
            // become A, B. That key is then used to look up the library map.
            pageLibraryImportPageKey.removePart(pageLibraryImportPageKey.getPartCount()-1);
            // Get all page libraries in the system.
            final Map<ResourceEntityKey, XMLCompiledResourceEntity> pageLibraries = relatedResourceProvider.getPageLibraryResources();

            // Get the page library related to the import page.
            final XMLCompiledResourceEntity pageLibrary = pageLibraries.get(pageLibraryImportPageKey);
            // When no loaded library matches the key, no result is added.
            if (pageLibrary == null) {
                return;
            }

            // Only the library's artifact is taken from the page library. The entity and key still
            // come from the transaction.
            final com.quatator.resource.Resource resource = pageLibrary.getResource();
            final Artifact pageLibraryArtifact = relatedResourceProvider.getRelatedArtifact(resource);
            // The result pairs the library artifact with the transaction's own Page object for the
            // context page id and with the full import key.
            final Result result =
                new Result(pageLibraryArtifact, EntityType.PAGE, importPageKey, transaction.getPage(context.getEntityKey().getPart(1)));
            results.add(result);
        }
    }
  //---------------------------------------------------------------------------
    /**
     * @param selectionCriterion selection criterion to resolve.
     * @param results            the resultant results.
     * @throws APException when an error occurs in retrieving the transaction instance(s).
     */
    private void getTransactionWhichImportPage(
        final SelectionCriterion selectionCriterion,
        final List<Result> results)
        throws APException {

        // For the provided search criterion, determine the corresponding page library page.
        final TDFSearchProvider tdfSearchProvider = new TDFSearchProvider();
        // The context here is a page library page, and its full key is compared against each
        // transaction's import keys.
        final EntityReference context = selectionCriterion.getContext();
        final MultiPartKey searchImportPageKey = context.getEntityKey();
        // Part 0 of the page key, the library id, narrows the scan to transactions using that
        // library.
        final List<Transaction> transactions =
            TransactionDefinitionManager.getAllTransactionsUsingPageLibrary(searchImportPageKey.getPart(0));
        for (final Transaction transaction : transactions) {
            // Checks every page of each candidate transaction for an import key equal to the
            // searched key.
            for (final Page page : transaction.getAllPages()) {
                final ResourceEntityKey importPageKey =
                    transaction.getImportPageId(page.getId());

                // Non-imported pages return null and are skipped before equals is called.
                if (importPageKey != null &&
                    importPageKey.equals(searchImportPageKey)) {
                    // The transaction's artifact is resolved by id and version through a
                    // TDFSearchProvider created for this call.
                    final Artifact artifact =
                        tdfSearchProvider.getArtifactForTransaction(transaction.getId(),
                            transaction.getVersion());
                    // The result key has two parts, the transaction id and the version, and the
                    // compiled entity is the Transaction itself.
                    final Result result =
                        new Result(artifact, EntityType.TRANSACTION,
                            ResourceEntityKey.create(new Comparable[]{transaction.getId(),
                                                                      transaction.getVersion()
                                }), transaction);
                    results.add(result);

                    break; //break out of the pages loop --- generate one result per transaction.
                }
            }
        }
    }
}
