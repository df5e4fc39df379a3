package com.quatator.security.resource;

import com.quatator.security.profile.ISecurityProfile;

/**
 * Creates a secure resource for a user's profile.
 */
public interface ISecureResourceFactory {

	/**
	 * @param securityProfile the profile
	 * @return the resource
	 * @throws com.quatator.security.exception.SecurityException if it cannot be created
	 */
	ISecureResource create(ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException;
}
