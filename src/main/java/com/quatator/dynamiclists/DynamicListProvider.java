package com.quatator.dynamiclists;

import com.quatator.data.DataManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.optionutils.OptionList;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.Artifact;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.FileResource;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.version.VersionNumber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * DynamicListProvider a resource provider which is responsible for loading
 * dynamic list templates into a resource repository.  Populated
 * option lists are created by invoking the generate method either directly or from 
 * the BaseElement.
 * 
 * It iterates through each dynamic list defined in the <dynamicListTemplates> xml and
 * creates a DynamicListTemplate object for each one.
 * 
 *
 */
public class DynamicListProvider extends ResourceProvider {
    
	/**
	 * Compiled resource entity wrapping a single DynamicListTemplate.
	 */
	public static class CompiledDynamicList extends CompiledResourceEntity {
		
	 	/**
	 	 * Changing this value stops previously serialized instances from deserializing.
	 	 */
	 	private static final long serialVersionUID = 5390169549700358740L;
	 	private DynamicListTemplate dynamicListTemplate;
 		
		/**
    	 * Constructor
    	 * @param resource the source resource
    	 * @param dynamicListTemplate the dynamic list template compiled from the resource. 
    	 */
		public CompiledDynamicList(final Resource resource, final DynamicListTemplate dynamicListTemplate) {
			super(resource);
	    	this.dynamicListTemplate = dynamicListTemplate;
		}

    	/**
    	 * Returns the DynamicListTemplate embedded with the resource.
    	 * @return DynamicListTemplate embedded object
    	 */
    	public DynamicListTemplate getDynamicList() {
            return dynamicListTemplate;
    	}
    	
	     /**
	      * Returns the native compiled object 
  	      * @return compiledObject the compiled object in it's native pre-serialized form.
	      */
	     @Override
	     public Object getCompiledObject() {
	    	 return getDynamicList();
	     }
	     
	     /**
	      * Sets the native compiled object 
	      * @param compiledObject the compiled object in it's native pre-serialized form.
	      */
	     @Override
	     public void setCompiledObject(final Object compiledObject) {
	    	 // Anything other than a DynamicListTemplate makes this cast throw ClassCastException.
	    	 this.dynamicListTemplate = (DynamicListTemplate)compiledObject;
	     }	
	 }
	
    
	/**
     * Constructor initializes the provider for the 'DYNAMIC_LIST_TEMPLATE' resource type.
     */
    public DynamicListProvider() {
        super(ResourceType.DYNAMIC_LIST_TEMPLATE);
    }
    
    /**
     * For each <dynamicListTemplate> node in the file, this method creates a DynamicListTemplate
     * object and populates the Map argument with the Dynamic List Template.
     * @param dynamicListTemplates the map of compiled dynamic lists to populate.
     * @param resource a resource to work with.
     * @throws ResourceException for any errors in the resource content.
     */
    private void loadListsFromDocument(final Map<OptionList.Key, CompiledDynamicList> dynamicListTemplates, final Resource resource) throws ResourceException {
    	final Document dynamicListTemplatesXMLdoc = (Document)getMetaData(resource);    	
    	applyIdAttributes(dynamicListTemplatesXMLdoc, resource);
        final List<Element> dynamicListTemplateElements = dynamicListTemplatesXMLdoc.getRootElement().getChildren("dynamicListTemplate");
        
        Iterator<Element> iterator = dynamicListTemplateElements.iterator();
        final Artifact artifact = getRelatedArtifact(resource);
        while (iterator.hasNext()) {            
            final Element dynamicListTemplateElement = iterator.next();
            final DynamicListTemplate dynamicListTemplate = new DynamicListTemplate(dynamicListTemplateElement);
            final String templateId = dynamicListTemplate.getId();
            final OptionList.Key mapKey = generateMapKey(resource, templateId);
            // The key is recorded on the artifact even when the template is a duplicate and is
            // ignored below.
            artifact.addKey(mapKey);
            // The first template with a given key wins; later ones are only logged.
            if (dynamicListTemplates.containsKey(mapKey)) {
                LOGGER.warning("Encountered duplicate dynamic list template with id of: '" + templateId + "'. " + 
                "Ignoring this and subsequent references.");
            } else {
            	dynamicListTemplates.put(mapKey, new CompiledDynamicList(resource, dynamicListTemplate));
            }
        } 
    }

    private OptionList.Key generateMapKey(final Resource resource, final String templateId) {
    	// The key combines a fixed "dynamic" prefix, the resource key, the template id and the
    	// resource version. The same template id in another resource or version does not collide.
    	return new OptionList.Key("dynamic", resource.getKey(), templateId, resource.getVersionNumber());
    }
    
