package com.quatator.security.model;

import java.util.Set;

/**
 * A principal that holds other principals (users and nested groups).
 */
public interface IGroup extends IPrincipal {

	/** @return a copy of the direct members */
	Set<IPrincipal> members();

	/**
	 * Adds a direct member.
	 * @param member the member
	 * @return true if it was not a member yet
	 */
	boolean addMember(IPrincipal member);

	/**
	 * @param principal the principal
	 * @return true if the principal is a member of this group or of a nested group
	 */
	boolean isMember(IPrincipal principal);
}
