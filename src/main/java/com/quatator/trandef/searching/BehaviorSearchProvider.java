package com.quatator.trandef.searching;

import com.quatator.key.MultiPartKey;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.product.searching.Basis;
import com.quatator.product.searching.EntityReference;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.behavior.BehaviorComparator;
import com.quatator.trandef.behavior.BehaviorEntry;
import com.quatator.trandef.behavior.WhereClause;
import com.quatator.trandef.behavior.comparators.BehaviorOperandComparatorFactory;
import com.quatator.trandef.behavior.comparators.IBehaviorOperandComparatorFactory;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.builtin.BehaviorResourceProvider;
import com.quatator.utils.ArrayHelper;
import com.quatator.version.VersionNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Search provider for the behavior resource type.
 * 
 */
public class BehaviorSearchProvider implements IResourceSearchProvider {
    /**
     * Each entry pairs a target basis with a result basis and names this class as the provider.
     * The last entry (behavior to TDF) is the direction select() routes by the context entity type
     * being BEHAVIOR. The others are served by the search item's entity type.
     */
    private static final ResourceSearchEntry[] RESOURCE_SEARCH_PROVIDER_REPOSITORY = {

            /*
             *  target ----> rt                  [Field Element]
             *  result ----> DTR Behavior        [Behavior]
             */
            new ResourceSearchEntry(new Basis(null, EntityType.FIELD_ELEMENT),
                    new Basis(ResourceType.DTR_BEHAVIOR, EntityType.BEHAVIOR), BehaviorSearchProvider.class.getName()),

            /*
             *  target ----> rt                 [Page Element]
             *  result ----> DTR Behavior       [Behavior]
             */
            new ResourceSearchEntry(new Basis(null, EntityType.PAGE_ELEMENT),
                    new Basis(ResourceType.DTR_BEHAVIOR, EntityType.BEHAVIOR), BehaviorSearchProvider.class.getName()),

            /*
             *  target ----> rt                   [Page]
             *  result ----> DTR Behavior         [Behavior]
             */
            new ResourceSearchEntry(new Basis(null, EntityType.PAGE),
                    new Basis(ResourceType.DTR_BEHAVIOR, EntityType.BEHAVIOR), BehaviorSearchProvider.class.getName()),

            /*
             *  target ----> rt                 [Field Element]
             *  result ----> DTR Behavior       [Hot Field]
             */
            new ResourceSearchEntry(new Basis(null, EntityType.FIELD_ELEMENT),
                    new Basis(ResourceType.DTR_BEHAVIOR, EntityType.HOT_FIELD), BehaviorSearchProvider.class.getName()),

            /*
             *  target ----> DTR Behavior        [Behavior]
             *  result ----> TDF
             */
            new ResourceSearchEntry(new Basis(ResourceType.DTR_BEHAVIOR, EntityType.BEHAVIOR),
                    new Basis(ResourceType.TDF, null), BehaviorSearchProvider.class.getName())};

    /**
     * Returns the array of resource search provider repository entries that this
     * resource search provider services.
     * 
     * @return the array of resource search provider repository entries that this
     *         resource search provider services.
     */
    public static ResourceSearchEntry[] getResourceSearchProviderEntries() {
        return ArrayHelper.clone(RESOURCE_SEARCH_PROVIDER_REPOSITORY);
    }

    /**
     * Finds the hot fields that apply to a page entity. Each compiled hot-field set for the
     * transaction is scanned. A hot-field key that matches the page entity key becomes a HOT_FIELD
     * result carrying the value mapped to that key.
     */
    private static final class MyHotFieldSearchHelper extends SearchHelper {
        private final BehaviorResourceProvider relatedResourceProvider = TransactionDefinitionManager
                .getBehaviorResourceProvider();

        private final IBehaviorOperandComparatorFactory behaviorOperandComparatorFactory = new BehaviorOperandComparatorFactory();

        private final BehaviorComparator comparator = new BehaviorComparator();

        @Override
        protected void addAppropriateCompiledDTRItemsToResults(Transaction transaction, EntityType searchType,
                CompoundKey pageEntityKey, Set<Result> results) throws ResourceException {
            // Extract the relevant DTR search resource
            ResourceEntityKey behaviorRepositoryKey = this.relatedResourceProvider
                    .generateCompiledResourceEntityKey(null, transaction.getId(), transaction.getVersion());
            Map<ResourceEntityKey, BehaviorResourceProvider.CompiledHotFields> hotFields = this.relatedResourceProvider
                    .getHotFields(behaviorRepositoryKey);
            for (Map.Entry<ResourceEntityKey, BehaviorResourceProvider.CompiledHotFields> entry : hotFields.entrySet()) {
                Resource resource = entry.getValue().getResource();
                Artifact artifact = this.relatedResourceProvider.getRelatedArtifact(resource);
                for (CompoundKey hotFieldKey : entry.getValue().getHotFields().keySet()) {
                    // Wraps the bare hot-field key as a behavior with no where clause, so the
                    // behavior comparator can match it the same way as a real behavior. It is
                    // compiled before the comparison.
                    BehaviorEntry behavior = new BehaviorEntry<>(hotFieldKey, WhereClause.NONE, null);
                    behavior.compile(this.behaviorOperandComparatorFactory);
                    // The comparator reports a match by returning 0.
                    if (0 == this.comparator.compare(behavior, pageEntityKey)) {
                        // The result value is the one stored in the hot-field map for this key.
                        Result result = new Result(artifact, EntityType.HOT_FIELD, hotFieldKey, entry.getValue()
                                .getHotFields().get(hotFieldKey));
                        // results is a Set, so an equal Result already present is not added a
                        // second time.
                        results.add(result);
                    }
                }
            }
        }

    }

