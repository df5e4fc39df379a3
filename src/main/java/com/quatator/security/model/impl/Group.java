package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group of principals; used for user groups and for the groups that carry roles.
 */
public class Group extends Principal implements IUserGroup {

	private static final long serialVersionUID = 6051766778860193131L;

	private final Set<IPrincipal> members = new LinkedHashSet<IPrincipal>();

	/**
	 * @param id the group id
	 * @param name the group name
	 */
	public Group(Id id, String name) {
		super(id, name);
	}

	/** {@inheritDoc} */
	public Set<IPrincipal> members() {
		return Collections.unmodifiableSet(new LinkedHashSet<IPrincipal>(members));
	}

	/** {@inheritDoc} */
	public boolean addMember(IPrincipal member) {
		return members.add(member);
	}

	/** {@inheritDoc} */
	public boolean isMember(IPrincipal principal) {
		return isMember(principal, new HashSet<IGroup>());
	}

	private boolean isMember(IPrincipal principal, Set<IGroup> visited) {
		if (!visited.add(this)) {
			return false;
		}
		if (members.contains(principal)) {
			return true;
		}
		for (IPrincipal member : members) {
			if (member instanceof Group && ((Group) member).isMember(principal, visited)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String kind() {
		return "group";
	}
}
