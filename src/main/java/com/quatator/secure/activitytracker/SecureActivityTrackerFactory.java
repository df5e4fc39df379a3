package com.quatator.secure.activitytracker;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;

/**
 * Used to create the {@link SecureActivityTracker} resource object for incoming activity tracker requests. 
 */
public class SecureActivityTrackerFactory implements ISecureResourceFactory {

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResourceFactory#create(com.quatator.security.profile.ISecurityProfile)
	 */
	
	public ISecureResource create(ISecurityProfile securityProfile) 
	throws com.quatator.security.exception.SecurityException 
	{
		// A new instance is built on every call; the resource keeps only static constants, so
		// instances are interchangeable.
		return new SecureActivityTracker();
	}

}
