package com.quatator.product.searching;

import com.quatator.product.EntityType;
import com.quatator.resource.ResourceType;

/**
 * The kind of entity a search entry answers for: a resource type (null for any) and an entity type.
 */
public class Basis {

	private final ResourceType resourceType;
	private final EntityType entityType;

	/**
	 * @param resourceType the resource type, or null for any
	 * @param entityType the entity type
	 */
	public Basis(ResourceType resourceType, EntityType entityType) {
		this.resourceType = resourceType;
		this.entityType = entityType;
	}

	/**
	 * @param reference an entity reference, may be null
	 * @return true when the reference is of this kind
	 */
	public boolean matches(EntityReference reference) {
		return reference != null && this.entityType == reference.getEntityType()
				&& (this.resourceType == null || this.resourceType.equals(reference.getResourceType()));
	}

	@Override
	public String toString() {
		return "[" + this.resourceType + ", " + this.entityType + "]";
	}
}
