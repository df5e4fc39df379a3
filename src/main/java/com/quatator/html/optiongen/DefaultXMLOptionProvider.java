/*
 * Loads option lists from XML resources into an OptionsMap and exposes them as compiled resource
 * entities. The initialize method registers this provider with OptionsMap under its reader alias
 * and then runs the superclass initialization. The load method reads the document of each resource
 * and turns every optionList child of the root into an OptionList. Each list is keyed by reader
 * alias, resource key, list id and resource version, and the map is committed once at the end. The
 * getCompiledResourceEntities method reads that committed map back from the shared
 * ResourceRepository.
 */
package com.quatator.html.optiongen;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.logging.LoggingManager;
import com.quatator.product.Artifact;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.trandef.searching.OptionListSearchProvider;
import com.quatator.utils.AppProperties;
import com.quatator.version.VersionNumber;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This bootstrap service initializes the OptionListMap with option lists
 * obtained from Xml documents.
 */
public class DefaultXMLOptionProvider extends ResourceProvider {

	private static final Logger LOGGER = LoggingManager.getLogger(DefaultXMLOptionProvider.class.getPackage().getName());

	/**
	 * Read once when the class loads, defaulting to "xmlreader", so a later change to the property
	 * does not affect existing keys or registration.
	 */
	private static final String DEFAULT_XML_OPTION_LIST_PROVIDER_ALIAS = AppProperties.getAppProperties()
			.getStringProperty(IOptionConstants.DEFAULT_XML_OPTION_LIST_PROVIDER_ALIAS, "xmlreader");


	public DefaultXMLOptionProvider() {
		this(ResourceType.OPTION_LIST);
	}
	
	public DefaultXMLOptionProvider(ResourceType resourceType) {
		super(resourceType);
	}

	/**
	 * Supplies both the registration name used in initialize and the first component of every key,
	 * so overriding it moves a subclass's lists under another alias.
	 */
	protected String getReader() {
		return DEFAULT_XML_OPTION_LIST_PROVIDER_ALIAS;
	}
	
	/**
	 * Process the Xml document and add any option lists to the options map.
	 * This method assumes all the option-list elements located below the root
	 * element.
	 * 
	 * @param optionsMap
	 * @param resource
	 * @throws ResourceException
	 */
	private void loadListsFromDocument(OptionsMap optionsMap, Resource resource) throws ResourceException {
		Document optionListXMLdoc = (Document) getMetaData(resource);
		applyIdAttributes(optionListXMLdoc, resource);
		// May be null; when present it records the key of every list loaded from this resource.
		Artifact relatedArtifact = getRelatedArtifact(resource);
		Element rootElement = optionListXMLdoc.getRootElement();
		List<Element> optionLists = rootElement.getChildren("optionList");
		Iterator<Element> iterator = optionLists.iterator();
		while (iterator.hasNext()) {
			Element optionList = iterator.next();
			// JDOM returns null when the id attribute is missing, which leaves the key with a null
			// target.
			String listId = optionList.getAttributeValue("id");
			OptionList.Key optionsMapKey = generateOptionsMapKey(resource, listId);
			if (relatedArtifact != null) {
				relatedArtifact.addKey(optionsMapKey);
			}
			optionsMap.add(optionsMapKey, generateList(optionsMapKey, optionList), resource);
		}
	}

	/**
	 * Generate the <code>OptionList.Key</code>.
	 * 
	 * @param resource
	 * @param target
	 * @return the options map key
	 */
	protected OptionList.Key generateOptionsMapKey(Resource resource, String target) {
		return new OptionList.Key(getReader(), resource.getKey(), target, resource.getVersionNumber());
	}

	/**
	 * @see com.quatator.resource.ResourceProvider#generateCompiledResourceEntityKey(com.quatator.resource.Resource,
	 *      java.lang.String, com.quatator.version.VersionNumber)
	 */
	@Override
	public ResourceEntityKey generateCompiledResourceEntityKey(Resource resource, String tag, VersionNumber version) {
		// The tag becomes the key target; the version argument is not used, and the resource's own
		// version goes into the key instead.
		return generateOptionsMapKey(resource, tag);
	}

	/**
	 * Generate an option list from the Xml element data.
	 * 
	 * @param key
	 * @param optionElementList
	 * @return the option list
	 */
	private OptionList generateList(OptionList.Key key, Element optionElementList) {
		// Null when the attribute is absent; the description likewise stays null when there is no
		// description child.
		String title = optionElementList.getAttributeValue("title");
		Element descriptionElement = optionElementList.getChild("description");
		String description = null;

		if (descriptionElement != null) {
			description = descriptionElement.getTextTrim();
		}
		OptionList optionList = new OptionList(key, title, description);
		List<Element> options = optionElementList.getChildren("option");
		Iterator<Element> iterator = options.iterator();
		while (iterator.hasNext()) {
			Element option = iterator.next();
			String value = option.getAttributeValue("value");
			// Unlike the description, option text is not trimmed, so surrounding whitespace in the
			// XML is kept.
			String text = option.getText();
			// Linking the entry to its list lets getDisplayText localize using this list's key
			// target and resource bundle.
			optionList.add(new OptionEntry(value, text, optionList));
		}
		return optionList;
	}

	/**
	 * Loads the option lists of the given resources into a new options map.
	 */
	public Object load(Resource[] resources) throws ResourceException {
		LOGGER.info("Loading option list repository for reader type of: " + getReader());
		OptionsMap optionListMap = new OptionsMap(getResourceType().getType());
		for (Resource resource : resources) {
			LOGGER.info("Loading option list content: '" + resource.getResourceId() + "'");
			loadListsFromDocument(optionListMap, (FileResource) resource);
		}
		try {
			// Runs after every resource has been added, so all lists share one map; a commit
			// failure is rethrown as ResourceException.
			optionListMap.commit();
		} catch (APException e) {
			throw new ResourceException(e);
		}
		return optionListMap;
	}	

	/**
	 * @see com.quatator.resource.ResourceProvider#initialize()
	 */
	@Override
	public void initialize() throws ResourceException {
		// Registration happens before the superclass initialization runs.
		OptionsMap.registerProvider(getReader(), this);
		super.initialize();
	}
	
	@Override
	public Map<OptionList.Key, OptionsMap.CompiledOptionList> getCompiledResourceEntities() throws ResourceException {		
		ResourceRepository commonRepository = ResourceRepository.getRepository();
		// Cast to OptionsMap, the type that load returns.
		OptionsMap optionsMap = (OptionsMap) commonRepository.get(this);
		return optionsMap.internalGetOptionListsMap();
	}
	
	@Override
	public ResourceSearchEntry[] getResourceSearchProviderEntries() {
		return OptionListSearchProvider.getResourceSearchProviderEntries();
	}
	
}
