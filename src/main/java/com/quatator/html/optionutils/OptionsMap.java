package com.quatator.html.optionutils;

import com.quatator.cache.CacheManager;
import com.quatator.cache.ICacheableItem;
import com.quatator.cache.serialization.ISerializer;
import com.quatator.cache.serialization.Serializer;
import com.quatator.customlists.CustomListProvider;
import com.quatator.data.DataManager;
import com.quatator.dynamiclists.DynamicListProvider;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.SelectListElement;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.LoggingManager;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceRepository;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An Options List Container. This is the class that manages all the registered option lists.
 */
public class OptionsMap implements IResourceDestroyer {

	/**
	 * Class representing a localizable option list.
	 */
	public static class CompiledOptionList extends CompiledResourceEntity implements ICacheableItem {

		/**
		 * Only the wrapped option list is held here; the resource details are kept by the
		 * CompiledResourceEntity superclass.
		 */
		private static final long serialVersionUID = -1917626248982040043L;

		private OptionList optionList;

		/**
		 * Created the serializable default CompiledOptionList 
		 */
		public CompiledOptionList() {

		}

		/**
		 * Created the CompiledOptionList from a resource and an option list
		 * @param resource
		 * @param optionList
		 */
		public CompiledOptionList(Resource resource, OptionList optionList) {
			super(resource);
			this.optionList = optionList;
		}

		/**
		 * @return the wrapped option list
		 */
		public OptionList getList() {
			return optionList;
		}

		@Override
		public Object getCompiledObject() {
			return getList();
		}

		@Override
		public void setCompiledObject(Object compiledObject){
			optionList = (OptionList)compiledObject;
		}

		/**
		 * The cache id comes from the wrapped list's own key, so that key has to be set before the
		 * item is cached.
		 */
		public String getId() {
			return Serializer.getNormalizedId(optionList.getKey());
		}

		/**
		 * This always reports true, and the setter below ignores its argument, so the value never
		 * changes.
		 */
		public boolean isPersisted() {
			return true;
		}
		public void setIsPersisted(boolean isPersisted) {
		}

	}

	/**
	 * Logging support.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(OptionsMap.class.getPackage().getName());


	/**
	 * A shared MRU memory cache which stores the compiled option lists.
	 */
	private static final ObjectCache<MultiPartKey, CompiledOptionList> MRU_CACHE =
		CacheManager.createMRUCache("optionList", 500, 30);

	/**
	 * The following options map instance never performs a resource based search.  It's used for those instances
	 * where we place a key -> option list in the map via code.
	 */
	private static final OptionsMap NON_RESOURCE_PROVIDER_BASED_OPTION_LIST_REPOSITORY = new OptionsMap("non-resource-based");

	/**
	 * A map of reader to resource provider.
	 */
	private static final Map<String, IResourceProvider> PROVIDERS = new HashMap<String, IResourceProvider>();

	/** Our monitoring filter constant. */
	private static final String OPTIONS_LIST_UNIT_OF_WORK_FILTER_NAME = OptionsMap.class.getName() + ".getOptionsList";

	/*
	 * The cache manager which stores our compiled objects.
	 */
	private final CacheManager<CompiledOptionList> cacheManager;

	/**
	 * Creates a cached option list group with the specified family
	 * @param family - name to identify a group of cached option lists to be managed together
	 * 
	 */
	public OptionsMap(String family) {
		// Every instance shares the one MRU_CACHE; the family name is what keeps one instance's
		// entries apart from another's.
		this.cacheManager = new CacheManager<CompiledOptionList>(family, MRU_CACHE);
	}

