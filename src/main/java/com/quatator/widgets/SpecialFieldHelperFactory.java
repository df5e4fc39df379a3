package com.quatator.widgets;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.BaseElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.HTMLDataContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class maintains a repository of special field helper implementation
 * classes that specifically handle special fields as well as there implied
 * aggregate items (e.g., a SubLocation item) that are in scope to the special
 * fields of interest.
 * 
 * <p>
 * 
 * The repository content is an associative mapping between screen field id to
 * special field helper class. The repository is loaded and cached through the
 * resource provider mechanism.
 * 
 * @see ResourceProvider
 * 
 */

public class SpecialFieldHelperFactory extends ResourceProvider  {

	private final static Logger LOGGER = LoggingManager.getLogger(SpecialFieldHelperFactory.class.getPackage().getName());

	/**
	 * Mnemonic String constant for class name.
	 */
	private static final String CLASS_NAME = SpecialFieldHelperFactory.class
			.getName();
	/**
	 * Shared empty map, returned when loading fails or when no SFH provider is registered. The
	 * shown code only reads it and never adds to it.
	 */
	private final static Map<String,Class<SpecialFieldHelper>> NO_SFH_REPOSITORY = new HashMap<String, Class<SpecialFieldHelper>>();

	public SpecialFieldHelperFactory() {
		// Registers under ResourceType.SFH, the same key getSFHCompiledResource uses to look this
		// provider up again.
		super(ResourceType.SFH);
	}
	
	/**
	 * This method populates the repository. The repository content is an
	 * associative mapping between screen field id to special field helper
	 * class. If any special field helper class cannot be instantiated, an
	 * empty repository is returned.
	 * 
	 */
	@SuppressWarnings("unchecked")
	final private Map<String, Class<SpecialFieldHelper>> loadRepository(
			Resource[] resources) throws ResourceException {

		/**
		 * Local variables to store temporary data while executing the method.
		 */
		Map<String, Class<SpecialFieldHelper>> specialFieldHelperRepository = new HashMap<String, Class<SpecialFieldHelper>>();
		// Each resource holds one helper class name. An empty resources array yields an empty
		// repository.
		for (Resource resource : resources) {
			String specialFieldHelperClassName = resource.read().toString();
			/**
			 * No operation is scheduled for a default name.
			 */
			if (specialFieldHelperClassName.equals("default")) {
				LOGGER.info("No special field helper repository registered!");
			}
			else {
				Class<SpecialFieldHelper> specialFieldHelperClass;
				try {
					specialFieldHelperClass = (Class<SpecialFieldHelper>)Class
							.forName(specialFieldHelperClassName);

					// This instance exists only to ask which screen field ids the class handles,
					// so each listed class needs a public no-argument constructor.
					SpecialFieldHelper specialFieldHelper = specialFieldHelperClass
							.newInstance();
					/**
					 * Retrieve the information to register.
					 */
					SpecialFieldHelper.FieldInfoEntry[] fieldEntries = specialFieldHelper
							.getSpecialFieldInfo();
					/**
					 * Put an entry for each screen field id associated with the
					 * special field helper.
					 */
					for (int index = 0; index < fieldEntries.length; index++) {
						// put returns the class previously mapped to this id. The same class
						// listing an id twice is tolerated; a different class is a conflict.
						Class<SpecialFieldHelper> registeredSpecialFieldHelperClass = specialFieldHelperRepository
								.put(fieldEntries[index].screenFieldId,
										specialFieldHelperClass);
						/**
						 * If a put replaces an entry of a different special field
						 * helper class, then fail the state. This avoids spurious
						 * behavior due to an ambiguous configuration.
						 */
						if (registeredSpecialFieldHelperClass != null && !specialFieldHelperClass.getName().equals(registeredSpecialFieldHelperClass.getName())) {
							// This exception is caught by the catch below, so an ambiguous
							// configuration also ends in the empty repository rather than
							// propagating.
							throw new IllegalStateException(
									"Non unique screen field id used by '"
											+ registeredSpecialFieldHelperClass
													.getName()
											+ "' is already used by special field helper class name: '"
											+ specialFieldHelperClass
													.getName()
											+ "'. Reconfigure screen field ids and associated TDF field ids to attain unique screen field ids across special field helper classes.");
						}
					}
				} catch (Exception exception) {
					// Any single failure discards entries already gathered from earlier resources,
					// so the result is either complete or empty, never partial.
					LOGGER.severe(CLASS_NAME
							+ " unable to instantiate special field helper: '"
							+ specialFieldHelperClassName
							+ "' exception text: '" + exception.getMessage()
							+ "'");
					LOGGER.severe(LoggableStackTrace.getStackTrace(exception));
					// Return an empty repository rather than propagating the failure.
					return NO_SFH_REPOSITORY;
				}

			}
		}
		return specialFieldHelperRepository;
	 }
	
