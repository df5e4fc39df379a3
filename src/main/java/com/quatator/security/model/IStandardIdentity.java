package com.quatator.security.model;

import com.quatator.id.Id;

/**
 * An object identified by an id and named by a name.
 */
public interface IStandardIdentity {

	/** @return the id */
	Id getId();

	/** @param id the id */
	void setId(Id id);

	/** @return the name */
	String getName();
}
