package com.quatator.security.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signs users in against the security tables of MariaDB (127.0.0.1:3306, root) through the
 * database layer; permissions come through a role group.
 */
public class DatabaseSecurityProviderTest {

	private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

	private static final String DATABASE = "quatator_security_test";

	@BeforeClass
	public static void createUsers() throws Exception {
		AppProperties props = AppProperties.getAppProperties();
		props.setProperty("database_url", SERVER + DATABASE, false);
		props.setProperty("database_username", "root", false);
		props.setProperty("database_password", "", false);
		props.setProperty("security.password_hash_iterations", "1000", false);
		try (Connection connection = DriverManager.getConnection(SERVER, "root", ""); Statement statement = connection.createStatement()) {
			statement.execute("CREATE DATABASE IF NOT EXISTS " + DATABASE);
			statement.execute("USE " + DATABASE);
			for (String table : new String[] { "security_user", "security_group", "security_group_member", "security_permission",
					"security_role_permission" }) {
				statement.execute("DROP TABLE IF EXISTS " + table);
			}
			statement.execute("CREATE TABLE security_user (user_id INT PRIMARY KEY, login_id VARCHAR(64) NOT NULL UNIQUE, "
					+ "password_hash VARCHAR(255), first_name VARCHAR(64), middle_name VARCHAR(64), last_name VARCHAR(64), "
					+ "email_address VARCHAR(128), password_expiration DATETIME NULL, primary_group_id INT NULL, "
					+ "enabled SMALLINT NOT NULL DEFAULT 1, update_time DATETIME NULL, updated_by VARCHAR(64))");
			statement.execute("CREATE TABLE security_group (group_id INT PRIMARY KEY, name VARCHAR(64) NOT NULL, "
					+ "description VARCHAR(255), group_type VARCHAR(16) NOT NULL)");
			statement.execute("CREATE TABLE security_group_member (group_id INT NOT NULL, member_id INT NOT NULL, "
					+ "member_type VARCHAR(8) NOT NULL, PRIMARY KEY (group_id, member_id, member_type))");
			statement.execute("CREATE TABLE security_permission (permission_id INT PRIMARY KEY, name VARCHAR(64) NOT NULL UNIQUE, "
					+ "description VARCHAR(255))");
			statement.execute("CREATE TABLE security_role_permission (group_id INT NOT NULL, permission_id INT NOT NULL, "
					+ "PRIMARY KEY (group_id, permission_id))");
			try (PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO security_user (user_id, login_id, password_hash, first_name, last_name) VALUES (?, ?, ?, ?, ?)")) {
				insertUser(insert, 1, "alice", "Alice");
				insertUser(insert, 2, "bob", "Bob");
			}
			// alice is in user group "agents", which is a member of role "underwriters"
			statement.execute("INSERT INTO security_group VALUES (10, 'agents', null, 'usergroup'), (20, 'underwriters', null, 'role')");
			statement.execute("INSERT INTO security_group_member VALUES (10, 1, 'user'), (20, 10, 'group')");
			statement.execute("INSERT INTO security_permission VALUES (30, 'canAccessTimeline', null)");
			statement.execute("INSERT INTO security_role_permission VALUES (20, 30)");
		}
	}

	private static void insertUser(PreparedStatement insert, int id, String login, String firstName) throws Exception {
		insert.setInt(1, id);
		insert.setString(2, login);
		insert.setString(3, CredentialsAgent.get().hash(login + "-Secret1"));
		insert.setString(4, firstName);
		insert.setString(5, "Tester");
		insert.executeUpdate();
	}

	@Test
	public void signInWithRightPasswordOnly() throws Exception {
		ISecurityProvider provider = new DatabaseSecurityProvider();
		ISubject alice = provider.authenticate(SecurityModelFactory.get().createSubject("alice", "alice-Secret1"));
		assertEquals("alice", alice.getLoginId());
		assertEquals("Alice Tester", alice.getUserInfo().getFullName());
		assertTrue(alice.isAuthenticated());
		for (String[] wrong : new String[][] { { "alice", "alice-Secret2" }, { "alice", "bob-Secret1" }, { "nobody", "x" } }) {
			try {
				provider.authenticate(SecurityModelFactory.get().createSubject(wrong[0], wrong[1]));
				fail("signed in with " + wrong[0] + "/" + wrong[1]);
			} catch (AuthenticationFailedException expected) {
				// refused
			}
		}
		assertNull(provider.getSubject("nobody"));
	}

	@Test
	public void permissionGrantedThroughGroupDeniedWithout() throws Exception {
		ISecurityProvider provider = new DatabaseSecurityProvider();
		ISubject alice = provider.getSubject("alice");
		ISubject bob = provider.getSubject("bob");
		IRoles aliceRoles = provider.getRoles(alice.getId());
		IRoles bobRoles = provider.getRoles(bob.getId());
		assertTrue(aliceRoles.checkPermission(alice.getPrincipal(), "canAccessTimeline"));
		assertTrue(aliceRoles.checkPermission(alice.getPrincipal(), provider.getPermission("canAccessTimeline")));
		assertFalse(bobRoles.checkPermission(bob.getPrincipal(), "canAccessTimeline"));
		assertTrue(provider.getUserGroups(alice.getId()).isOneOf(SecurityModelFactory.get().createUserGroup(provider.getUserGroup("agents").getId())));
		assertEquals("agents", provider.getUserGroups(alice.getId()).getPrimaryUserGroup(alice.getPrincipal()).getName());
		assertNull(provider.getUserGroups(bob.getId()).getPrimaryUserGroup(bob.getPrincipal()));
	}
}
