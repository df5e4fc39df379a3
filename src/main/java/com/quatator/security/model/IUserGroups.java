package com.quatator.security.model;

import com.quatator.id.Id;

import java.io.Serializable;
import java.util.Set;

/**
 * The user groups a subject belongs to.
 */
public interface IUserGroups extends Serializable {

	/**
	 * @param principal the user
	 * @return the primary user group of the user, or null
	 */
	IUserGroup getPrimaryUserGroup(IPrincipal principal);

	/**
	 * @param principal the user
	 * @return the ids of all user groups of the user (empty for another user)
	 */
	Set<Id> getUserGroupIds(IPrincipal principal);

	/**
	 * @param principal a user or a group
	 * @return true if the principal is one of the groups, or a member of one of them
	 */
	boolean isMember(IPrincipal principal);

	/**
	 * @param userGroup a group (only its id counts)
	 * @return true if it is one of the groups
	 */
	boolean isOneOf(IUserGroup userGroup);
}