    /**
     * Finds the behaviors that apply to a page entity. Matches are grouped by behavior id within
     * each compiled resource. Each id yields one BEHAVIOR result whose key holds only the id and
     * whose value is every matching entry with that id.
     */
    private static final class MyBehaviorSearchHelper extends SearchHelper {
        private final BehaviorResourceProvider relatedResourceProvider = TransactionDefinitionManager
                .getBehaviorResourceProvider();

        private final BehaviorComparator comparator = new BehaviorComparator();

        @Override
        protected void addAppropriateCompiledDTRItemsToResults(Transaction transaction, EntityType searchType,
                CompoundKey pageEntityKey, Set<Result> results) throws ResourceException {
            // Extract the relevant DTR search resource
            ResourceEntityKey behaviorRepositoryKey = this.relatedResourceProvider
                    .generateCompiledResourceEntityKey(null, transaction.getId(), transaction.getVersion());
            Map<ResourceEntityKey, BehaviorResourceProvider.CompiledBehaviors> behaviors = this.relatedResourceProvider
                    .getBehaviors(behaviorRepositoryKey);
            for (Map.Entry<ResourceEntityKey, BehaviorResourceProvider.CompiledBehaviors> entry : behaviors.entrySet()) {
                Resource resource = entry.getValue().getResource();
                Artifact artifact = this.relatedResourceProvider.getRelatedArtifact(resource);
                // The map is rebuilt per resource. The same id matched in two resources therefore
                // gives two separate results, each tied to its own artifact.
                Map<String, List<BehaviorEntry<?>>> matchingBehaviors = new HashMap<>();
                for (BehaviorEntry<?> behavior : entry.getValue().getBehaviors()) {
                    // Group the behaviors matching the page entity key by behavior id
                    if (0 == this.comparator.compare(behavior, pageEntityKey)) {
                        List<BehaviorEntry<?>> behaviorsForId = matchingBehaviors.get(behavior.getId());
                        if (behaviorsForId == null) {
                            behaviorsForId = new LinkedList<>();
                            matchingBehaviors.put(behavior.getId(), behaviorsForId);
                        }
                        behaviorsForId.add(behavior);
                    }
                }
                for (Map.Entry<String, List<BehaviorEntry<?>>> behaviorsEntry : matchingBehaviors.entrySet()) {
                    Result result = new Result(artifact, EntityType.BEHAVIOR, new ResourceEntityKey(
                            behaviorsEntry.getKey(), null), behaviorsEntry.getValue());
                    results.add(result);
                }
            }
        }

    }

    private final SearchHelper myHotFieldSearchHelper = new MyHotFieldSearchHelper();

    private final SearchHelper myBehaviorSearchHelper = new MyBehaviorSearchHelper();

