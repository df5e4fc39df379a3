package com.quatator.product.searching;

import com.quatator.key.MultiPartKey;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.resource.ResourceType;

/**
 * Names the entities of a search: their resource type, entity type, key (parts may be
 * indeterminate, "*") and the product they are looked for in (null for all products).
 */
public class EntityReference {

	private final ResourceType resourceType;
	private final EntityType entityType;
	private final MultiPartKey entityKey;
	private final Product product;

	/**
	 * @param resourceType the resource type
	 * @param entityType the entity type
	 * @param entityKey the key of the entities, may be null for all
	 * @param product the product, may be null for all
	 */
	public EntityReference(ResourceType resourceType, EntityType entityType, MultiPartKey entityKey, Product product) {
		this.resourceType = resourceType;
		this.entityType = entityType;
		this.entityKey = entityKey;
		this.product = product;
	}

	/**
	 * @return the resource type
	 */
	public ResourceType getResourceType() {
		return this.resourceType;
	}

	/**
	 * @return the entity type
	 */
	public EntityType getEntityType() {
		return this.entityType;
	}

	/**
	 * @return the key of the entities, or null for all
	 */
	public MultiPartKey getEntityKey() {
		return this.entityKey;
	}

	/**
	 * @return the product, or null for all
	 */
	public Product getProduct() {
		return this.product;
	}

	@Override
	public String toString() {
		return this.resourceType + "/" + this.entityType + "/" + this.entityKey;
	}
}