	/**
	 * Returns a map of cached option lists where they keys are option list keys.
	 * The map can be used during initialization of option lists to avoid unnecessary
	 * loading from persistence.
	 * <p/>
	 * <b>WARNING:</b>The returned map should only be used for the purpose of lookups 
	 * during initialization of an option list.
	 * 
	 * @return A map of cached option list keys to compiled option lists.
	 */
	public Map<OptionList.Key, CompiledOptionList> internalGetOptionListsMap(){
		// A new map is built on each call, so changes made to it never reach the cache. If two
		// cached lists carry equal keys, the one visited last wins.
		Map<OptionList.Key, CompiledOptionList> map = new HashMap<OptionList.Key, CompiledOptionList>();

		Collection<ISerializer<CompiledOptionList>> serializers = this.cacheManager.getSerializers();

		for (ISerializer<CompiledOptionList> serializer : serializers) {
			CompiledOptionList list = this.cacheManager.getItem(serializer);
			map.put(list.getList().getKey(), list);
		}

		return map;
	}

	/**
	 * Adds an option list and its associated resource to the option list table (which is shared by the entire 
	 * application).
	 * @param optionListKey Key for the option list to add
	 * @param optionList Option list
	 * @param resource Resource the option list was loaded from, can be null
	 * @return true if the option list was added, false if the key was already registered
	 */
	public boolean add(OptionList.Key optionListKey, OptionList optionList, Resource resource) {
		// The first registration of a key wins; a later add with the same key is logged and
		// dropped.
		if (this.contains(optionListKey)) {
			LOGGER.warning("Ignoring key: " + optionListKey + ". Option list already registered.");
			return false;
		}

		CompiledOptionList compiledOptionList = new CompiledOptionList(resource, optionList);
		MultiPartKey serializerKey = this.cacheManager.createKey(compiledOptionList);
		ISerializer<CompiledOptionList> serializer = this.cacheManager.createSerializer(serializerKey);
		this.cacheManager.queueItem(compiledOptionList, serializer);

		return true;
	}

	/**
	 * Retrieves an option list from the cache.
	 * @param optionListKey Key of the option list to retrieve.
	 * @return The option list, or null if it is not cached.
	 */
	public OptionList get(OptionList.Key optionListKey) {
		// The key is normalized here the same way as in contains(), so both look up the same cache
		// entry.
		MultiPartKey serializerKey = this.cacheManager.normalizeKey(optionListKey);
		CompiledOptionList compiledOptionList = this.cacheManager.getItem(serializerKey);
		if (compiledOptionList != null) {
			return compiledOptionList.getList();
		}
		return null;
	}

	/**
	 * Verifies if a specified option list is already defined
	 * @param optionListKey Key of the option list to retrieve
	 * @return true if the option list is found, false otherwise
	 */
	public boolean contains(OptionList.Key optionListKey) {
		MultiPartKey serializerKey = this.cacheManager.normalizeKey(optionListKey);
		// The result depends on whether a serializer exists for the key, not on whether an item
		// can be loaded for it.
		return (this.cacheManager.getSerializer(serializerKey) != null);
	}

	/**
	 * Registers a reader name with it's provider.
	 * @param aliasName String representation of the logical or physical name for the resource reader.
	 * @param resourceProvider Type responsible for providing the resource as a repository instance.
	 */
	public static void registerProvider(String aliasName, IResourceProvider resourceProvider) {
		// This is a plain map put, so registering an alias a second time replaces its earlier
		// provider.
		PROVIDERS.put(aliasName, resourceProvider);
	}

	/**
	 * Returns an OptionsMap instance for the reader defined by an OptionList.Key instance.
	 * 
	 * @param key Key to an option list (and reader of that Key)
	 * @return An instance of OptionsMap.
	 */
	public static OptionsMap getOptionsMap(OptionList.Key key) {
		// Only the reader part of the key chooses the instance. Any reader with no registered
		// provider falls through to the shared non-resource instance.
		String aliasName = key.getReader();
		IResourceProvider resourceProvider = PROVIDERS.get(aliasName);
		if (resourceProvider != null) {
			try {
				ResourceRepository resourceRepository = ResourceRepository.getRepository();

				// The registered provider has to produce an OptionsMap, or this cast fails.
				return (OptionsMap) resourceRepository.get(resourceProvider);
			} catch (ResourceException resourceException) {
				// Raise an unchecked exception so callers need not handle a checked one.
				throw new IllegalStateException(resourceException);
			}
		}

		// No provider registered for this reader, so use the non resource provider based instance.
		return NON_RESOURCE_PROVIDER_BASED_OPTION_LIST_REPOSITORY;
	}

