package com.quatator.trandef.provider;

import com.quatator.preconditions.PreConditions;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.trandef.ITransactionEntity;

import java.io.Serializable;

/**
 * Modifier action
 */
public interface IModifier extends IResourceBundleInfoProvider, Serializable {
	/**
	 * Alter a transaction entity
	 * 
	 * @param entity
	 *            The transaction entity
	 * @param preconditionData
	 *            The precondition data
	 */
	void alter(ITransactionEntity entity, PreConditions preconditionData);

	/**
	 * Whether the modifier is localizable
	 * 
	 * @return True if the modifier is localizable
	 */
	boolean isLocalizable();
}
