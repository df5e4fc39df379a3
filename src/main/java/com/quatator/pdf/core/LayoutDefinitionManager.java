package com.quatator.pdf.core;

import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.FileReferenceResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Manages one or more layout defintions. 
 */
public class LayoutDefinitionManager extends FileReferenceResourceProvider {

    /**
     * Fully qualified class name, used as the prefix of exception messages so they name their
     * source.
     */
    private static final String CLASS_NAME = LayoutDefinitionManager.class.getName();

    /** a cache of layout definitions */
    protected final ObjectCache<String, Map<Integer, PageLayout>> cache;

    public LayoutDefinitionManager() {
        this( ResourceType.PDF_LAYOUT );
    }

    /**
     * Constructs a LayoutDefinitionManager associating it with a resource type
     *
     * @param resourceType the type of the resource
     */    
    public LayoutDefinitionManager( ResourceType resourceType) {
        super( resourceType );
        // Both limits come from app properties. They fall back to 10 minutes and 5 entries and are
        // passed unchecked to the refresher and the cache.
        int whenStale = AppProperties.getAppProperties().getIntProperty("layout_cache_stale_entry_age_in_minutes", 10);
        int maxSize = AppProperties.getAppProperties().getIntProperty("layout_cache_max_size", 5);
        
        this.cache = new ObjectCache<String, Map<Integer, PageLayout>>(new TimeBasedCacheRefresher(whenStale), maxSize);

    }
    
    /**
     * Get a map of the page layouts associated with the layout coming from the PDF resource repository.
     * NOTE:  Each entry in the map is keyed by the page number.
     *
     * @param layoutName the name of the page layout
     *
     * @return the map of the page layouts.
     */
    public static Map<Integer, PageLayout> getPageLayouts(String layoutName ) {
        return getPageLayouts( layoutName, ResourceType.PDF_LAYOUT );
    }

    /**
     * Loads the specified layout
     *
     * @param layoutName which layout name to load
     * @param resourceType what type of resources is this associated with
     *
     * @return the map of the layout pages
     */     
    public static Map<Integer, PageLayout> getPageLayouts( String layoutName, ResourceType resourceType ) {

        try {
            // The provider registered for the type must be a LayoutDefinitionManager. Any other
            // provider causes a ClassCastException here, which the APException handler below does
            // not catch.
            LayoutDefinitionManager self = (LayoutDefinitionManager)ResourceProvider.getResourceProvider(resourceType);

            ResourceRepository resourceRepository = ResourceRepository.getRepository();
            // The resource map is fetched on every call, even when the cache already holds the
            // layout.
            Map<ResourceEntityKey, Resource> resourceMap = (Map<ResourceEntityKey, Resource>)resourceRepository.get(self);

            ObjectCache<String, Map<Integer, PageLayout>> theCache = self.cache;
            Map<Integer, PageLayout> layout = theCache.lookup( layoutName );
            if ( layout == null ) {
                // On a cache miss the layout is parsed from the repository and stored under the
                // same name. The next call within the stale age then skips the parse.
                layout = self.loadLayoutFile( layoutName, resourceMap );

                theCache.update( layoutName, layout );
            } 
            return layout;
        } catch (APException apException) {
            // The failure is logged with the layout name and the method returns null, so callers
            // must check for null.
            ExceptionLogger.log(apException, LayoutDefinitionManager.class, "getPageLayouts('" + layoutName + "')" );
        }
        return null;
    }

    /**
     * Get the set of all the registered layout names
     * 
     * @return the set of layout names
     */
    public Set<String> getAllRegisteredLayoutNames() throws ResourceException {

        ResourceRepository resourceRepository = ResourceRepository.getRepository();
        Map<ResourceEntityKey, Resource> resourceMap = (Map<ResourceEntityKey, Resource>)resourceRepository.get(this);
        Set<String> allLayoutNames = new HashSet<String>();
        for (ResourceEntityKey resourceEntityKey : resourceMap.keySet()) {
            // Names come from the keys built by getKey at registration, so these are layout name
            // attributes, not file names.
            allLayoutNames.add(resourceEntityKey.asString());
        }
        return allLayoutNames;
    }
    
    /**
     * Get a layout
     *
     * @param layoutName name of the layout
     * @return The Layout associated with the specified name
     * @throws APException if no such name is registered or the layout cannot be read
     */
    @SuppressWarnings( value = "unchecked" )
    private Map<Integer, PageLayout> loadLayoutFile(String layoutName, Map<ResourceEntityKey, Resource> resourceMap) throws APException {

        // This key must be built exactly like the one in getKey, with a null second part, or the
        // lookup misses.
        ResourceEntityKey key = new ResourceEntityKey( layoutName, null );
        Resource resource = resourceMap.get( key );

        if ( resource == null ) {
            throw new ResourceException( CLASS_NAME + ": no such pdf layout: " + layoutName );
        }

        Document document = (Document)resource.read();
        Element rootElement = document.getRootElement();

        return makePageList( rootElement );
    }

    /**
     * Create a map of layout pages from the DOM representation of the layouts 
     * found in the XML file.
     * 
     * @param layoutRootElement
     *          The root <layout> element in the DOM for a layout.
     * @return a map of PageLayout objects, each representing one page of a layout, keyed by page number.
     * @throws ResourceException
     */
    @SuppressWarnings( value = "unchecked" )
    private Map<Integer, PageLayout> makePageList(Element layoutRootElement)
            throws ResourceException {

        // Every child of the root is treated as a page, whatever its element name.
        List<Element> pageElements = layoutRootElement.getChildren();
        int size = pageElements.size();
        // Capacity is four times the page count, so the map never rehashes while filling. For
        // example, 3 pages ask for 12 and HashMap rounds that up to 16.
        Map<Integer, PageLayout> pageLayouts = new HashMap<Integer, PageLayout>(size * 4);
        int ix = 0;

        for (ix = 0; ix < size; ix++) {
            Element pageElement = pageElements.get(ix);
            String pageNum = pageElement.getAttributeValue("pageNum");

            if (pageNum == null) {
                throw new ResourceException(CLASS_NAME + ": page is missing a pageNum attribute");
            }

            PageLayout pageLayout = new PageLayout(pageElement);

            // A non-numeric pageNum throws NumberFormatException rather than a ResourceException.
            // A duplicate pageNum replaces the earlier page.
            pageLayouts.put(Integer.valueOf(pageNum), pageLayout);
        }

        return pageLayouts;
    }

    /**
     * Resources are keyed by the layout name found in their content.
     */
    protected ResourceEntityKey getKey(Resource resource) throws ResourceException {

        // The key is the layout's name attribute, so getPageLayouts must be called with that name
        // and not with the file path.
        return new ResourceEntityKey( getLayoutName( resource ), null);
    }

    /**
     * Extract the name of the layout from the the Resource.
     * 
     * @param resource the Resource
     */
    public String getLayoutName(Resource resource) throws ResourceException {
        Document resourceContent = (Document)resource.read();
        Element rootElement = resourceContent.getRootElement();

        // Returns null when the root has no name attribute.
        return rootElement.getAttributeValue("name");
    }

    @Override
    public Object load(Resource[] resources) throws ResourceException {
        // The cache is emptied before reloading, so layouts parsed from the previous resource set
        // are not served after a reload.
        cache.clear();

        return super.load(resources);
    }  

}