	/**
	 * Get the compiled resource.
	 * @return the repository mapping screen field ids to special field helper classes
	 * @throws ResourceException 
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Class<SpecialFieldHelper>> getSFHCompiledResource() throws ResourceException{
		ResourceRepository resourceRepository = ResourceRepository.getRepository();
		/**
		 * Retrieve the associate resource provider.
		 */
		IResourceProvider self = ResourceProvider
			.getResourceProvider(ResourceType.SFH);
		/**
		 * Provide the compiled resource, or an empty repository if no provider is registered.
		 */
		if (self != null) {
			// The cast holds because load returns the map built by loadRepository.
			return (Map<String, Class<SpecialFieldHelper>>)resourceRepository.get(self);
		}
		return NO_SFH_REPOSITORY;
	}
	
	/**
	 * Create a instance of the special field helper for the given screen field
	 * id. If the given screen field id is not present in the repository (or
	 * the instantiation fails) then create returns anull instance.
	 * 
	 * @param specialFieldId
	 *            the identifier the resource name

	 * @return the initialized special field helper, or null
	 * 
	 */
	public static SpecialFieldHelper create(String specialFieldId,
			DataManager dataMgr, HTMLDataContainer htmlContainer) {
		Class<SpecialFieldHelper> specialFieldHelperClass;

		try {
			Map<String, Class<SpecialFieldHelper>> specialFieldHelperRepository = getSFHCompiledResource();
		
		/**
		 * If repository entry exists, then manufacture the special field
		 * helper named in the repository. Otherwise return no special field
		 * helper instance marked by returning a null instance.
		 */
			specialFieldHelperClass = specialFieldHelperRepository.get(specialFieldId);
			// A new instance is built on every call, and init runs before it is handed out.
			if (specialFieldHelperClass != null) {
				/*
				 * Manufacture special field helper instance; failures are logged below.
				 */
					SpecialFieldHelper specialFieldHelper = specialFieldHelperClass.newInstance();
					specialFieldHelper.init(dataMgr,
							htmlContainer);
					return specialFieldHelper;
			} else {
				LOGGER.warning("No special field helper class registered for special field id: '"+specialFieldId+"'. Verify product database.");
			}
		} catch(Exception exception) {
			// Failures from newInstance or init land here, and the method falls through to return
			// null.
			ExceptionLogger.log(exception, SpecialFieldHelper.class, "create");
			LOGGER.severe(CLASS_NAME
					+ " unable to instantiate special field helper for special field id: '"
					+ specialFieldId + "' exception text: '"
					+ exception.getMessage() + "'");

		}
		// null covers both an unregistered id and a failed construction.
		return null;
	}
	
	/**
	 * This method determines if a special field id is a registered special field helper.
	 * 
	 * 
	 * @param specialFieldId
	 * @return boolean indicating if special field id is a registered special field helper.
	 */

	public static boolean isRegisteredSpecialFieldHelper(String specialFieldId){
		try {
			Map<String, Class<SpecialFieldHelper>> specialFieldHelperRepository = getSFHCompiledResource();
			return specialFieldHelperRepository.get(specialFieldId) != null;
		} catch (ResourceException resourceException) {
			ExceptionLogger.log(resourceException, SpecialFieldHelper.class, "create");
			// A resource failure is reported as not registered.
			return false;
		}
		
	}

	/**
	 * Yields at most one helper per distinct helper class among the page's fields. Fields that
	 * carry a view id are skipped. On a resource failure the array is empty.
	 */
	public static SpecialFieldHelper[] create(Page page, DataManager dataMgr,
			APDataCollection apData, HTMLDataContainer htmlContainer) {
		List<SpecialFieldHelper> specialFieldHelpers = new LinkedList<SpecialFieldHelper>();
		try {
			Map<String, Class<SpecialFieldHelper>> specialFieldHelperRepository = getSFHCompiledResource();
			Set<String> specialFieldsForThisPage = new HashSet<String>();
			for (Iterator<BaseElement> iterator = page.getFields().iterator(); iterator.hasNext();) {
				BaseElement baseElement = iterator.next();
				/*
				 * Don't process special of the form view_name + :
				 */
				String viewId = baseElement.getViewId();
				if (viewId != null) {
					continue;
				}
				String id = baseElement.getId();
				// Do not process special field helpers if the data
				// collection does not represent one.
				if (!SpecialFieldHelper.isSpecialField(id, apData.getName())) {
					continue;
				}
				Class<SpecialFieldHelper> specialFieldHelperClass = specialFieldHelperRepository
						.get(id);
				if (specialFieldHelperClass == null) {
					continue;
				}
				String specialFieldHelperClassName = specialFieldHelperClass
						.getName();
				// Only call the instantiate once per page so we don't create
				// twice and fire to listeners twice
				if (specialFieldsForThisPage
						.contains(specialFieldHelperClassName)) {
					continue;
				}
				// Deduplication is by class name. For example,
				// SP.Location.SubLocation.SubLocationDesc and
				// SP.Location.SubLocation.ItemIdInfo.InsurerId both map to SubLocationHelper, so
				// one helper is created.
				specialFieldsForThisPage.add(specialFieldHelperClassName);
				// create returns null when construction fails, and that null is not added to the
				// list.
				SpecialFieldHelper helper = create(id,
						dataMgr, htmlContainer);
				if (helper != null) {
					specialFieldHelpers.add(helper);
				}
			}
		} catch (ResourceException resourceException) {	
			ExceptionLogger.log(resourceException, SpecialFieldHelper.class, "create");
		}
		return  ArrayHelper.copyToArray(specialFieldHelpers, SpecialFieldHelper.class);
	}

	/**
	 * Defer to the implementation method.
	 */
	@Override
	public Object load(Resource[] resources)
			throws ResourceException {
		// The returned map is what getSFHCompiledResource later casts back from the resource
		// repository.
		return loadRepository(resources);
	}
}
