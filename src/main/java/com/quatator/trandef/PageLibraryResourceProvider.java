package com.quatator.trandef;

import com.quatator.product.Artifact;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.trandef.searching.PageLibrarySearchProvider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The provider of the page libraries: files of pages that transactions import. A library is keyed
 * by [library id, version] (the id is the "id" attribute of its root element, else its file name
 * without extension); each of its pages by [library id, version, page id], its document having the
 * page element as root.
 */
public class PageLibraryResourceProvider extends SimpleXMLResourceProvider {

	/**
	 * Creates the provider of the page library resource type.
	 */
	public PageLibraryResourceProvider() {
		super(ResourceType.PAGE_LIBRARY);
	}

	@Override
	protected ResourceEntityKey getKey(Resource resource, Document document) throws ResourceException {
		String id = document.getRootElement().getAttributeValue("id");
		if (id == null || id.trim().isEmpty()) {
			id = resource.getKey().indexOf('.') > 0 ? resource.getKey().substring(0, resource.getKey().indexOf('.')) : resource.getKey();
		}
		return ResourceEntityKey.create(id.trim(), resource.getVersionNumber());
	}

	/**
	 * Compiles the libraries and, below each, its pages.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object load(Resource[] resources) throws ResourceException {
		Map<ResourceEntityKey, XMLCompiledResourceEntity> libraries = (Map<ResourceEntityKey, XMLCompiledResourceEntity>) super.load(resources);
		Map<ResourceEntityKey, XMLCompiledResourceEntity> entities = new LinkedHashMap<ResourceEntityKey, XMLCompiledResourceEntity>(libraries);
		for (Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity> library : libraries.entrySet()) {
			Resource resource = library.getValue().getResource();
			Artifact artifact = getRelatedArtifact(resource);
			for (Element page : library.getValue().getDocument().getRootElement().getChildren("page")) {
				ResourceEntityKey pageKey = ResourceEntityKey.create(library.getKey().getPart(0), resource.getVersionNumber(),
						page.getAttributeValue("id"));
				entities.put(pageKey, new XMLCompiledResourceEntity(resource, new Document(page.clone())));
				if (artifact != null) {
					artifact.addKey(pageKey);
				}
			}
		}
		return Collections.unmodifiableMap(entities);
	}

	/**
	 * @return the libraries (without their pages) by their keys
	 * @throws ResourceException when the libraries cannot be loaded
	 */
	public Map<ResourceEntityKey, XMLCompiledResourceEntity> getPageLibraryResources() throws ResourceException {
		Map<ResourceEntityKey, XMLCompiledResourceEntity> libraries = new LinkedHashMap<ResourceEntityKey, XMLCompiledResourceEntity>();
		for (Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity> entry : getCompiledResourceEntities().entrySet()) {
			if (entry.getKey().getPartCount() == 2) {
				libraries.put(entry.getKey(), entry.getValue());
			}
		}
		return libraries;
	}

	@Override
	public ResourceSearchEntry[] getResourceSearchProviderEntries() {
		return PageLibrarySearchProvider.getResourceSearchProviderEntries();
	}
}
