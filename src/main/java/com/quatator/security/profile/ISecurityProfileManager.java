package com.quatator.security.profile;

import com.quatator.security.model.ISubject;
import com.quatator.security.provider.ISecurityProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Signs subjects in and keeps their security profiles in the sessions.
 */
public interface ISecurityProfileManager {

	/**
	 * @param session the session, may be null
	 * @return the profile kept in the session, or null
	 */
	ISecurityProfile acquire(HttpSession session);

	/** @return the profile of the session of the request being served, or null */
	ISecurityProfile acquire();

	/**
	 * Returns the profile for a request, bound to it: the one of its session, or else, when the
	 * request carries credentials, the profile of the subject they sign in (kept in the session).
	 *
	 * @param request the request
	 * @param response the response
	 * @return the profile, or null if the request has neither
	 * @throws com.quatator.security.exception.SecurityException if the sign-in fails
	 */
	ISecurityProfile acquire(HttpServletRequest request, HttpServletResponse response) throws com.quatator.security.exception.SecurityException;

	/**
	 * Keeps the profile in the session.
	 *
	 * @param securityProfile the profile
	 * @param session the session
	 */
	void persist(ISecurityProfile securityProfile, HttpSession session);

	/**
	 * @param subject an authenticated subject
	 * @return its profile
	 * @throws com.quatator.security.exception.SecurityException if its groups or roles cannot be read
	 */
	ISecurityProfile buildProfile(ISubject subject) throws com.quatator.security.exception.SecurityException;

	/** @return the provider of the users, groups and permissions */
	ISecurityProvider getSecurityProvider();

	/**
	 * @param request the request
	 * @return true if the request carries (possibly incomplete) credentials
	 * @throws com.quatator.security.exception.SecurityException if they cannot be read
	 */
	boolean hasSubject(HttpServletRequest request) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param request the request
	 * @return the unauthenticated subject of the request's credentials
	 * @throws com.quatator.security.exception.SecurityException if there is none
	 */
	ISubject readSubject(HttpServletRequest request) throws com.quatator.security.exception.SecurityException;

	/**
	 * Signs a subject in.
	 *
	 * @param subject the subject to sign in
	 * @param request the request
	 * @param response the response
	 * @return the authenticated subject
	 * @throws com.quatator.security.exception.SecurityException if authentication fails
	 */
	ISubject login(ISubject subject, HttpServletRequest request, HttpServletResponse response) throws com.quatator.security.exception.SecurityException;

	/**
	 * Signs the client out and invalidates its session.
	 *
	 * @param request the request
	 * @param response the response
	 */
	void logout(HttpServletRequest request, HttpServletResponse response);

	/**
	 * @param request the request
	 * @param existingSession the session of the request, or null
	 * @return the session to use: a new one when the request signs in another user
	 * @throws com.quatator.security.exception.SecurityException if the request cannot be checked
	 */
	HttpSession recoverSession(HttpServletRequest request, HttpSession existingSession) throws com.quatator.security.exception.SecurityException;
}