	/**
	 * Adds an option list to the non resource provider based repository, without any resource lookup.
	 * @param key
	 * @param optionList
	 */
	public static void addOptionsList(OptionList.Key key, OptionList optionList) {
		LOGGER.finest(" ADDED ==> " + key +" <== "+" to OptionsMap!");
		// The key is stored on the list before adding because getId() and
		// internalGetOptionListsMap() read it from the list. The boolean returned by add() is
		// discarded, so a duplicate key only leaves a warning in the log.
		optionList.setKey(key);
		NON_RESOURCE_PROVIDER_BASED_OPTION_LIST_REPOSITORY.add(key, optionList, null);
	}

	public static OptionList getOptionsList(OptionList.Key key, BaseElement element) {
		// This is the plain form: no list to append to, and no direct return of the cached list.
		return getOptionsList(key, element, null, false);

	}

	/**
	 * Create and initialize a filtered performance object.
	 * @param key Never null.
	 * @param baseElement Can be null;
	 */
	private static PerfObject startPerfObject(OptionList.Key key, BaseElement baseElement) {
		// A real perf object is started only when collection is enabled and this unit of work is
		// active. Every other path returns the shared inactive object, so callers can always call
		// stop().
		PerfObject perfObject = null;

		if (PerfObjectCollector.getIsEnabled()) {
			// other wise produce and activate a performance object.
			if (PerfObjectCollector.isActiveUnitOfWork(OPTIONS_LIST_UNIT_OF_WORK_FILTER_NAME)) {

				// now process the filter logic.
				StringBuilder unitOfWork = new StringBuilder(OPTIONS_LIST_UNIT_OF_WORK_FILTER_NAME);
				unitOfWork.append("(");
				unitOfWork.append(key.asString());

				if (baseElement != null) {
					unitOfWork.append(", uniqueId=");
					unitOfWork.append(baseElement.getUniqueId());
				}

				unitOfWork.append(")");

				perfObject = PerfObjectCollector.startNew(unitOfWork.toString());

			} else {
				// use the shared inactive perf object.
				perfObject = PerfObjectCollector.getInactivePerfObject();
			}

		} else {
			perfObject = PerfObjectCollector.getInactivePerfObject();
		}

		return perfObject;
	}

	 /**
     * @param key contains the OptionList.Key to get or produce
     * @param element provides the context for the options lists to be loaded.
     * @param existingList Can be null
     * @param getListsDirect Use internal method to retrieve option lists directly to prevent versioning of dynamic / option list name.
     * 
     * @return The existing list with the entries of the requested list added, or the cached list itself when getListsDirect is set.
     */
	private static OptionList getOptionsList(OptionList.Key key, BaseElement element, OptionList existingList, boolean getListsDirect) {
		// This is started before the try so the finally block always has an object to stop.
		PerfObject perfObject = startPerfObject(key, element);

		OptionList theList = existingList;

		try {
			OptionList.Key theKey = key;

			// if no version exist then set up the most recent version
			if (!theKey.containsVersion()) {
				try {
					// The version is set on a clone so the caller's key keeps no version. It is
					// taken from the element, so the element matters even for static lists.
					theKey = (OptionList.Key) key.clone();  // clone, we don't want to alter the original key
					theKey.setVersion(element);
				} catch (CloneNotSupportedException cnse) {
					throw new IllegalStateException(cnse);
				}
			}

			// In direct mode no new list is created here, so the dynamic and custom providers get
			// existingList, which may be null.
			if (theList == null && !getListsDirect) {
				// starting a new option list for this type.
				theList = new OptionList(theKey, null, null);
			}

			if (theKey.isDynamicReader()) {
				// Dynamic and custom readers need a non-null element whose control data holds the
				// "DATAMANAGER" entry.
				DataManager dataMgr = (DataManager) element.getControlData().get("DATAMANAGER");
				theList = DynamicListProvider.generate(dataMgr, theKey, element, theList);
			} else if (theKey.isCustomReader()) {
				DataManager dataMgr = (DataManager) element.getControlData().get("DATAMANAGER");
				theList = CustomListProvider.generate(dataMgr, theKey, element, theList);
			} else {


				// Static lists must already be registered under the versioned key, otherwise an
				// IllegalArgumentException is raised.
				if (!OptionsMap.containsKey(theKey)) {
					throw new IllegalArgumentException("Options List lookup failed!"
							+ " + Options List named ==> " + theKey + " was not loaded "
							+ " by the system!");
				}

				OptionList xmlOptionList = OptionsMap.getOptionsMap(theKey).get(theKey);

				// Using the getListsDirect version, just return the final list....
				if (getListsDirect) {
					// The list returned by get() is handed back as is, without copying here.
					theList = xmlOptionList;
				} else {
					 // process each individual option list item
					if (ResourceBundleAssistant.isLocaleAware()) {					 

						// When locale aware, each entry is rebuilt from its value and display text
						// with the source list passed in. Otherwise the entries themselves are
						// appended.
						for (OptionEntry entry : xmlOptionList) {

							theList.add(new OptionEntry(entry.getValue(), entry.getDisplayText(), xmlOptionList));
						}
					 } else {

						theList.addAll(xmlOptionList);

					}
				}
			}
			return theList;
		} finally {
			perfObject.stop();
		}
	}

