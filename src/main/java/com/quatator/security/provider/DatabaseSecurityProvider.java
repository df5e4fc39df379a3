/*
 * Reads and updates users, user groups, roles and permissions in the security tables with prepared
 * statements, and maps rows to the model classes. Every query and update goes through the
 * synchronized select or update helpers. These take a connection, bind parameters by position and
 * release the shared database resources afterwards. Group membership is resolved transitively by a
 * breadth-first walk that skips groups already seen, and the group_type column decides whether a
 * group becomes a user group or a role carrying its permissions. Authentication compares the
 * supplied password with the stored hash through CredentialsAgent and strips the hash from the
 * subject it returns.
 */
package com.quatator.security.provider;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.BaseSecurityDBProvider;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.impl.Group;
import com.quatator.security.model.impl.Permission;
import com.quatator.security.model.impl.Role;
import com.quatator.security.model.impl.Roles;
import com.quatator.security.model.impl.Subject;
import com.quatator.security.model.impl.UserGroups;
import com.quatator.security.model.impl.UserInfo;
import com.quatator.security.model.impl.UserPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.utils.APDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The security provider of the application, over the security tables of its database:
 * security_user, security_group (group_type "usergroup" or "role"), security_group_member
 * (member_type "user" or "group", so groups nest), security_permission and
 * security_role_permission. Passwords are stored as PBKDF2 hashes (see {@link CredentialsAgent}).
 * Calls are serialized, as they share one database resource agent.
 */
public class DatabaseSecurityProvider extends BaseSecurityDBProvider implements ISecurityProvider {

	private static final Logger LOGGER = LoggingManager.getLogger(DatabaseSecurityProvider.class.getPackage().getName());

	/**
	 * This is the shared prefix of both user lookups; it ends in AND so that a key condition can
	 * be appended, and only enabled users are ever returned. readSubject reads the columns by
	 * their positions in this list.
	 */
	private static final String USER_COLUMNS = "SELECT user_id, login_id, password_hash, first_name, middle_name, last_name, "
			+ "email_address, password_expiration, primary_group_id FROM ${db_table_prefix}security_user WHERE enabled = 1 AND ";

	private static final String SELECT_USER_BY_LOGIN = normalize(USER_COLUMNS + "login_id = ?");

	private static final String SELECT_USER_BY_ID = normalize(USER_COLUMNS + "user_id = ?");

	/**
	 * The eight placeholders are bound in this order by modifySubject; the password hash is
	 * written separately by UPDATE_PASSWORD.
	 */
	private static final String UPDATE_USER = normalize("UPDATE ${db_table_prefix}security_user SET first_name = ?, middle_name = ?, "
			+ "last_name = ?, email_address = ?, password_expiration = ?, update_time = ?, updated_by = ? WHERE user_id = ?");

	private static final String UPDATE_PASSWORD = normalize(
			"UPDATE ${db_table_prefix}security_user SET password_hash = ? WHERE user_id = ?");

	/**
	 * Finds only the groups with a direct membership row for one member; groupsOf runs it
	 * repeatedly to climb nested groups.
	 */
	private static final String SELECT_GROUPS_OF_MEMBER = normalize("SELECT g.group_id, g.name, g.group_type FROM "
			+ "${db_table_prefix}security_group g JOIN ${db_table_prefix}security_group_member m ON m.group_id = g.group_id "
			+ "WHERE m.member_id = ? AND m.member_type = ? ORDER BY g.group_id");

	private static final String SELECT_MEMBERS = normalize(
			"SELECT member_id, member_type FROM ${db_table_prefix}security_group_member WHERE group_id = ? ORDER BY member_id");

	private static final String SELECT_GROUP_BY_NAME = normalize(
			"SELECT group_id, name, group_type FROM ${db_table_prefix}security_group WHERE name = ? AND group_type = ?");

	private static final String SELECT_GROUP_BY_ID = normalize(
			"SELECT group_id, name, group_type FROM ${db_table_prefix}security_group WHERE group_id = ? AND group_type = ?");

	private static final String SELECT_PERMISSION = normalize(
			"SELECT permission_id, name FROM ${db_table_prefix}security_permission WHERE name = ?");

	private static final String SELECT_ROLE_PERMISSIONS = normalize("SELECT p.permission_id, p.name FROM "
			+ "${db_table_prefix}security_permission p JOIN ${db_table_prefix}security_role_permission rp "
			+ "ON rp.permission_id = p.permission_id WHERE rp.group_id = ? ORDER BY p.name");

	/**
	 * These are the group_type values that separate user groups from roles.
	 */
	private static final String USER_GROUP = "usergroup";

