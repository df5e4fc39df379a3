/*
 * Answers searches about views: it lists the views themselves and where transactions, page
 * libraries and their fields use a view. The static entry table pairs each source basis with a
 * target basis and names this class as the handler. select branches on the searched entity type.
 * For views, it fills a key-to-compiled-view map and then turns that map into results. For the
 * usage types, it passes the work to a shared SearchHelper whose override picks out the fields
 * bound to the view.
 */
package com.quatator.trandef.searching;

import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.html.elements.BaseElement;
import com.quatator.key.MultiPartKey;
import com.quatator.pagebuilder.Page;
import com.quatator.product.EntityType;
import com.quatator.product.searching.Basis;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.trandef.Transaction;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class the implementation of the view resource search provider.
 *
 */
public class ViewSearchProvider implements IResourceSearchProvider {

    /**
     * Search helper which locates the fields of a transaction that refer to a given view.
     */
    private static final class MySearchHelper extends SearchHelper {

        /**
         * {@inheritDoc}
         */
        @Override
        protected List<BaseElement> getFieldsUsingCompiledEntity(Transaction transaction, EntityType entityType, MultiPartKey entityKey) throws ResourceException {
            // Gathers matches across every page of the transaction, in page order, so the list is
            // empty when no field uses the view.
            List<BaseElement> fieldsUsingView = new ArrayList<BaseElement>();
            Page[] pages = transaction.getAllPages();
            for (Page page : pages) {
                List<BaseElement> fields = page.getAllFields(false);
                for (BaseElement field : fields) {
                    ViewKey fieldViewKey = field.getViewKey();
                    // Fields without a view key are skipped before equals is called, which avoids
                    // a null dereference; a match depends on ViewKey.equals accepting the searched
                    // multi-part key.
                    if (fieldViewKey != null && fieldViewKey.equals(entityKey)) {
                        fieldsUsingView.add(field);
                    }
                }
            }

            return fieldsUsingView;
        }
    }

    /** The resource search provider repository. */
    private static final ResourceSearchEntry[] RESOURCE_SEARCH_PROVIDER_REPOSITORY = {
            /*
             * use this rendition to query the view hierarchy
             */
            new ResourceSearchEntry(null, new Basis(ResourceType.VIEW, EntityType.VIEW), ViewSearchProvider.class.getName()),

            /*
             * use those renditions to query the usage of the view in the tdf resource
             */
            new ResourceSearchEntry(new Basis(ResourceType.VIEW, EntityType.VIEW), new Basis(ResourceType.TDF, EntityType.TRANSACTION), ViewSearchProvider.class.getName()),
            new ResourceSearchEntry(new Basis(ResourceType.VIEW, EntityType.VIEW), new Basis(ResourceType.PAGE_LIBRARY, EntityType.PAGE_LIBRARY), ViewSearchProvider.class.getName()),
            new ResourceSearchEntry(new Basis(ResourceType.VIEW, EntityType.VIEW), new Basis(ResourceType.TDF, EntityType.FIELD_ELEMENT), ViewSearchProvider.class.getName()),
            new ResourceSearchEntry(new Basis(ResourceType.VIEW, EntityType.VIEW), new Basis(ResourceType.PAGE_LIBRARY, EntityType.FIELD_ELEMENT), ViewSearchProvider.class.getName()) };

    /** The search helper. */
    private static final SearchHelper SEARCH_HELPER = new MySearchHelper();

    public static ResourceSearchEntry[] getResourceSearchProviderEntries() {
        // Callers receive the result of ArrayHelper.clone instead of the static table itself.
        return ArrayHelper.clone(RESOURCE_SEARCH_PROVIDER_REPOSITORY);
    }

    @Override
    public void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {

        EntityType searchEntityType = selectionCriterion.getSearchItem().getEntityType();
        if (searchEntityType.equals(EntityType.VIEW)) {
            Map<ViewKey, ViewRepository.CompiledView> viewsForRequest = new HashMap<ViewKey, ViewRepository.CompiledView>();
            // The raw Map cast lets the typed view map pass through the helper's generic
            // signature; the map must be filled here before the transfer below reads it.
            SearchHelper.getCompiledEntities(selectionCriterion.getSearchItem(), 2, (Map) viewsForRequest);
            SearchHelper.transferCompiledEntitiesIntoSearchResults(selectionCriterion.getSearchItem(), (Map) viewsForRequest, results);
        } else {
            // Any other entity type falls through without touching the results list.
            if (searchEntityType.equals(EntityType.TRANSACTION) || searchEntityType.equals(EntityType.PAGE_LIBRARY) || searchEntityType.equals(EntityType.FIELD_ELEMENT)) {
                // The shared helper calls the overridden getFieldsUsingCompiledEntity above for
                // each transaction it inspects.
                SEARCH_HELPER.extractPageEntitiesWhichReferToCompiledEntity(selectionCriterion, results);
            }
        }
    }
}
