/*
 * Builds roles in memory, with no database: a Role ties a group to a set of permissions, and a
 * Roles object ties one principal to its roles. Lookups by permission name, by permission object
 * and by group name succeed only for that principal and only through a role it holds.
 */
package com.quatator.security.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.id.Id;
import com.quatator.security.model.impl.Group;
import com.quatator.security.model.impl.Permission;
import com.quatator.security.model.impl.Role;
import com.quatator.security.model.impl.Roles;
import com.quatator.security.model.impl.UserPrincipal;

import java.util.Collections;

import org.junit.Test;

/**
 * A permission is held only through a role group the user belongs to.
 */
public class RolesTest {

	@Test
	public void permissionGrantedThroughGroupOnly() {
		IUserPrincipal alice = new UserPrincipal(new Id(1), "alice");
		IUserPrincipal bob = new UserPrincipal(new Id(2), "bob");
		IPermission timeline = new Permission(new Id(10), "canAccessTimeline");
		Group underwriters = new Group(new Id(100), "underwriters");
		// The role named by the underwriters group grants only the timeline permission.
		IRole role = new Role(underwriters, Collections.singleton(timeline));

		IRoles aliceRoles = new Roles(alice, Collections.singletonList(role));
		// Bob holds no roles at all.
		IRoles bobRoles = new Roles(bob, Collections.<IRole> emptyList());

		assertTrue(aliceRoles.checkPermission(alice, "canAccessTimeline"));
		assertTrue(aliceRoles.checkPermission(alice, timeline));
		assertTrue(aliceRoles.isUserInRole(alice, "underwriters"));
		// A permission name that no role grants is refused.
		assertFalse(aliceRoles.checkPermission(alice, "canReadSecureData"));
		// Alice's roles asked about Bob are refused, so the principal must be the one the Roles
		// object was built for.
		assertFalse(aliceRoles.checkPermission(bob, "canAccessTimeline"));
		assertFalse(bobRoles.checkPermission(bob, timeline));
		assertFalse(bobRoles.isUserInRole(bob, "underwriters"));
	}
}
