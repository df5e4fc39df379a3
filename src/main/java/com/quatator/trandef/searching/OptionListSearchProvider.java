package com.quatator.trandef.searching;

import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.optionutils.OptionList;
import com.quatator.key.MultiPartKey;
import com.quatator.pagebuilder.Page;
import com.quatator.product.EntityType;
import com.quatator.product.searching.Basis;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.trandef.Transaction;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches for <code>OptionList</code> and <code>DynamicListTemplate</code>
 * entities.
 */
public class OptionListSearchProvider implements IResourceSearchProvider {

    // Private class to perform search
    private static final class MySearchHelper extends SearchHelper {

        /*
         * (non-Javadoc)
         * @see
         * com.quatator.trandef.searching.SearchHelper#getFieldsUsingCompiledEntity(
         * com .quatator.trandef.Transaction,
         * com.quatator.product.EntityType,
         * com.quatator.key.MultiPartKey)
         */
        @Override
        protected List<BaseElement> getFieldsUsingCompiledEntity(Transaction transaction, EntityType entityType,
                MultiPartKey entityKey) throws ResourceException {
            // Collects every field, across all pages of the transaction, that refers to the
            // requested option list or dynamic list key.
            List<BaseElement> fieldsUsingOptionList = new ArrayList<>();
            Page[] pages = transaction.getAllPages();
            for (Page page : pages) {
                List<BaseElement> fields = page.getFields();
                for (BaseElement field : fields) {
                    // Only list elements carry option list keys. Every other field type is passed
                    // over.
                    if (field instanceof BaseListElement) {
                        BaseListElement listField = (BaseListElement) field;
                        List<OptionList.Key> optionListKeysForField = listField.getOptionListKeys();
                        for (OptionList.Key optionListKey : optionListKeysForField) {
                            // A match compares each of the field's option list keys with the
                            // entity key from the search.
                            if (optionListKey.equals(entityKey)) {
                                fieldsUsingOptionList.add(listField);
                                // Stops at the first matching key, so a field naming the same list
                                // several times is added only once.
                                break;
                            }
                        }
                    }
                }
            }
            return fieldsUsingOptionList;
        }
    }

    // The search helper instance responsible for performing the search
    private static final SearchHelper SEARCH_HELPER = new MySearchHelper();

