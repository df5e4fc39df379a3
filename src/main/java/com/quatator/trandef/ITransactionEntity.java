package com.quatator.trandef;

import com.quatator.product.EntityType;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.trandef.provider.CompoundKey;

import java.util.List;

/**
 * An entity of a transaction definition (the transaction, its pages, page elements, fields,
 * connectors): a node of the tree that a transaction definition forms.
 */
public interface ITransactionEntity extends IResourceBundleInfoProvider {

	/**
	 * @return the key of the entity within its transaction (transaction id, page id, ...)
	 */
	CompoundKey getKey();

	/**
	 * @return the entity that holds this one, or null for the top of the tree
	 */
	ITransactionEntity getParent();

	/**
	 * @return the id of the entity, unique among the entities of its transaction
	 */
	String getUniqueId();

	/**
	 * @return the (localized) title of the entity
	 */
	String getTitle();

	/**
	 * @return the entities this one holds (may be null when it holds none)
	 */
	List<ITransactionEntity> getChildren();

	/**
	 * @return the kind of the entity
	 */
	EntityType getEntityType();
}
