package com.quatator.servlets.domXML.secure;

import com.quatator.http.HttpRequestHelper;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.exception.AuthorizationFailedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.resource.ISecureResource;
import com.quatator.trandef.Transaction;
import com.quatator.utils.text.StringUtilities;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * SecureDebugProviderResource identifies the resources associated with a request as a
 * Provider resource. The following parameters are used to determine that the
 * request is in fact a secure request:
 * <ul>
 *     <li>servletPath (must start with: "DebugProvider")</li>
 *     <li>work_item_id (not required)</li>
 * </ul>
 * <p>
 * If any of these parameters do not match, then a <a href="{@docRoot}com/quatator/security/resource/ISecureResource.html"><code>ISecureResource</code></a>
 * will not be associated with the request.
 * </p>
 *
 */

public class SecureDebugProviderResource implements ISecureResource {

    /*
     * (non-Javadoc)
     *
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 7172520115211768551L;

    private static final Id ID = new Id(SecureDebugProviderResource.class.getName());

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.resource.ISecureResource#getId()
     */
    @Override
    public Id getId() {
        return ID;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.resource.ISecureResource#recognizesRequest(javax.servlet.http.HttpServletRequest,
     *      com.quatator.security.profile.ISecurityProfile)
     */
    @Override
    public boolean recognizesRequest(final HttpServletRequest request, final ISecurityProfile securityProfile) throws SecurityException {

        String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
        if (servletPath.startsWith("/")) {
            servletPath = servletPath.substring(1);
        }

        return servletPath.startsWith("DebugProvider");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.resource.ISecureResource#getValidRolesNeededForExecutingRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
     */
    @Override
    public Set<IRole> getValidRolesNeededForExecutingRequest(final HttpServletRequest recognizedRequest, final ISecurityProfile securityProfile)
            throws SecurityException {
        return null;
    }

    private static final String REQUISITE_PERMISSION = "canExecuteDebugProvider";

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.resource.ISecureResource#getPermissionsNeededForExecutingRequest(javax.servlet.http.HttpServletRequest,
     *      com.quatator.security.profile.ISecurityProfile)
     */
    @Override
    public Set<IPermission> getPermissionsNeededForExecutingRequest(final HttpServletRequest recognizedRequest, final ISecurityProfile securityProfile)
            throws SecurityException {

        // short circuit - if debug flag is turned on, we do not verify anything
        if (Transaction.getClientDebugFlag()) {
            return null;
        }

        final ISecurityProvider provider = SecurityProfileManager.get().getSecurityProvider();

        final IPermission permission = provider.getPermission(REQUISITE_PERMISSION);

        if (permission != null) {
            final Set<IPermission> permissionSet = new HashSet<>();
            permissionSet.add(permission);
            return permissionSet;
        } else {
            // no permission - raise an exception
            final String templateMsg = ResourceBundleManager.get().getExceptionText("message.Security.PermissionNotFound");
            final String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(templateMsg, REQUISITE_PERMISSION);

            throw new AuthorizationFailedException(resolvedMsg);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.resource.ISecureResource#getDataItemIdAssociatedWithRequest(javax.servlet.http.HttpServletRequest,
     *      com.quatator.security.profile.ISecurityProfile)
     */
    @Override
    public Id getDataItemIdAssociatedWithRequest(final HttpServletRequest recognizedRequest, final ISecurityProfile securityProfile)
            throws SecurityException {
        final String workItemId = recognizedRequest.getParameter("work_item_id");
        if (!StringUtilities.isEmpty(workItemId)) {
            return new Id(workItemId);
        }
        return null;
    }

}
