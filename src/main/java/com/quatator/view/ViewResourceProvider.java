package com.quatator.view;

import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewFactory;
import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.Artifact;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.trandef.searching.ViewSearchProvider;
import com.quatator.version.VersionNumber;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Provides resource load-ability for views<p>
 */
public class ViewResourceProvider extends ResourceProvider {
	
	/**
	 * Registers this provider for the VIEW resource type.
	 */
	public ViewResourceProvider() {
		super(ResourceType.VIEW);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object load(Resource[] resources) throws ResourceException {
		// Create ViewRepository
		LOGGER.config("Loading view repository");
		ViewRepository viewRepository = new ViewRepository();
		// Views from every resource go into a single repository. The first view that fails to
		// build ends the whole load with a ResourceException, before commit is reached.
		for(Resource resource : resources) {
			LOGGER.config("Loading view: '"+resource.getResourceId()+"'");
			// Create Views from Document
			loadViewsFromDocument(viewRepository, resource);
		}
		// Commit views
		try {
			// Commit runs only after every resource has loaded. Its failure is rethrown as a
			// ResourceException.
			viewRepository.commit();
		} catch (APException apException) {
			throw new ResourceException(apException);
		}		
		return viewRepository;
	}
    
	/**
	 * @see com.quatator.resource.BaseResourceInfoProvider#getCompiledResourceEntities()
	 */
	@Override
	public Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledResourceEntities() throws ResourceException {
		ResourceRepository commonRepository = ResourceRepository.getRepository();
		// The cast expects the repository entry for this provider to be the ViewRepository built
		// by load.
		ViewRepository viewRepository = (ViewRepository) commonRepository.get(this);
		return viewRepository.getCompiledEntities();
	}
	
    /**
     * Loads the views from the view document held in the resource's metadata.
     * @throws com.quatator.resource.ResourceException if there is an unhandled problem
     * @param resource the resource record with the metadata (the jdom document in this case)
     * @param viewRepository The repository for views
     */
    private void loadViewsFromDocument(ViewRepository viewRepository, Resource resource) throws ResourceException {
    	// Get Document
    	Document viewDocument = (Document)getMetaData(resource);
		applyIdAttributes(viewDocument, resource);

    	// Parse and get all view document roots
		List<Element> viewElements = viewDocument.getRootElement().getChildren("view");
		// Create views from the view elements
		Iterator<Element> iterator = viewElements.iterator();
		Artifact artifact = getRelatedArtifact(resource);
		ViewFactory viewFactory = ViewFactory.get();
		while(iterator.hasNext()) {
			// Declared outside the try so the catch can report which view failed. It is still null
			// only if the failure came before the element was fetched.
			Element viewElement = null;
			try {
				viewElement = iterator.next();
				IView view = viewFactory.create(viewElement);
				String viewId = view.getId();
				ViewKey viewKey = generateMapKey(resource, viewId);
				// Add to the repository
				if (viewRepository.add(viewKey, view, resource)) {
					// If we got this far it was successful load, so add the key to the set.
					artifact.addKey(viewKey);
				}
			} catch (APException e) {
				APException apEx = e;
				ExceptionLogger.log(apEx, this.getClass(), "loadViewsFromDocument");
				// The new exception names the view id and resource id and keeps the original
				// message text.
				if (viewElement!= null) {
					String viewId = viewElement.getAttributeValue("id");
					apEx = new APException("Problem with view id: '"+viewId+"' in file: '"+resource.getResourceId()+"'. Detailed msg: '"+apEx.getMessage()+"'");
				}
				throw new ResourceException(apEx);
			}
		}
    }
    
    @Override
    public ResourceSearchEntry[] getResourceSearchProviderEntries() {
    	return ViewSearchProvider.getResourceSearchProviderEntries();
    }
    
    /**
     * @see com.quatator.resource.BaseResourceInfoProvider#generateCompiledResourceEntityKey(Resource, String, VersionNumber)
     */
    @Override
	public ResourceEntityKey generateCompiledResourceEntityKey(Resource resource, String tag, VersionNumber versionNumber) {
		// The tag is used as the view id. The version argument is not used; the key takes its
		// version from the resource.
		return generateMapKey(resource, tag);
	}	
	
	/**
	 * Get map Key
	 * @param resource resource containing the view
	 * @param viewId ID of the view
	 * @return the key of the view
	 */
    private static ViewKey generateMapKey(Resource resource, String viewId) {
    	// Key = resource key + view id + resource version. The same view id in another resource or
    	// version gives a different key.
    	return new ViewKey(resource.getKey(), viewId, resource.getVersionNumber());
    }

}
