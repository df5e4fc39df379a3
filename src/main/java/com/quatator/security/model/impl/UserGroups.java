package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user groups of one user; the primary group is the one named by the user record, else the
 * first group.
 */
public class UserGroups implements IUserGroups {

	private static final long serialVersionUID = 7541468004813012279L;

	private final IPrincipal owner;

	private final List<IUserGroup> groups;

	private final Id primaryGroupId;

	/**
	 * @param owner the user the groups belong to
	 * @param groups the groups (including those reached through nested groups)
	 * @param primaryGroupId the id of the primary group, or null
	 */
	public UserGroups(IPrincipal owner, List<IUserGroup> groups, Id primaryGroupId) {
		this.owner = owner;
		this.groups = new ArrayList<IUserGroup>(groups);
		this.primaryGroupId = primaryGroupId;
	}

	/** {@inheritDoc} */
	public IUserGroup getPrimaryUserGroup(IPrincipal principal) {
		if (!owner.equals(principal) || groups.isEmpty()) {
			return null;
		}
		for (IUserGroup group : groups) {
			if (group.getId() != null && group.getId().equals(primaryGroupId)) {
				return group;
			}
		}
		return groups.get(0);
	}

	/** {@inheritDoc} */
	public Set<Id> getUserGroupIds(IPrincipal principal) {
		Set<Id> ids = new LinkedHashSet<Id>();
		if (owner.equals(principal)) {
			for (IUserGroup group : groups) {
				ids.add(group.getId());
			}
		}
		return ids;
	}

	/** {@inheritDoc} */
	public boolean isMember(IPrincipal principal) {
		for (IUserGroup group : groups) {
			if (group.equals(principal) || group.isMember(principal)) {
				return true;
			}
		}
		return !(principal instanceof IGroup) && owner.equals(principal) && !groups.isEmpty();
	}

	/** {@inheritDoc} */
	public boolean isOneOf(IUserGroup userGroup) {
		return userGroup != null && getUserGroupIds(owner).contains(userGroup.getId());
	}

	@Override
	public String toString() {
		return String.valueOf(groups);
	}
}
