package com.quatator.trandef;

import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.trandef.searching.TDFSearchProvider;
import com.quatator.version.VersionNumber;

import java.util.Map;

import org.jdom2.Document;

/**
 * The provider of the transaction definition files (TDFs). Each TDF is keyed by [transaction id,
 * version], the id being the "id" attribute of its root element.
 */
public class TDFResourceProvider extends SimpleXMLResourceProvider {

	/**
	 * Creates the provider of the TDF resource type.
	 */
	public TDFResourceProvider() {
		super(ResourceType.TDF);
	}

	@Override
	protected ResourceEntityKey getKey(Resource resource, Document document) throws ResourceException {
		String id = document.getRootElement().getAttributeValue("id");
		if (id == null || id.trim().isEmpty()) {
			throw new ResourceException("The transaction definition " + resource + " has no id attribute.");
		}
		return ResourceEntityKey.create(id.trim(), resource.getVersionNumber());
	}

	/**
	 * @param transactionId a transaction id
	 * @param version a version; null or {@link VersionNumber#UNKNOWN} for the latest
	 * @return the definition of that transaction, or null
	 */
	private XMLCompiledResourceEntity find(String transactionId, VersionNumber version) throws ResourceException {
		Map<ResourceEntityKey, XMLCompiledResourceEntity> entities = getCompiledResourceEntities();
		if (version != null && !VersionNumber.UNKNOWN.equals(version)) {
			return entities.get(ResourceEntityKey.create(transactionId, version));
		}
		XMLCompiledResourceEntity latest = null;
		for (Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity> entry : entities.entrySet()) {
			if (entry.getKey().getPart(0).equals(transactionId) && (latest == null
					|| entry.getKey().getVersion().compareTo(latest.getResource().getVersionNumber()) > 0)) {
				latest = entry.getValue();
			}
		}
		return latest;
	}

	/**
	 * @param transactionId a transaction id
	 * @param version a version; null or {@link VersionNumber#UNKNOWN} for the latest
	 * @return the TDF resource of that transaction
	 * @throws ResourceException when there is no such transaction
	 */
	public Resource getResourceForTransaction(String transactionId, VersionNumber version) throws ResourceException {
		XMLCompiledResourceEntity entity = find(transactionId, version);
		if (entity == null) {
			throw new ResourceException("No transaction definition " + transactionId + " in version " + version + " is loaded.");
		}
		return entity.getResource();
	}

	/**
	 * @param transactionId a transaction id
	 * @param version a version; null or {@link VersionNumber#UNKNOWN} for the latest
	 * @return the definition document of that transaction, or null when there is none
	 * @throws ResourceException when the definitions cannot be loaded
	 */
	public Document getXMLResource(String transactionId, VersionNumber version) throws ResourceException {
		XMLCompiledResourceEntity entity = find(transactionId, version);
		return entity == null ? null : entity.getDocument();
	}

	@Override
	public ResourceSearchEntry[] getResourceSearchProviderEntries() {
		return TDFSearchProvider.getResourceSearchProviderEntries();
	}
}
