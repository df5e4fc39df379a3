package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A transformer that applies its member transformers one after the other, each to the result of the previous.
 */
public class TransformationAggregator implements IAPDataCollectionTransformer {

	private final List<IAPDataCollectionTransformer> transformers = new ArrayList<IAPDataCollectionTransformer>();

	/**
	 * Appends a transformer to the chain.
	 *
	 * @param transformer the transformer
	 */
	public void add(IAPDataCollectionTransformer transformer) {
		transformers.add(transformer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void transform(APDataCollection data, TargetFormat format, Map<String, ?> parameters)
			throws APDataCollectionTransformationException {
		for (IAPDataCollectionTransformer transformer : transformers) {
			transformer.transform(data, format, parameters);
		}
	}
}