    /**
     * Entries with a null target serve searches for the lists themselves. The rest map an option
     * list or dynamic list to the transactions, page libraries and fields that use it.
     */
    private static final ResourceSearchEntry[] RESOURCE_SEARCH_PROVIDER_REPOSITORY = {

            /*
             * target ----> rt [null]
             * result ----> OPTION_LIST [option list]
             */
            new ResourceSearchEntry(null, new Basis(ResourceType.OPTION_LIST, EntityType.OPTION_LIST),
                    OptionListSearchProvider.class.getName()),

            /*
             * target ----> rt [null]
             * result ----> DYNAMIC_LIST_TEMPLATE [dynamic list]
             */
            new ResourceSearchEntry(null, new Basis(ResourceType.DYNAMIC_LIST_TEMPLATE, EntityType.DYNAMIC_LIST),
                    OptionListSearchProvider.class.getName()),

            /*
             * target ----> OPTION_LIST [option list]
             * result ----> TDF [transaction]
             */
            new ResourceSearchEntry(new Basis(ResourceType.OPTION_LIST, EntityType.OPTION_LIST), new Basis(
                    ResourceType.TDF, EntityType.TRANSACTION), OptionListSearchProvider.class.getName()),

            /*
             * target ----> OPTION_LIST [option list]
             * result ----> PAGE_LIBRARY [page library]
             */
            new ResourceSearchEntry(new Basis(ResourceType.OPTION_LIST, EntityType.OPTION_LIST), new Basis(
                    ResourceType.PAGE_LIBRARY, EntityType.PAGE_LIBRARY), OptionListSearchProvider.class.getName()),

            /*
             * target ----> OPTION_LIST [option list]
             * result ----> TDF [field]
             */
            new ResourceSearchEntry(new Basis(ResourceType.OPTION_LIST, EntityType.OPTION_LIST), new Basis(
                    ResourceType.TDF, EntityType.FIELD_ELEMENT), OptionListSearchProvider.class.getName()),

            /*
             * target ----> OPTION_LIST [option list]
             * result ----> PAGE_LIBRARY [field]
             */
            new ResourceSearchEntry(new Basis(ResourceType.OPTION_LIST, EntityType.OPTION_LIST), new Basis(
                    ResourceType.PAGE_LIBRARY, EntityType.FIELD_ELEMENT), OptionListSearchProvider.class.getName()),

            /*
             * target ----> DYNAMIC_LIST_TEMPLATE [dynamic list]
             * result ----> TDF [transaction]
             */
            new ResourceSearchEntry(new Basis(ResourceType.DYNAMIC_LIST_TEMPLATE, EntityType.DYNAMIC_LIST), new Basis(
                    ResourceType.TDF, EntityType.TRANSACTION), OptionListSearchProvider.class.getName()),

            /*
             * target ----> DYNAMIC_LIST_TEMPLATE [dynamic list]
             * result ----> PAGE_LIBRARY [page library]
             */
            new ResourceSearchEntry(new Basis(ResourceType.DYNAMIC_LIST_TEMPLATE, EntityType.DYNAMIC_LIST), new Basis(
                    ResourceType.PAGE_LIBRARY, EntityType.PAGE_LIBRARY), OptionListSearchProvider.class.getName()),

            /*
             * target ----> DYNAMIC_LIST_TEMPLATE [dynamic list]
             * result ----> TDF [field]
             */
            new ResourceSearchEntry(new Basis(ResourceType.DYNAMIC_LIST_TEMPLATE, EntityType.DYNAMIC_LIST), new Basis(
                    ResourceType.TDF, EntityType.FIELD_ELEMENT), OptionListSearchProvider.class.getName()),

            /*
             * target ----> DYNAMIC_LIST_TEMPLATE [dynamic list]
             * result ----> PAGE_LIBRARY [field]
             */
            new ResourceSearchEntry(new Basis(ResourceType.DYNAMIC_LIST_TEMPLATE, EntityType.DYNAMIC_LIST), new Basis(
                    ResourceType.PAGE_LIBRARY, EntityType.FIELD_ELEMENT), OptionListSearchProvider.class.getName())};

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

    /*
     * (non-Javadoc)
     * @see
     * com.quatator.product.searching.IResourceSearchProvider#select(com.quatator
     * .product.searching.SelectionCriterion, java.util.List)
     */
    @Override
    public void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {
        // Which work is done depends only on the search item's entity type. Types outside the two
        // groups below leave results unchanged.
        EntityType searchEntityType = selectionCriterion.getSearchItem().getEntityType();
        // Looking for the lists themselves, so collect the compiled list entities
        if (searchEntityType.equals(EntityType.OPTION_LIST) || searchEntityType.equals(EntityType.DYNAMIC_LIST)) {
            // Keyed by option list key, so compiled entities are gathered with at most one entry
            // per key before being moved into results.
            Map<OptionList.Key, CompiledResourceEntity> optionsMapForRequest = new HashMap<>();
            SearchHelper.getCompiledEntities(selectionCriterion.getSearchItem(), 3, optionsMapForRequest);
            SearchHelper.transferCompiledEntitiesIntoSearchResults(selectionCriterion.getSearchItem(),
                    optionsMapForRequest, results);
        } else if (searchEntityType.equals(EntityType.TRANSACTION) || searchEntityType.equals(EntityType.PAGE_LIBRARY)
                || searchEntityType.equals(EntityType.FIELD_ELEMENT)) {
            // We are looking for the fields using a list, so invoke the search helper
            SEARCH_HELPER.extractPageEntitiesWhichReferToCompiledEntity(selectionCriterion, results);
        }

    }
}
