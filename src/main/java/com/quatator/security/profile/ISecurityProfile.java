package com.quatator.security.profile;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.resource.ISecureResources;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What a signed in subject is: its user groups, roles and secure resources; decides whether it
 * may execute a request.
 */
public interface ISecurityProfile extends Serializable {

	/** @return the signed in subject */
	ISubject getSubject();

	/** @return the subject's user groups */
	IUserGroups getUserGroups();

	/** @return the subject's roles */
	IRoles getRoles();

	/** @return the secure resources (built on first use) */
	ISecureResources getSecureResources();

	/** @return the link naming the subject in audit records */
	AuditLink getSubjectAuditLink();

	/**
	 * Binds the profile to the request being served.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws com.quatator.security.exception.SecurityException if the request cannot be served
	 */
	void initialize(HttpServletRequest request, HttpServletResponse response) throws com.quatator.security.exception.SecurityException;

	/**
	 * Checks that the subject may execute the request: CSRF token, and for each secure resource
	 * that recognizes it the needed permissions, roles and data access.
	 *
	 * @param request the request
	 * @throws com.quatator.security.exception.SecurityException if the request is refused
	 */
	void authorize(HttpServletRequest request) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param dataItem the data item a request accesses
	 * @throws DataAccessDeniedException if the subject may not access it
	 */
	void checkDataAccess(Id dataItem) throws DataAccessDeniedException;
}
