package com.quatator.security.provider;

import com.quatator.id.Id;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;

/**
 * The store of users, groups, roles and permissions; signs subjects in.
 */
public interface ISecurityProvider {

	/**
	 * Signs a subject in: a subject with a supplied password is checked against the stored one; an
	 * already authenticated subject (verified token) is only read again.
	 *
	 * @param subject the subject to sign in
	 * @return the stored, authenticated subject
	 * @throws com.quatator.security.exception.AuthenticationFailedException if it cannot be signed in
	 * @throws com.quatator.security.exception.SecurityException if the store cannot be read
	 */
	ISubject authenticate(ISubject subject) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param loginId the login id
	 * @return the subject, or null if there is no such (enabled) user
	 * @throws com.quatator.security.exception.SecurityException if the store cannot be read
	 */
	ISubject getSubject(String loginId) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param subjectId the user id
	 * @return the subject, or null if there is no such (enabled) user
	 * @throws com.quatator.security.exception.SecurityException if the store cannot be read
	 */
	ISubject getSubject(Id subjectId) throws com.quatator.security.exception.SecurityException;

	/**
	 * Stores the personal data, password expiration and a new password (if one was supplied).
	 *
	 * @param actor the profile of who makes the change, or null
	 * @param subject the subject
	 * @throws com.quatator.security.exception.SecurityException if it cannot be stored
	 */
	void modifySubject(ISecurityProfile actor, ISubject subject) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param subjectId the user id
	 * @return the user's groups, direct and through nested groups
	 * @throws com.quatator.security.exception.SecurityException if the store cannot be read
	 */
	IUserGroups getUserGroups(Id subjectId) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param subjectId the user id
	 * @return the user's roles, direct and through nested groups
	 * @throws com.quatator.security.exception.SecurityException if the store cannot be read
	 */
	IRoles getRoles(Id subjectId) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param name the group name
	 * @return the user group, or null
	 * @throws com.quatator.security.exception.SecurityException if the store cannot be read
	 */
	IUserGroup getUserGroup(String name) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param groupId the group id
	 * @param loadMembers whether the user members are loaded
	 * @param includeNestedMembers whether users of nested groups count as members
	 * @return the user group, or null
	 * @throws com.quatator.security.exception.SecurityException if the store cannot be read
	 */
	IUserGroup getUserGroup(Id groupId, boolean loadMembers, boolean includeNestedMembers) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param name the permission name
	 * @return the permission, or null if unknown or unreadable (so that nothing is granted by it)
	 */
	IPermission getPermission(String name);

	/**
	 * @param name the role name
	 * @return the role with its permissions, or null if unknown or unreadable
	 */
	IRole getRole(String name);
}
