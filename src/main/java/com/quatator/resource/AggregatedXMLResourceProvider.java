package com.quatator.resource;

import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A provider of XML resources whose documents are used together, as one document: the children of
 * the root elements of all resources under one root.
 */
public class AggregatedXMLResourceProvider extends SimpleXMLResourceProvider {

	private Map<ResourceEntityKey, XMLCompiledResourceEntity> aggregatedEntities;
	private Document aggregatedDocument;

	/**
	 * @param resourceType the type of the resources this provider loads
	 */
	public AggregatedXMLResourceProvider(ResourceType resourceType) {
		super(resourceType);
	}

	/**
	 * @return a new document whose root (named as the root of the first resource) holds copies of
	 *         the children of the roots of all resources, in resource order
	 * @throws ResourceException when the resources cannot be loaded
	 */
	public synchronized Document getAggregatedXMLResource() throws ResourceException {
		Map<ResourceEntityKey, XMLCompiledResourceEntity> entities = getCompiledResourceEntities();
		if (entities != this.aggregatedEntities) {
			Element root = null;
			for (XMLCompiledResourceEntity entity : entities.values()) {
				Element resourceRoot = entity.getDocument().getRootElement();
				if (root == null) {
					root = new Element(resourceRoot.getName(), resourceRoot.getNamespace());
				}
				for (Element child : resourceRoot.getChildren()) {
					root.addContent(child.clone());
				}
			}
			this.aggregatedDocument = new Document(root != null ? root : new Element(getResourceType().getType()));
			this.aggregatedEntities = entities;
		}
		return this.aggregatedDocument.clone();
	}
}
