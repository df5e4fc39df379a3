package com.quatator.domXML.transform;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.resource.XMLCompiledResourceEntity;

import java.util.EnumMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Provides the transformers of the lines of business. A transformer resource looks like:
 * <pre>
 * &lt;transformers lob="AUTOP"&gt;   (the code of the line of business)
 *     &lt;transformer format="ACORDSimplified"&gt; ...aggregator children... &lt;/transformer&gt;
 * &lt;/transformers&gt;
 * </pre>
 */
public class TransformerResourceProvider extends SimpleXMLResourceProvider {

	/**
	 * Creates the provider of the TRANSFORMER resource type.
	 */
	public TransformerResourceProvider() {
		super(ResourceType.TRANSFORMER);
	}

	@Override
	protected String readKey(Document document) {
		return document.getRootElement().getAttributeValue("lob");
	}

	@Override
	protected XMLCompiledResourceEntity createCompileResourceEntity(Resource resource, Document resourceContent)
			throws ResourceException {
		return new CompiledTransformers(resource, resourceContent);
	}

	/**
	 * Finds the transformer of a line of business for a target format.
	 *
	 * @param lobCode the line of business
	 * @param format the target format
	 * @return the transformer, or null when the line of business defines none for the format
	 * @throws ResourceException if the resources cannot be read
	 */
	public IAPDataCollectionTransformer getByLOB(LOBCode lobCode, TargetFormat format) throws ResourceException {
		return lobCode == null ? null : getByLOB(lobCode.getCode(), format);
	}

	/**
	 * Finds the transformer of a line of business for a target format.
	 *
	 * @param lobCode the code of the line of business
	 * @param format the target format
	 * @return the transformer, or null when the line of business defines none for the format
	 * @throws ResourceException if the resources cannot be read
	 */
	public IAPDataCollectionTransformer getByLOB(String lobCode, TargetFormat format) throws ResourceException {
		Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> entities = getCompiledResourceEntities();
		if (entities == null || lobCode == null) {
			return null;
		}
		CompiledResourceEntity entity = entities.get(ResourceEntityKey.create(lobCode));
		return entity instanceof CompiledTransformers ? ((CompiledTransformers) entity).transformers.get(format) : null;
	}

	/**
	 * The transformers of one resource, by target format.
	 */
	static final class CompiledTransformers extends XMLCompiledResourceEntity {

		private final Map<TargetFormat, IAPDataCollectionTransformer> transformers =
				new EnumMap<TargetFormat, IAPDataCollectionTransformer>(TargetFormat.class);

		CompiledTransformers(Resource resource, Document document) throws ResourceException {
			super(resource, document);
			for (Element definition : document.getRootElement().getChildren("transformer")) {
				String format = definition.getAttributeValue("format");
				TargetFormat targetFormat = null;
				for (TargetFormat candidate : TargetFormat.values()) {
					if (candidate.name().equals(format)) {
						targetFormat = candidate;
					}
				}
				if (targetFormat == null) {
					throw new ResourceException("Unknown target format '" + format + "' in " + resource.getResourceId());
				}
				transformers.put(targetFormat, TransformerFactory.create(definition, resource, TransformerType.aggregator));
			}
		}
	}
}