	/**
	 * Returns the combined option list for the specified keys.
	 * @param keys Keys of the option lists to retrieve
	 * @param element should be null when retrieving internal OptionsLists
	 * 
	 * @return The combined option list.
	 * @throws IllegalArgumentException if a static option list key was not loaded by the system.
	 */
	public static OptionList getOptionsList(List<OptionList.Key> keys, BaseElement element) {

		// Each key appends into the same accumulating list, in the order the keys are given. An
		// empty key list returns an empty list.
		OptionList optionList = new OptionList();
		Iterator<OptionList.Key> keyListIterator = keys.iterator();
		while (keyListIterator.hasNext()) {
			OptionList.Key key = keyListIterator.next();
			optionList = getOptionsList(key, element, optionList, false);
		}

		// null out the key, so we don't confuse future usages...
		if(keys.size() > 0){
			// A list combined from several keys has no single key, so the key is cleared. With no
			// keys the list is left as constructed.
			optionList.setKey(null);
		}

		return optionList;
	}

	 /**
	  * Lists are fetched directly, so a single accepted list is returned as the cached instance
	  * itself. With no accepted lists an empty new list is returned; with several, a flattened new
	  * list.
	  */
	 public static OptionList getOptionsList(List<OptionList.Key> keys, BaseElement element, IOptionListFilter optionListFilter) {
		 // avoid the optimization if this exception is thrown
		 try { 
			 Iterator<OptionList.Key> keyListIterator = keys.iterator();
			 List<OptionList> listOfLists = new ArrayList<OptionList>();

			 // get all the filtered option lists
			 while (keyListIterator.hasNext()) {         
				 OptionList.Key key = keyListIterator.next();
				 OptionList optionList =  getOptionsList(key, element, null, true);
				 if (optionListFilter.accept(optionList)) {
					 listOfLists.add(optionList);
				 }
			 }	

			 // optimization! if only one list then return that list!!!!!
			 if (listOfLists.size() == 1) {
				 return listOfLists.get(0);
			 }
			 // now flatten the option list first...
			 OptionList returnOptionList = new OptionList();
			 Iterator<OptionList> listOfListIterator = listOfLists.iterator();
			 while (listOfListIterator.hasNext()) {
				 OptionList optionList = listOfListIterator.next();
				 returnOptionList.addAll(optionList);		
			 }			
			 return returnOptionList;
		 } catch (NullPointerException npe) {
			 LOGGER.warning("Validation selection list creation optimization compromised by list builder: "+keys.toString() + ", consider refactoring to support a null existing list input parameter.");
			 OptionList filteredOptionList = new OptionList();
			 for (OptionList.Key key : keys) {
				 OptionList optionList = getOptionsList(key, element, null, false);
				 if (optionListFilter.accept(optionList)) {
					 filteredOptionList.addAll(optionList);
				 }
			 }
			 return filteredOptionList;
		 }  
	 }