    /**
     * Reverse search: from one behavior to the page entities it affects. The context key supplies
     * the file id (part 0), version and behavior id (part 1). Only transactions related to that
     * behavior resource are searched.
     */
    private void retrieveAllPageEntitiesEffectedByBehavior(SelectionCriterion selectionCriterion,
            List<Result> results) throws ResourceException {

        // get all transactions which relate to a dtr_behavior
        BehaviorResourceProvider behaviorResourceProvider = TransactionDefinitionManager
                .getBehaviorResourceProvider();

        MultiPartKey entityKey = selectionCriterion.getContext().getEntityKey();
        String fileId = entityKey.getPart(0);
        VersionNumber version = entityKey.getVersion();
        // Example: file id F with version V gives key F, V, *. With no version it gives F, *, *,
        // which matches every version.
        ResourceEntityKey behaviorResourceKey = ResourceEntityKey.create(fileId);

        if (version != null) {
            behaviorResourceKey.addPart(version);
        } else {
            behaviorResourceKey.addPart("*");
        }
        behaviorResourceKey.addPart("*");

        List<Transaction> transactions = behaviorResourceProvider
                .getTransactionsRelatingToDTRResource(behaviorResourceKey);
        Set<Result> uniqueResults = new HashSet<>();

        TDFSearchProvider tdfSearchProvider = new TDFSearchProvider();

        Product productInContext = selectionCriterion.getSearchItem().getProduct();
        String searchBehaviorId = selectionCriterion.getContext().getEntityKey().getPart(1);

        // get all behaviors from each transaction. Find all behaviors which match the
        // given behavior.
        Map<ResourceEntityKey, BehaviorResourceProvider.CompiledBehaviors> compiledBehaviorMap = behaviorResourceProvider
                .getBehaviors(behaviorResourceKey);

        // Gathers entries with the requested id from every compiled resource the wildcard key
        // matched. The same id found in several versions is collected once per resource.
        List<BehaviorEntry> behaviorsForId = new LinkedList<>();
        Collection<BehaviorResourceProvider.CompiledBehaviors> behaviors = compiledBehaviorMap.values();
        for (BehaviorResourceProvider.CompiledBehaviors compiledBehavior : behaviors) {
            for (BehaviorEntry behaviorEntry : compiledBehavior.getBehaviors()) {
                if (behaviorEntry.getId().equals(searchBehaviorId)) {
                    behaviorsForId.add(behaviorEntry);
                }
            }
        }

        // if no behaviors match the given pattern, we have nothing to look for, and we
        // can quit early.
        if (behaviorsForId.isEmpty()) {
            // Returns without adding anything to results.
            return;
        }

        // search each transaction for pertinent TDF references.
        for (Transaction transaction : transactions) {
            for (BehaviorEntry behavior : behaviorsForId) {
                CompoundKey behaviorKey = behavior.getKey();
                // search each behavior, using the built key, for it's entity type and search
                // for that. if the behavior key is indeterminate, use the transactions key
                // instead.
                if (behaviorKey.partIsIndeterminate(0) || behaviorKey.getPart(0).equals(transaction.getId())) {
                    EntityType searchEntityType = null;
                    ResourceType searchResourceType = selectionCriterion.getSearchItem().getResourceType();

                    // Key length picks the entity type: 4 parts is a field, 3 a page element, 2 a
                    // page, 1 a transaction. Any other length leaves the type null in the
                    // reference.
                    if (behaviorKey.getPartCount() == 4) {
                        searchEntityType = EntityType.FIELD_ELEMENT;
                    } else if (behaviorKey.getPartCount() == 3) {
                        searchEntityType = EntityType.PAGE_ELEMENT;
                    } else if (behaviorKey.getPartCount() == 2) {
                        searchEntityType = EntityType.PAGE;
                    } else if (behaviorKey.getPartCount() == 1) {
                        searchEntityType = EntityType.TRANSACTION;
                    }
                    EntityReference searchTDFReference = new EntityReference(searchResourceType, searchEntityType,
                            behaviorKey, productInContext);
                    // A one-element list limits the TDF search to the transaction that passed the
                    // check above.
                    List<Transaction> oneTransaction = new ArrayList<>(1);
                    oneTransaction.add(transaction);
                    List<Result> resultsForThisBehavior = new ArrayList<>(10);
                    tdfSearchProvider.getPageEntities(oneTransaction, searchTDFReference, resultsForThisBehavior);
                    // The set collapses equal results found through different behaviors or
                    // transactions. The order in which they reach the caller follows the HashSet,
                    // not the search order.
                    uniqueResults.addAll(resultsForThisBehavior);
                }
            }
        }
        results.addAll(uniqueResults);
    }

    /**
     * {@inheritDoc}
     * 
     * @throws ResourceException
     */
    @Override
    public void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {
        // Any APException raised along either path reaches the caller wrapped in a
        // ResourceException.
        try {
            /*
             * This should be different because we use different pieces to keep track of
             * information depending on whether you're looking for behaviors that match a
             * value, or if you're looking for values that match behaviors. For the first
             * case, we'll have to parse the behavior key and create a list of EntityKeys
             * for the other entity type, and then search the source transaction to find
             * TDF entities that match those entity keys by searching for them by their keys
             * like the TDF provider does. For the second case, we can do what we did
             * before, although we should look into making the behavior searcher work on
             * indeterminates in the first spot of the key.
             */
            if (selectionCriterion.getContext().getEntityType().equals(EntityType.BEHAVIOR)) {
                retrieveAllPageEntitiesEffectedByBehavior(selectionCriterion, results);
            } else {
                List<Transaction> transactions = SearchHelper.getTransactionsForQuery(selectionCriterion);

                // Only BEHAVIOR and HOT_FIELD search items are handled here. Any other entity type
                // leaves results unchanged.
                if (selectionCriterion.getSearchItem().getEntityType().equals(EntityType.BEHAVIOR)) {
                    this.myBehaviorSearchHelper.addDTRItemsRelatingToPageEntityToResults(transactions,
                            selectionCriterion, results);
                } else if (selectionCriterion.getSearchItem().getEntityType().equals(EntityType.HOT_FIELD)) {
                    this.myHotFieldSearchHelper.addDTRItemsRelatingToPageEntityToResults(transactions,
                            selectionCriterion, results);
                }
            }
        } catch (APException apException) {
            throw new ResourceException(apException);
        }
    }
}
