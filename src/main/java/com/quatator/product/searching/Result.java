package com.quatator.product.searching;

import com.quatator.key.MultiPartKey;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;

/**
 * An entity found by a search: the artifact defining it, its type, key and compiled object.
 * Two results are equal when artifact, type and key are.
 */
public class Result {

	private final Artifact artifact;
	private final EntityType entityType;
	private final MultiPartKey entityKey;
	private final Object compiledEntity;

	/**
	 * @param artifact the artifact defining the entity
	 * @param entityType the entity type
	 * @param entityKey the key of the entity
	 * @param compiledEntity the compiled object of the entity
	 */
	public Result(Artifact artifact, EntityType entityType, MultiPartKey entityKey, Object compiledEntity) {
		this.artifact = artifact;
		this.entityType = entityType;
		this.entityKey = entityKey;
		this.compiledEntity = compiledEntity;
	}

	/**
	 * @return the artifact defining the entity
	 */
	public Artifact getArtifact() {
		return this.artifact;
	}

	/**
	 * @return the entity type
	 */
	public EntityType getEntityType() {
		return this.entityType;
	}

	/**
	 * @return the key of the entity
	 */
	public MultiPartKey getEntityKey() {
		return this.entityKey;
	}

	/**
	 * @return the compiled object of the entity
	 */
	public Object getCompiledEntity() {
		return this.compiledEntity;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Result)) {
			return false;
		}
		Result other = (Result) obj;
		return this.entityType == other.entityType && equal(this.artifact, other.artifact)
				&& equal(this.entityKey, other.entityKey);
	}

	private static boolean equal(Object one, Object other) {
		return one == null ? other == null : one.equals(other);
	}

	@Override
	public int hashCode() {
		int hash = this.entityType == null ? 0 : this.entityType.hashCode();
		hash = 31 * hash + (this.artifact == null ? 0 : this.artifact.hashCode());
		return 31 * hash + (this.entityKey == null ? 0 : this.entityKey.hashCode());
	}

	@Override
	public String toString() {
		return "Result[" + this.entityType + ", " + this.entityKey + ", "
				+ (this.artifact == null ? null : this.artifact.getResourceId()) + "]";
	}
}