	/**
	 * Returns an option list as a string list
	 * @param optionListRef the option list reference
	 * @param element the element for which the list is to be created
	 *
	 * @return List of strings of all possible values.
	 */
	public static List<String> getOptionsList(String optionListRef, BaseElement element) {
		// The reference is read with Key.parse here, while the single-name methods build the key
		// with the Key constructor.
		return OptionsMap.getOptionsList(OptionList.Key.parse(optionListRef), element).asOldStyleList();
	}

	/**
	 * Returns an option list as an OptionEntry array
	 * @param optionListRef the option list reference
	 * @param element the element for which the list is to be created
	 * @return OptionEntry[] representation of the list
	 */
	public static OptionEntry[] getOptionsListAsArray(String optionListRef, BaseElement element) {

		OptionList optionList = OptionsMap.getOptionsList(OptionList.Key.parse(optionListRef), element);

		return optionList.toArray(new OptionEntry[optionList.size()]);
	}

	/**
	 * Returns a copy of the option list with the specified key.
	 * @param optionListKey Key of the option list to retrieve
	 * @return A copy of the option list
	 * @throws IllegalArgumentException if the option list was not loaded by the system.
	 */
	public static OptionList getSingleList(OptionList.Key optionListKey) {
		if (!OptionsMap.containsKey(optionListKey)) {
			throw new IllegalArgumentException("Options List lookup failed! " + "Options List named ==> "
					+ optionListKey + " was not loaded " + "by the system!");
		}

		// No version is applied here, unlike getOptionsList; the key is looked up as given. The
		// caller gets a new OptionList built from the cached one.
		return new OptionList(OptionsMap.getOptionsMap(optionListKey).get(optionListKey));

	}

	/**
	 * Returns, as a string list, an option list with the specified listName.
	 * @param listName Name of the option list to retrieve
	 * @return List of strings representing an option list
	 * 
	 */
	public static List<String> getSingleList(String listName) {

		return getSingleList(new OptionList.Key(listName)).asOldStyleList();

	}

	 private static Map<String, String> buildLookupMapFromOptionList(OptionList optionList) {
		 Map<String, String> map = new HashMap<String, String>();

		for (OptionEntry entry : optionList) {
			String value = entry.getValue();
			String displayString = entry.getDisplayText();
			// Only the "&amp;" entity is turned back into "&"; the pattern holds no regex
			// metacharacters. When several entries share a value, the last one replaces the
			// earlier ones.
			displayString = displayString.replaceAll("&amp;", "&");

				map.put(value, displayString);
			}

		return map;
	}

	/**
	 * Returns the option list with the specified key as a map where the key in
	 * the map is the OptionEntry's value, and the value in the map is the OptionEntry's
	 * displayString.
	 * @param optionListKey Key of the option list to retrieve
	 * @return Map representing an option list
	 */
	public static Map<String, String> getSingleMap(String optionListKey) {

		OptionList list = getSingleList(new OptionList.Key(optionListKey));

		return OptionsMap.buildLookupMapFromOptionList(list);
	}

	/**
	 * Obtains an option list and returns it is a map where the key in
	 * the map is the OptionEntry's value, and the value in the map is the OptionEntry's
	 * displayString.
	 * @param optionListKey String form of the key of the option list.
	 * @param controlElement The element for which the list will be retrieved.
	 * @return Map of option list values
	 */
	public static Map<String, String> getLookupMap(String optionListKey, BaseElement controlElement) {

		OptionList list = getOptionsList(new OptionList.Key(optionListKey), controlElement);

		return OptionsMap.buildLookupMapFromOptionList(list);

	}

