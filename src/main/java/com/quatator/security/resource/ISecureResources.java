package com.quatator.security.resource;

import com.quatator.id.Id;

import java.io.Serializable;

/**
 * The secure resources of a user's profile.
 */
public interface ISecureResources extends Iterable<ISecureResource>, Serializable {

	/**
	 * @param id the resource id
	 * @return the resource, or null
	 */
	ISecureResource get(Id id);
}
