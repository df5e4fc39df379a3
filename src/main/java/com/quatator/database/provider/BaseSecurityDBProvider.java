package com.quatator.database.provider;

import com.quatator.id.Id;
import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUpdateInfo;
import com.quatator.security.model.IUpdateInfoAccessor;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;

public class BaseSecurityDBProvider extends BaseDBProvider {
	
	protected static final SecurityModelFactory modelFactory = SecurityModelFactory.get();

	protected ISecurityProfile currentProfile;
	protected IUserPrincipal userPrincipal;
			
	public BaseSecurityDBProvider() {}

	/**
	 * Constructor.
	 * 
	 * @param currentProfile
	 *            the security profile
	 */
	public BaseSecurityDBProvider(ISecurityProfile currentProfile) {
		this.currentProfile = currentProfile;
	}

	/**
	 * Creates a unique key value for used as an id for a security object.
	 *
	 * @return the key
	 * @throws com.quatator.security.exception.SecurityException
	 *             if something goes wrong trying to create the key.
	 * @throws SQLException
	 */
	protected Id createKeyValue() throws com.quatator.security.exception.SecurityException, SQLException {
		try {
			// Keys come from the "security" key sequence. APException is rethrown as a security
			// exception so callers see one exception type.
			return createKeyValue("security");
		} catch (APException apException) {
			throw com.quatator.security.exception.SecurityException.createSecurityException(apException);
		}
	}

	/**
	 * Gets the type string (user or group) to use in column names, etc,
	 * depending on whether the passed principal is a group or not
	 * 
	 * @return "group" for a group principal, otherwise "user"
	 */
	protected static String getTypeForPrincipal(IPrincipal principal) {
		// Anything that is not an IGroup, including null, is treated as "user".
		return (principal instanceof IGroup) ? "group" : "user";
	}

	/**
	 * returns a string defining who to use as the update id in record update
	 * column
	 * 
	 * @return string with who is updating the record.
	 */
	protected String getUpdateLoginId() {

		IUserPrincipal updateUserPrincipal = null;

		// The current profile wins over a user set through setUser. With neither present, updates
		// are attributed to "system". A profile must have a subject, or this call fails.
		if (currentProfile != null) {
			updateUserPrincipal = currentProfile.getSubject().getPrincipal();
		} else if (userPrincipal != null) {
			updateUserPrincipal = userPrincipal;
		}

		return (updateUserPrincipal != null) ? updateUserPrincipal
				.getLoginId() : "system";
	}

	/**
	 * Assign the given member principal to the provided group and all nested
	 * groups
	 * 
	 * @param group
	 *            The group to which we need to assign the given member
	 * @param member
	 *            The member being assigned
	 */
	protected static void assignMemberToGroup(IGroup group, IUserPrincipal member) {
		// Assign the member to every nested group first

		Iterator<IPrincipal> memberIterator = group.members().iterator();

		// Nested groups receive the member depth first, before the group itself. Nesting must be
		// acyclic, otherwise this recursion never ends.
		while (memberIterator.hasNext()) {
			IPrincipal principal = memberIterator.next();
			if (principal instanceof IGroup) {
				IGroup nestedGroup = (IGroup) principal;
				assignMemberToGroup(nestedGroup, member);
			}
		}

		// Now add the member to the group in question
		group.addMember(member);
	}

	/**
	 * sets the user context for this object
	 * 
	 * @param user
	 *            the user context
	 */
	public void setUser(IUserPrincipal user) {
		this.userPrincipal = user;
	}

	protected void transferUpdateInfo(ResultSet sourceResultSet,
			int updateTimeColumnNumber, int updatedByColumnNumber,
			IUpdateInfoAccessor target) throws SQLException {
		Timestamp updateTimestamp = sourceResultSet
				.getTimestamp(updateTimeColumnNumber);
		APDate updateTime = null;

		// A null timestamp column leaves the update time null rather than failing. The login id
		// may be null as well.
		if (updateTimestamp != null) {
			updateTime = new APDate(updateTimestamp);
		}

		String loginId = sourceResultSet.getString(updatedByColumnNumber);
		IUpdateInfo updateInfo = modelFactory.createUpdateInfo(
				updateTime, loginId);
		target.setUpdateInfo(updateInfo);
	}

	protected void refreshUpdateInfo(IUpdateInfoAccessor target) {
		// Stamps the current time and the login id chosen by getUpdateLoginId.
		IUpdateInfo updateInfo = modelFactory.createUpdateInfo(
				new APDate(), getUpdateLoginId());
		target.setUpdateInfo(updateInfo);
	}

	/**
	 * return true if the provided principal is one of the groups of the
	 * current profile
	 * 
	 * @param principal
	 *            the user of group principal to check
	 * @return true if the provided principal is in the group list
	 */
	protected boolean isInUserGroup(IPrincipal principal) {
		boolean isInGroup = false;

		// With no profile, or a profile without groups, every principal counts as a member.
		if (currentProfile == null) {
			isInGroup = true;
		} else {
			IUserGroups userGroups = currentProfile.getUserGroups();

			isInGroup = (userGroups == null) ? true : userGroups
					.isMember(principal);
		}
		return isInGroup;
	}

	@Override
	public Connection getConnection(boolean autoCommit)
			throws com.quatator.security.exception.SecurityException, SQLException {
		try {

			Connection con;
			AppProperties appProperties = AppProperties.getAppProperties();

			// Either property being set selects the "security" connection. Only its presence
			// matters here, not its value.
			String securitySpecificDataSource = appProperties.getStringProperty(
					"security.datasource", null);
			if (securitySpecificDataSource == null) {
				securitySpecificDataSource = appProperties.getStringProperty(
						"security.database_url", null);
			}

			if (securitySpecificDataSource != null) {
				// We have a security specific datasource configured, so get a
				// connection to that one
				con = dbResourceAgent.getConnection(autoCommit, "security");
			} else {
				// No security datasource configured, so use the default one
				con = dbResourceAgent.getConnection(autoCommit);
			}

			return con;
		} catch (APException apException) {
			throw com.quatator.security.exception.SecurityException.createSecurityException(apException);
		}

	}
}
