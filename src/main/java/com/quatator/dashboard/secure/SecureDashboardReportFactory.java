/*
 * Hands out a new SecureDashboardReport on each call and ignores the security profile. The
 * resource holds no instance state, so every object it creates behaves the same.
 */
package com.quatator.dashboard.secure;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;

public class SecureDashboardReportFactory implements ISecureResourceFactory {

	
	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResourceFactory#create(com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public ISecureResource create(ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		return new SecureDashboardReport();
	}

}
