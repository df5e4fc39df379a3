/*
 * Builds the ISecureResource that guards DebugProvider requests. Create asks GenericFactory for an
 * object under the key "security.secure_debugprovider", passing SecureDebugProviderResource's
 * class name as the second argument.
 */
package com.quatator.servlets.domXML.secure;

import com.quatator.factory.GenericFactory;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;
import com.quatator.shared.APException;

/**
 * SecureDebugProviderResourceFactory creates a <a href="{@docRoot}com/quatator/security/resource/ISecureResource.html"><code>ISecureResource</code></a>
 * implementation (<a href="{@docRoot}com/quatator/servlets/domXML/secure/SecureDebugProviderResource.html"><code>SecureDebugProviderResource</code></a>).
 * {@link APException} exceptions are wrapped in {@link SecurityException}
 * exceptions.
 */

public class SecureDebugProviderResourceFactory implements ISecureResourceFactory {

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.resource.ISecureResourceFactory#create(com.quatator.security.profile.ISecurityProfile)
     */
    @Override
    public ISecureResource create(final ISecurityProfile securityProfile) throws SecurityException {
        try {
            // The cast requires the created object to implement ISecureResource; any other type
            // throws ClassCastException, which the catch below does not convert.
            return (ISecureResource) GenericFactory.create("security.secure_debugprovider", SecureDebugProviderResource.class.getName());
        } catch (final APException apException) {
            // The APException is passed into a SecurityException so callers of create handle only
            // the declared exception type.
            throw new SecurityException(apException);
        }
    }

}