	/**
	 * Returns true if this option list has already been registered
	 * @param key - The key of the option list
	 * @return boolean, true if option list has already been registered, false otherwise.
	 */
	public static boolean containsKey(String key) {

		// A plain string is turned into a key with the Key constructor, not with Key.parse.
		return OptionsMap.containsKey(new OptionList.Key(key));

	}

	/**
	 * Returns true if this option list has already been registered
	 * @param key - The key of the option list
	 * @return boolean, true if option list has already been registered, false otherwise.
	 */
	public static boolean containsKey(OptionList.Key key) {

		return OptionsMap.getOptionsMap(key).contains(key);

	}



	/**
	 *  Looks up option list key display value based on the passed code value
	 * @param codeValue
	 * @param optionListKey
	 * @param defaultValueToReturnIfNoMatch - the string that shall be returned if no lookup value match is found
	 * @param dataManager
	 * @return the display text, or defaultValueToReturnIfNoMatch if no entry matches
	 */
	public static String lookupDisplayValue(String codeValue, OptionList.Key optionListKey, String defaultValueToReturnIfNoMatch, DataManager dataManager) {

		Map<String, OptionEntry> lookupMap = null;

		if (dataManager != null) {
			// A throwaway element carries the data manager's control data, which versioning and
			// the dynamic or custom providers read.
			SelectListElement sle = new SelectListElement();
			sle.setDefaultValue("n/a");
			ControlData controlData = dataManager.getControlData();
			sle.setControlData(controlData);

			lookupMap = OptionsMap.getOptionsList(optionListKey, sle).getLookupMap();
		} else {
			// Without a data manager only registered lists can be looked up, and the key is used
			// without a version.
			lookupMap = OptionsMap.getSingleList(optionListKey).getLookupMap();
		}

		OptionEntry optionEntry = lookupMap.get(codeValue);

		// A code with no entry, including a null code, gets the caller's default.
		return (optionEntry != null) ? optionEntry.getDisplayText() : defaultValueToReturnIfNoMatch;
	}



	/**
	 *  Looks up option list key display value based on the passed code value
	 * @param codeValue
	 * @param optionListKey
	 * @param defaultValueToReturnIfNoMatch
	 * @param dataManager
	 * @return the display text, or defaultValueToReturnIfNoMatch if no entry matches
	 */
	public static String lookupDisplayValue(String codeValue, String optionListKey, String defaultValueToReturnIfNoMatch, DataManager dataManager) {
		//handle empty option list
		if (StringUtilities.isEmpty(optionListKey)) {
			return defaultValueToReturnIfNoMatch;
		}

		//the key may hold several '|' separated keys; each is looked up in turn
		String[] separateKeys = optionListKey.split("\\|");

		for (String key : separateKeys) {
			if (!StringUtilities.isEmpty(key)) {

				String optionValue = lookupDisplayValue(codeValue, new OptionList.Key(key), defaultValueToReturnIfNoMatch, dataManager);
				// A result equal to the default counts as no match, so the next key is tried even
				// when a list maps the code to that same text.
				if ((optionValue != null) && (!StringUtilities.areEqual(defaultValueToReturnIfNoMatch, optionValue))) {
					return optionValue;
				}
			}
		}

		return defaultValueToReturnIfNoMatch;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder();

		// The map is rebuilt on every call, so this reads each cached item.
		for (Map.Entry<OptionList.Key, CompiledOptionList> entry : internalGetOptionListsMap().entrySet()) {
			stateAsString.append("key = ");
			stateAsString.append(entry.getKey());
			stateAsString.append(", value = ");
			stateAsString.append(entry.getValue());
			stateAsString.append(AppProperties.LINE_BREAK);
		}

		return stateAsString.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public void release() throws APException {
		this.cacheManager.release();
	}

	/**
	 * {@inheritDoc}
	 */
	public void commit() throws APException {
		this.cacheManager.commit();
	}

	public static OptionsMap getNonResourceProviderBasedOptionListRepository() {
		return NON_RESOURCE_PROVIDER_BASED_OPTION_LIST_REPOSITORY;
	}



}
