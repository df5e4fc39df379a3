package com.quatator.connector.model;

/**
 * An interface that indicates an entity that has sequence
 * information.
 */
public interface Sequenced {
	/**
	 * Accessor for the sequence number associated with this entity.
	 * 
	 * @return the int sequence number associated with this entity
	 */
	public int getSequence();
}
