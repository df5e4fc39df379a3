package com.quatator.solr.security;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * The security manager responsible for securing requests coming from the Solr client used by
 * Quatator based projects. Enforces the creation of proper security tokens contained as headers on
 * the Solr http request / http response calls. As well, is responsible for validating those tokens and
 * enforcing the established security protocol.
 * </p>
 * 
 * <p>
 * This package is purely to allow an Quatator Solr client to communicate with an Quatator Solr
 * server. A security key shared by these two parties is used to create these tokens.
 * </p>
 * 
 */
public interface ISolrSecurityManager {

    /**
     * Generate a standard token using the security profile provided.
     * 
     * @param securityProfile
     *            the security profile to use for this token creation.
     * @return the generated token.
     * @throws SecurityException
     *             if there is anything wrong during the token generation.
     */
    String generateStandardToken(ISecurityProfile securityProfile) throws SecurityException;

    /**
     * Generate an internal / solr->solr token used for internal system requests.
     * 
     * @return the generated internal token.
     * @throws SecurityException
     *             if there is anything wrong during the token generation.
     */
    String generateInternalToken() throws SecurityException;

    /**
     * Parses and validates the token provided and returns the subject represented by the token. If
     * necessary, will construct a new subject and log in to the security provider to establish the
     * entitlements. If the session security token is not valid a security exception is raised.
     * 
     * @param solrToken
     *            the token provided with the solr request.
     * @param request
     *            the request whose header is containing the token. Needed for logging into the security
     *            provider, if necessary.
     * @param response
     *            the response for this request. Needed for logging into the security provider, if
     *            necessary.
     * @return the subject / login associated with the incoming request.
     * @throws SecurityException
     *             if the token is not verified properly.
     */
    ISubject validateTokenAndGetSubject(String solrToken, HttpServletRequest request,
            HttpServletResponse response) throws SecurityException;

    /**
     * Validate the provided internal token. This is purely a check that this token was indeed generated
     * using the proper, systemwide solr key.
     * 
     * @param solrToken
     *            the token to use to validate the internal token.
     * @param request
     *            the request whose header is containing the token.
     * @param response
     *            the response for this request.
     * @throws SecurityException
     *             if the token does not match the keys.
     */
    void validateInternalToken(String solrToken, HttpServletRequest request,
            HttpServletResponse response) throws SecurityException;

}
