/*
 * Builds the front-controller secure resource through GenericFactory, passing the key
 * "security.secure_frontcontroller" and SecureFrontController's class name, and turns any creation
 * failure into a security exception.
 */
package com.quatator.secure.front;

import com.quatator.factory.GenericFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;
import com.quatator.shared.APException;

/**
 * Used to create the {@link SecureFrontController} resource object for incoming requests. 
 */
public class SecureFrontControllerFactory implements ISecureResourceFactory {

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResourceFactory#create(com.quatator.security.profile.ISecurityProfile)
	 */
	
	public ISecureResource create(ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		try{
			// The cast requires the created object to implement ISecureResource; if it does not, a
			// ClassCastException escapes, since only APException is caught.
			return (ISecureResource)GenericFactory.create("security.secure_frontcontroller", SecureFrontController.class.getName());
		}catch(APException x){
			// The APException is wrapped so that callers see only the SecurityException declared
			// by this create method.
			throw new com.quatator.security.exception.SecurityException(x);
		}
	}

}
