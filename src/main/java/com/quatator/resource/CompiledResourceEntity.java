package com.quatator.resource;

import java.io.Serializable;

/**
 * What a resource provider compiled from (a part of) a resource: the compiled object together with
 * the resource it came from.
 */
public abstract class CompiledResourceEntity implements Serializable, Cloneable {

	private static final long serialVersionUID = -2652931962938606011L;

	private Resource resource;

	/**
	 * Creates an entity without resource (for deserialization and for entities defined in code).
	 */
	protected CompiledResourceEntity() {
	}

	/**
	 * @param resource the resource the entity was compiled from
	 */
	protected CompiledResourceEntity(Resource resource) {
		this.resource = resource;
	}

	/**
	 * @return the resource the entity was compiled from, or null
	 */
	public Resource getResource() {
		return this.resource;
	}

	/**
	 * @return the compiled object
	 */
	public abstract Object getCompiledObject();

	/**
	 * @param compiledObject the compiled object
	 */
	public abstract void setCompiledObject(Object compiledObject);

	/**
	 * @return a shallow copy (the same resource and compiled object)
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
