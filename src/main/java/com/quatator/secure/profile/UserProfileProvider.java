package com.quatator.secure.profile;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.model.ISubject;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  This is an implementation for the provider.
 *  It extends BaseDBProvider utility class.
 *
 *  
 */
public class UserProfileProvider extends BaseDBProvider {	
	
	/**
	 * The name of the profile table
	 */
	private static final String tableName = "userprofileinfo";
	
	/**
	 * The name of the key column
	 */
	private static final String keyColumnName = "subject_id";
	
	/**
	 * The name of the non key columns
	 */
	private static final String[] nonKeyColumnNameList = { "phonenumber", "location", "timezone", "picture" };
	
	/**
	 * Select statement
	 */
	private static final String selectStatement = databaseAgent
			.normalizeSQLStatement(buildSelectStatement(tableName, keyColumnName, nonKeyColumnNameList));
	
	/**
	 * Insert statement
	 */
	private static final String insertStatement = databaseAgent.normalizeSQLStatement(
			buildInsertStatement(tableName, keyColumnName, nonKeyColumnNameList));
	
	/**
	 * Update statement
	 */
	private static final String updateStatement = databaseAgent.normalizeSQLStatement(
			buildUpdateStatement(tableName, keyColumnName, nonKeyColumnNameList));
	
	/**
	 * Delete statement
	 */
	private static final String deleteStatement = databaseAgent
			.normalizeSQLStatement(buildDeleteStatement(tableName, new String[] { keyColumnName }));

	private static final byte[] initialByteStream = new byte[1];

	/**
	 * Inserts the UserProfileInfo to the database
	 * 
	 * @param userProfileInfo
	 *            the UserProfileInfo to insert
	 * @throws com.quatator.security.exception.SecurityException
	 *             when it fails to insert the UserProfileInfo
	 */
	public void insertUserProfile(UserProfileInfo userProfileInfo) throws com.quatator.security.exception.SecurityException {
		try {
			dbResourceAgent.getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(insertStatement);
			pstmt.setInt(1, userProfileInfo.getSubject().getId().intValue());
			pstmt.setString(2, userProfileInfo.getPhoneNumber());
			pstmt.setString(3, userProfileInfo.getLocation());
			pstmt.setString(4, userProfileInfo.getTimeZone());
			
			//The picture column gets a placeholder value on insert when a picture is given;
			//the real picture is written by the update right after
			pstmt.setBytes(5, userProfileInfo.getPicture() != null ? initialByteStream : null);
			
			pstmt.executeUpdate();
			if (userProfileInfo.getPicture() != null) {
				modifyUserProfile(userProfileInfo, false);
			}
			dbResourceAgent.commit(this);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "persistUserProfile");
			throw com.quatator.security.exception.SecurityException.createSecurityException(exception);
		} catch (APException apException) {
			dbResourceAgent.rollback(this);
			throw com.quatator.security.exception.SecurityException.createSecurityException(apException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}

	}

	/**
	 * Modifies the UserProfileInfo to the database with PreparedStatement
	 *
	 * @param userProfileInfo the UserProfileInfo to update
	 * @param autoCommit the flag to set auto commit
	 * @throws com.quatator.security.exception.SecurityException when it fails to update the UserProfileInfo
	 * This method is also invoked from UserProfileProvider
	 */
	public void modifyUserProfile(UserProfileInfo userProfileInfo, boolean autoCommit) throws com.quatator.security.exception.SecurityException {
		try {
			dbResourceAgent.getConnection(autoCommit);
			
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(updateStatement);
			pstmt.setString(1, userProfileInfo.getPhoneNumber());
			pstmt.setString(2, userProfileInfo.getLocation());
			pstmt.setString(3, userProfileInfo.getTimeZone());
			pstmt.setBytes(4, userProfileInfo.getPicture());
			pstmt.setInt(5, userProfileInfo.getSubject().getId().intValue());
			pstmt.executeUpdate();
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "persistUserProfile");
			throw com.quatator.security.exception.SecurityException.createSecurityException(exception);
		} catch (APException apException) {
			dbResourceAgent.rollback(this);
			throw com.quatator.security.exception.SecurityException.createSecurityException(apException);
		} finally {
			if (autoCommit) {
				dbResourceAgent.closeDatabaseResources(this);
			}
		}

	}

	/**
	 * Deletes the UserProfileInfo from the database
	 * 
	 * @param userProfileInfo
	 *            the UserProfileInfo to delete
	 * @throws com.quatator.security.exception.SecurityException
	 *             when it fails to delete the UserProfileInfo
	 */
	public void deleteUserProfile(UserProfileInfo userProfileInfo) throws com.quatator.security.exception.SecurityException {
		try {
			dbResourceAgent.getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(deleteStatement);
			pstmt.setInt(1, userProfileInfo.getSubject().getId().intValue());
			pstmt.executeUpdate();
			dbResourceAgent.commit(this);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "persistUserProfile");
			throw com.quatator.security.exception.SecurityException.createSecurityException(exception);
		} catch (APException apException) {
			throw com.quatator.security.exception.SecurityException.createSecurityException(apException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Retrieves the UserProfileInfo from the database.
	 * 
	 * @param subject
	 *            the subject.
	 * @return the UserProfileInfo
	 * @throws com.quatator.security.exception.SecurityException
	 *             when it fails to select the subject.
	 */
	public UserProfileInfo selectUserProfile(ISubject subject) throws com.quatator.security.exception.SecurityException {
		try {
			dbResourceAgent.getConnection(true);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(selectStatement);
			pstmt.setInt(1, subject.getId().intValue());
			ResultSet rs = pstmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			UserProfileInfo userprofileInfo = new UserProfileInfo();

			userprofileInfo.setPhoneNumber(rs.getString(2));
			userprofileInfo.setLocation(rs.getString(3));
			userprofileInfo.setTimeZone(rs.getString(4));
			userprofileInfo.setPicture(rs.getBytes(5));
			userprofileInfo.setSubject(subject);

			return userprofileInfo;
		} catch (SQLException exception) {
			ExceptionLogger.log(exception, this.getClass(), "persistUserProfile");
			throw com.quatator.security.exception.SecurityException.createSecurityException(exception);
		} catch (APException apException) {
			throw com.quatator.security.exception.SecurityException.createSecurityException(apException);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}

	}

}