	private static final String ROLE = "role";

	/** Reads rows of a query. */
	private interface RowReader<T> {
		/**
		 * Turns the whole result set into one value, and runs while select still holds the
		 * statement open.
		 */
		T read(ResultSet resultSet) throws SQLException, SecurityException;
	}

	/**
	 * Each statement passes through DatabaseAgent once, when the constants are initialized.
	 */
	private static String normalize(String sql) {
		return DatabaseAgent.databaseNormalizeSQLStatement(sql);
	}

	/**
	 * Synchronized because every call shares dbResourceAgent. The finally block releases the
	 * agent's resources whether the read succeeds or fails, and any SQLException is rethrown as a
	 * SecurityException.
	 */
	private synchronized <T> T select(String sql, RowReader<T> reader, Object... parameters) throws SecurityException {
		try {
			Connection connection = getConnection(true);
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				bind(statement, parameters);
				try (ResultSet resultSet = statement.executeQuery()) {
					// The reader must finish with the result set here, because the result set is
					// closed when this block exits.
					return reader.read(resultSet);
				}
			}
		} catch (SQLException sqlException) {
			throw SecurityException.createSecurityException(sqlException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Handles the connection the same way as select, without reading results; the affected-row
	 * count is ignored.
	 */
	private synchronized void update(String sql, Object... parameters) throws SecurityException {
		try {
			Connection connection = getConnection(true);
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				bind(statement, parameters);
				statement.executeUpdate();
			}
		} catch (SQLException sqlException) {
			throw SecurityException.createSecurityException(sqlException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	private static void bind(PreparedStatement statement, Object... parameters) throws SQLException {
		for (int ix = 0; ix < parameters.length; ix++) {
			// Nulls are bound as VARCHAR; other values use setObject, so the driver picks the SQL
			// type from the Java type. JDBC indexes start at 1.
			if (parameters[ix] == null) {
				statement.setNull(ix + 1, Types.VARCHAR);
			} else {
				statement.setObject(ix + 1, parameters[ix]);
			}
		}
	}

	/**
	 * Builds a subject from the first matching row, or returns null when no row matches. setName
	 * takes last, first, middle, hence columns 6, 4 and 5. The subject is marked authenticated and
	 * carries the stored hash, which authenticate compares and then clears.
	 */
	private Subject readSubject(String sql, Object key) throws SecurityException {
		return select(sql, rs -> {
			if (!rs.next()) {
				return null;
			}
			UserInfo info = new UserInfo();
			info.setName(rs.getString(6), rs.getString(4), rs.getString(5));
			info.setEmailAddress(rs.getString(7));
			Subject subject = new Subject(new UserPrincipal(new Id(rs.getInt(1)), rs.getString(2)), info);
			CredentialsAgent.get().setEncryptedCredentialValue(subject, CredentialsAgent.PASSWORD, rs.getString(3));
			Timestamp expiration = rs.getTimestamp(8);
			subject.setPasswordExpirationDate(expiration != null ? new APDate(expiration) : null);
			// getInt returns 0 for SQL NULL, so wasNull is checked to give a null primary group
			// rather than an id of 0.
			int primaryGroup = rs.getInt(9);
			subject.setPrimaryUserGroupId(rs.wasNull() ? null : new Id(primaryGroup));
			subject.setAuthenticated(true);
			return subject;
		}, key);
	}

	/** {@inheritDoc} */
	public ISubject authenticate(ISubject candidate) throws SecurityException {
		// A candidate already marked authenticated skips password checking and needs only an
		// enabled user with that login id. Otherwise the supplied password must match the stored
		// hash.
		Subject stored = readSubject(SELECT_USER_BY_LOGIN, candidate.getLoginId());
		if (stored != null && (candidate.isAuthenticated()
				|| CredentialsAgent.get().verifyCredentialValue(candidate, stored, CredentialsAgent.PASSWORD))) {
			// the signed in subject lives in the session: it keeps no password hash
			CredentialsAgent.get().setEncryptedCredentialValue(stored, CredentialsAgent.PASSWORD, null);
			return stored;
		}
		// An unknown login id and a wrong password end in the same exception message.
		LOGGER.warning("Sign-in refused for login id " + candidate.getLoginId());
		throw new AuthenticationFailedException("Authentication failed: unknown user or wrong password.");
	}

	/** {@inheritDoc} */
	public ISubject getSubject(String loginId) throws SecurityException {
		return readSubject(SELECT_USER_BY_LOGIN, loginId);
	}

	/** {@inheritDoc} */
	public ISubject getSubject(Id subjectId) throws SecurityException {
		if (subjectId != null && subjectId.isStringBased()) {
			// User ids are numbers: a creator such as "system" names no user.
			throw new SecurityException("No user has the id " + subjectId);
		}
		// A null id yields null here, unlike requireSubject, which throws.
		return subjectId == null ? null : readSubject(SELECT_USER_BY_ID, Integer.valueOf(subjectId.intValue()));
	}

	/** {@inheritDoc} */
	public void modifySubject(ISecurityProfile actor, ISubject subject) throws SecurityException {
		// With no actor, the base provider's update login id is recorded as updated_by.
		String updatedBy = actor != null ? actor.getSubject().getLoginId() : getUpdateLoginId();
		APDate expiration = subject.getPasswordExpirationDate();
		// Every listed column is overwritten, so null name or email fields become NULL in the
		// table, and an absent expiration date stores NULL.
		update(UPDATE_USER, subject.getUserInfo().getFirstName(), subject.getUserInfo().getMiddleName(),
				subject.getUserInfo().getLastName(), subject.getUserInfo().getEmailAddress(),
				expiration != null ? expiration.getTimestamp() : null, new APDate().getTimestamp(), updatedBy,
				Integer.valueOf(subject.getId().intValue()));
		CredentialsAgent credentials = CredentialsAgent.get();
		String newPassword = credentials.getEncryptedCredentialValue(subject, CredentialsAgent.NEW_PASSWORD);
		// Only a pending NEW_PASSWORD hash writes the password. It then becomes the subject's
		// PASSWORD value and the pending value is cleared, so a repeated call does not write it
		// again.
		if (newPassword != null) {
			update(UPDATE_PASSWORD, newPassword, Integer.valueOf(subject.getId().intValue()));
			credentials.setEncryptedCredentialValue(subject, CredentialsAgent.PASSWORD, newPassword);
			credentials.setEncryptedCredentialValue(subject, CredentialsAgent.NEW_PASSWORD, null);
			LOGGER.info("Password changed for " + subject.getLoginId() + " by " + updatedBy);
		}
	}

	/**
	 * @return the groups the member belongs to, directly or through nested groups (cycles ignored)
	 */
	private List<Group> groupsOf(Id memberId, String memberType) throws SecurityException {
		// Each row becomes a TypedGroup, so its type survives for the filtering in getUserGroups
		// and getRoles.
		RowReader<List<Group>> reader = rs -> {
			List<Group> groups = new ArrayList<Group>();
			while (rs.next()) {
				groups.add(new TypedGroup(new Id(rs.getInt(1)), rs.getString(2), rs.getString(3)));
			}
			return groups;
		};
		List<Group> result = new ArrayList<Group>();
		Set<Id> visited = new HashSet<Id>();
		// The direct groups seed the queue. Each newly seen group adds its own parent groups,
		// queried as a member of its own principal type, at one query per group. The visited set
		// stops cycles: with the user in A, A in B and B in A, the result is [A, B] and A is not
		// expanded twice.
		Deque<Group> pending = new ArrayDeque<Group>(select(SELECT_GROUPS_OF_MEMBER, reader, Integer.valueOf(memberId.intValue()), memberType));
		while (!pending.isEmpty()) {
			Group group = pending.poll();
			if (visited.add(group.getId())) {
				result.add(group);
				pending.addAll(select(SELECT_GROUPS_OF_MEMBER, reader, Integer.valueOf(group.getId().intValue()), getTypeForPrincipal(group)));
			}
		}
		return result;
	}

	/**
	 * Unlike getSubject, a null id or a missing or disabled user throws here.
	 */
	private Subject requireSubject(Id subjectId) throws SecurityException {
		Subject subject = subjectId == null ? null : readSubject(SELECT_USER_BY_ID, Integer.valueOf(subjectId.intValue()));
		if (subject == null) {
			throw new SecurityException("No user with id " + subjectId);
		}
		return subject;
	}

	/** {@inheritDoc} */
	public IUserGroups getUserGroups(Id subjectId) throws SecurityException {
		// The user is read first, so an unknown id fails before the membership walk. The walk
		// returns groups of both types, and only usergroup rows are kept, nested ones included.
		Subject subject = requireSubject(subjectId);
		List<IUserGroup> userGroups = new ArrayList<IUserGroup>();
		for (Group group : groupsOf(subjectId, getTypeForPrincipal(subject.getPrincipal()))) {
			if (USER_GROUP.equals(((TypedGroup) group).type)) {
				userGroups.add(group);
			}
		}
		// The primary group id is passed as stored and is not checked against the list.
		return new UserGroups(subject.getPrincipal(), userGroups, subject.getPrimaryUserGroupId());
	}

	/** {@inheritDoc} */
	public IRoles getRoles(Id subjectId) throws SecurityException {
		Subject subject = requireSubject(subjectId);
		List<IRole> roles = new ArrayList<IRole>();
		for (Group group : groupsOf(subjectId, getTypeForPrincipal(subject.getPrincipal()))) {
			if (ROLE.equals(((TypedGroup) group).type)) {
				// Each role costs one more query to load its permissions.
				roles.add(new Role(group, permissionsOf(group.getId())));
			}
		}
		return new Roles(subject.getPrincipal(), roles);
	}

	private Set<IPermission> permissionsOf(Id roleId) throws SecurityException {
		// The LinkedHashSet keeps the name order of the query.
		return select(SELECT_ROLE_PERMISSIONS, rs -> {
			Set<IPermission> permissions = new LinkedHashSet<IPermission>();
			while (rs.next()) {
				permissions.add(new Permission(new Id(rs.getInt(1)), rs.getString(2)));
			}
			return permissions;
		}, Integer.valueOf(roleId.intValue()));
	}

	/**
	 * Returns null when no row matches. Both group lookups take the type as their second
	 * placeholder, so they always filter on group_type.
	 */
	private TypedGroup readGroup(String sql, Object key, String type) throws SecurityException {
		return select(sql, rs -> rs.next() ? new TypedGroup(new Id(rs.getInt(1)), rs.getString(2), rs.getString(3)) : null, key, type);
	}

	/** {@inheritDoc} */
	public IUserGroup getUserGroup(String name) throws SecurityException {
		return readGroup(SELECT_GROUP_BY_NAME, name, USER_GROUP);
	}

	/** {@inheritDoc} */
	public IUserGroup getUserGroup(Id groupId, boolean loadMembers, boolean includeNestedMembers) throws SecurityException {
		// Only usergroup rows match, so the id of a role yields null.
		TypedGroup group = readGroup(SELECT_GROUP_BY_ID, Integer.valueOf(groupId.intValue()), USER_GROUP);
		if (group != null && loadMembers) {
			// The group is both the target and the first source, so members attach to the group
			// that is returned.
			addUserMembers(group, group, includeNestedMembers, new HashSet<Id>());
		}
		return group;
	}

	/**
	 * Attaches the user members of source to target. The visited set ends cycles and stops a group
	 * from being read twice. Without nested, member groups are skipped; with it, each is loaded by
	 * id alone, which is all the member query needs.
	 */
	private void addUserMembers(IGroup target, IGroup source, boolean nested, Set<Id> visited) throws SecurityException {
		if (!visited.add(source.getId())) {
			return;
		}
		List<Object[]> members = select(SELECT_MEMBERS, rs -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next()) {
				rows.add(new Object[] { new Id(rs.getInt(1)), rs.getString(2) });
			}
			return rows;
		}, Integer.valueOf(source.getId().intValue()));
		for (Object[] member : members) {
			if ("user".equals(member[1])) {
				// A missing or disabled user comes back as null and is left out.
				ISubject user = getSubject((Id) member[0]);
				if (user != null) {
					assignMemberToGroup(target, user.getPrincipal());
				}
			} else if (nested) {
				addUserMembers(target, new Group((Id) member[0], null), true, visited);
			}
		}
	}

	/** {@inheritDoc} */
	public IPermission getPermission(String name) {
		// Database errors are logged and turned into null, the same result as an unknown name.
		try {
			return select(SELECT_PERMISSION, rs -> rs.next() ? new Permission(new Id(rs.getInt(1)), rs.getString(2)) : null, name);
		} catch (SecurityException exception) {
			ExceptionLogger.log(exception, getClass(), "getPermission");
			return null;
		}
	}

	/** {@inheritDoc} */
	public IRole getRole(String name) {
		// Errors here are also logged and turned into null. A found role also loads its
		// permissions.
		try {
			TypedGroup group = readGroup(SELECT_GROUP_BY_NAME, name, ROLE);
			return group != null ? new Role(group, permissionsOf(group.getId())) : null;
		} catch (SecurityException exception) {
			ExceptionLogger.log(exception, getClass(), "getRole");
			return null;
		}
	}

	/** A group as read from the table, with its type ("usergroup" or "role"). */
	private static final class TypedGroup extends Group {

		private static final long serialVersionUID = -2265553390521553937L;

		/**
		 * Only groups read by this provider carry the type; getUserGroups and getRoles cast to
		 * TypedGroup to read it.
		 */
		private final String type;

		TypedGroup(Id id, String name, String type) {
			super(id, name);
			this.type = type;
		}
	}
}
