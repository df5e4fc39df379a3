/*
 * Builds a chain in the shared test database: provider1 is a member of the user group
 * providerAgents, which is also that user's primary group; the group is a member of the role
 * providerUnderwriters; and the role holds the permission providerTimeline. provider2 gets none of
 * these. Both users are then read through the security provider of SecurityProfileManager, which
 * must grant the permission to provider1 only through the group nested in the role, and must
 * report each user's primary group.
 */
package com.quatator.security.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.impl.SecurityProfileManager;

import org.junit.Test;

/**
 * Users, groups and permissions as the application's security provider reads them from its database.
 */
public class DatabaseSecurityProviderTest {

	/** A permission reaches a user through a role whose member is a user group of the user. */
	@Test
	public void permissionGrantedThroughNestedGroupDeniedWithout() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		int alice = app.createUser("provider1", "provider-Pw1");
		app.createUser("provider2", "provider-Pw1");
		// New group ids are one more than the largest existing id; the user group is inserted
		// before the role, so the role's id is the larger.
		app.execute("INSERT INTO security_group (group_id, name, group_type) SELECT MAX(group_id) + 1, 'providerAgents', 'usergroup' FROM security_group");
		app.execute("INSERT INTO security_group (group_id, name, group_type) SELECT MAX(group_id) + 1, 'providerUnderwriters', 'role' FROM security_group");
		app.execute("INSERT INTO security_group_member SELECT group_id, ?, 'user' FROM security_group WHERE name = 'providerAgents'", alice);
		// The member type 'group' puts the whole user group, not a single user, into the role.
		app.execute("INSERT INTO security_group_member SELECT r.group_id, g.group_id, 'group' FROM security_group r, security_group g "
				+ "WHERE r.name = 'providerUnderwriters' AND g.name = 'providerAgents'");
		app.execute("UPDATE security_user SET primary_group_id = (SELECT group_id FROM security_group WHERE name = 'providerAgents') WHERE user_id = ?", alice);
		// COALESCE turns the MAX of an empty permission table into 0, so the first permission gets
		// id 1.
		app.execute("INSERT INTO security_permission (permission_id, name) SELECT COALESCE(MAX(permission_id), 0) + 1, 'providerTimeline' FROM security_permission");
		app.execute("INSERT INTO security_role_permission SELECT r.group_id, p.permission_id FROM security_group r, security_permission p "
				+ "WHERE r.name = 'providerUnderwriters' AND p.name = 'providerTimeline'");

		ISecurityProvider provider = SecurityProfileManager.get().getSecurityProvider();
		ISubject withGroup = provider.getSubject("provider1");
		ISubject without = provider.getSubject("provider2");
		// The permission is looked up by name and checked against the principal of the same
		// subject whose roles are read.
		assertTrue(provider.getRoles(withGroup.getId()).checkPermission(withGroup.getPrincipal(), provider.getPermission("providerTimeline")));
		assertFalse(provider.getRoles(without.getId()).checkPermission(without.getPrincipal(), provider.getPermission("providerTimeline")));
		assertEquals("providerAgents", provider.getUserGroups(withGroup.getId()).getPrimaryUserGroup(withGroup.getPrincipal()).getName());
		// provider2 keeps "agents", the primary group it was given when created, as the assertion
		// expects.
		assertEquals("agents", provider.getUserGroups(without.getId()).getPrimaryUserGroup(without.getPrincipal()).getName());
	}
}