	@Override
	public ResourceEntityKey generateCompiledResourceEntityKey(
				final Resource resource,
				final String tag,
				final VersionNumber version) {
		// The tag is used as the template id. The version argument is ignored, and the resource's
		// own version is used instead.
		return generateMapKey(resource, tag);
	}

    /**
     * Generates an option list given a DataManager reference and the key of the dynamic list definition.
     * @param dataMgr the data manager instance that references a single business entity.
     * @param dynamicListMapKey the key into the {@link ResourceRepository} for the 'DYNAMIC_LIST_TEMPLATE' data
     * 		  type which identifies the rule generate the list.
     * @param baseElement an optional reference to the field element being referenced that needs to be
     * 		  updated as a result of this call.  If not null, this method will check to see if the default value
     * 	      is set.  If not set, a default value is chosen and set on this element.
     * @param existingList the optionList object to contain list items.
     * @return the populated optionList instance.
     * @throws IllegalArgumentException an exception is thrown if the dynamic list was not loaded.
     */
    public static OptionList generate(	final DataManager dataMgr, 
     									final OptionList.Key dynamicListMapKey,
     									final BaseElement baseElement, 
     									OptionList existingList) {

    	final ResourceRepository commonRepository = ResourceRepository.getRepository();

    	try {
    		//Pull out the resources in the resource repository.
    		final IResourceProvider self = ResourceProvider.getResourceProvider(ResourceType.DYNAMIC_LIST_TEMPLATE);
    		// This unchecked cast relies on the repository holding the map built by load for this
    		// provider.
    		final Map<OptionList.Key, CompiledDynamicList> dynamicListTemplates = 
    							(Map<OptionList.Key, CompiledDynamicList>)commonRepository.get(self);

    		final CompiledDynamicList compiledDynamicList = dynamicListTemplates.get(dynamicListMapKey);
    		if ( compiledDynamicList == null ) {
            	// A key that was never loaded is treated as a caller error rather than an
            	// APException.
            	throw new IllegalArgumentException("Dynamic List lookup failed! Dynamic List named ==> '" 
            			+ dynamicListMapKey + "' was not loaded by the system! ");
    		}

    		final DynamicListTemplate dynamicListTemplate = compiledDynamicList.getDynamicList(); 

    		// When a builder class is configured, a new builder may be created on each call.
    		final IDynamicListBuilder dynamicListBuilder = dynamicListTemplate.getListBuilder();
    		// The returned list replaces existingList. It may be the caller's list or a new one.
    		existingList = dynamicListBuilder.generate(dataMgr, dynamicListTemplate, existingList);

    		if ( baseElement == null ) {
    			return existingList;
    		}

    		// Check to see if default value is set if the container element was supplied.
    		final String currentDefaultValue = baseElement.getDefaultValue ();
    		// A default is chosen only when none is set, even if the existing default is absent
    		// from the list.
    		if ( currentDefaultValue == null || currentDefaultValue.length() == 0 ) {
    			final String defaultValue = dynamicListBuilder.getDefaultValue(dataMgr, dynamicListTemplate, existingList);
    			baseElement.setDefaultValue(defaultValue);
    		}

    		return existingList;
    	} catch (APException apEx) {
    		ExceptionLogger.log(apEx, DynamicListProvider.class, "generate");
    		// An APException from the lookup or from creating the builder surfaces as
    		// IllegalStateException after logging.
    		throw new IllegalStateException(apEx);
    	}
    }
    
    /**
     * load method is called at load time and invokes loadListsFromDocument to parse each resource into DynamicListTemplate objects.
     * @param resources the resources which contain the dynamic list templates to process.
     */
    public Object load(final Resource resources[]) throws ResourceException { 
    	LOGGER.info("Loading dynamic list template repository");
    	final Map<OptionList.Key, CompiledDynamicList> dynamicListTemplates = new HashMap<OptionList.Key, CompiledDynamicList>();
       	//Load each XML file from the resources into the Map.
        for ( int ix = 0; ix < resources.length; ix++) {
    		LOGGER.info("Loading dynamic list template: '" + resources[ix].getResourceId() + "'");
            // Every resource must be a FileResource, or the cast throws. The first
            // ResourceException stops the whole load.
            loadListsFromDocument(dynamicListTemplates, (FileResource) resources[ix]);
        }
    	// generate reads this map back from the repository and casts it to Map<OptionList.Key,
    	// CompiledDynamicList>.
    	return dynamicListTemplates;
    } 
}
