package com.quatator.secure.profile;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 *
 * This class is a servlet used to implement Change Password & Update User Action
 * for any user who is using this sample security model. The password management
 * rules that apply to the QuataTor Security framework also apply here.
 *
 */
public class ProfileManager extends APBaseServlet {

	private static final long serialVersionUID = 100003343356L;

	/**
	 * Number of months last for Password
	 */
	private static final int PASSWORD_LIFE_SPAN_IN_MONTHS = 3;

	/**
	 * Processes the logic  of for User Change Password Action & Update User Action.
	 *
	 * @param request  http servlet request
	 * @param response  http servlet response
	 *
	 * @throws ServletException a ServletException exception
	 * @throws IOException an IOException exception
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if (verifySystem(request, response)) {
			String requestType = request.getParameter("requestType");
			if (requestType == null || requestType.length() == 0) {
				request.setAttribute("NEXT_PAGE", "../profile/userProfile.jsp");
				forwardNextPage(request, response, PageConstantsProvider.getSiteShell());

			} else if (requestType.equals("getPicture")) {
				// Gets the current user picture if he has one
				renderSubjectPicture(request, response);
			} else {
				try {
					if (requestType.equals("updateUser")) {
						processUpdateUser(request, response);
					} else if (requestType.equals("Change")) {
						processChangePassword(request, response);
					}
				} catch (com.quatator.security.exception.SecurityException e) {
					handleJSONException(e.getMessage(), false, response);
				}
			}
		}

	}

	/**
	 * This method verifies user change password request. In other words, this
	 * method compares QuataTor Security password policy to what the user typed in
	 * in the webpage.
	 *
	 * @param oldPassword  user existing password
	 * @param newPassword  user new password
	 * @param confirmNewPassword  confirmation for new password
	 *
	 * @throws com.quatator.security.exception.SecurityException when new password does not match requirement or
	 * confirm password does not match new password
	 */
	private void verifyChangePassword(String oldPassword, String newPassword, String confirmNewPassword)
			throws com.quatator.security.exception.SecurityException {
		CredentialsAgent.get().validatePassword(newPassword);

		if (oldPassword.equals(newPassword)) {
			throw new com.quatator.security.exception.SecurityException(
					"New password must be different than existing password.");
		} else if (!confirmNewPassword.equals(newPassword)) {
			throw new com.quatator.security.exception.SecurityException(
					"New password and confirm new password values must match.");
		}

	}

	/**
	 * Processes the logic for the Update User Action.
	 *
	 * @param request  http servlet request
	 * @param response  http servlet response
	 *
	 * @throws com.quatator.security.exception.SecurityException when there is failure to find user in database or
	 * failure to update user information
	 */
	@SuppressWarnings("unchecked")
	private void processUpdateUser(HttpServletRequest request, HttpServletResponse response)
			throws com.quatator.security.exception.SecurityException {
		try {
			ISecurityProfileManager securityProfileManager = getSecurityProfileManager();
			ISecurityProfile securityProfile = securityProfileManager.acquire(request.getSession(false));

			ISecurityProvider securityProvider = securityProfileManager.getSecurityProvider();
			String subjectParam = request.getParameter("subject");

			JSONObject subjectObj = new JSONObject(subjectParam);

			String firstName = subjectObj.getString("firstName");
			String middleName = subjectObj.getString("middleName");
			String lastName = subjectObj.getString("lastName");

			ISubject subject = securityProfile.getSubject();
			subject.getUserInfo().setName(lastName, firstName, middleName);
			securityProvider.modifySubject(null, subject);

			JSONStringer json = new JSONStringer();
			json.object();
			json.key("response");
			json.object();
			json.endObject(); // End Response Node
			generateResult(json, true, "");
			json.endObject(); // End Object Node

			response.getOutputStream().write(json.toString().getBytes());

		} catch (Exception e) {
			ExceptionLogger.log(e, this.getClass(), "processUpdateUser");
			throw new com.quatator.security.exception.SecurityException("Error updating user: " + e.getMessage());
		}

	}

	/**
	 * Process the flow for User's Change Password.
	 *
	 * @param request  http servlet request
	 * @param response  http servlet response
	 *
	 * @throws com.quatator.security.exception.SecurityException when is failure to verify change password request or
	 * failure to change the user password
	 * @throws IOException when is serialization error
	 */
	@SuppressWarnings("unchecked")
	private void processChangePassword(HttpServletRequest request, HttpServletResponse response)
			throws com.quatator.security.exception.SecurityException, IOException {
		try {
			ISecurityProfileManager securityProfileManager = getSecurityProfileManager();
			String existingPassword = request.getParameter("PASSWORD");
			String newPassword = request.getParameter("NEW_PASSWORD");
			String confirmNewPassword = request.getParameter("CONFIRM_NEW_PASSWORD");

			String userName = request.getParameter("USER_NAME");

			verifyChangePassword(existingPassword, newPassword, confirmNewPassword);

			ISecurityProvider securityProvider = securityProfileManager.getSecurityProvider();
			ISubject subject = securityProvider.getSubject(userName);
			String currentPassword = CredentialsAgent.get().getEncryptedCredentialValue(subject, "epassword");

			CredentialsAgent.get().setCredentialValue(subject, "epassword", existingPassword);
			CredentialsAgent.get().setCredentialValue(subject, "new_epassword",
					newPassword);

			String passwordEntered = CredentialsAgent.get().getEncryptedCredentialValue(subject, "epassword");

			if (currentPassword == null || passwordEntered == null || !passwordEntered.equals(currentPassword))
				throw new AuthenticationFailedException(
						"Authentication failure. Please enter the correct current password.");

			APDate expirationDate = subject.getPasswordExpirationDate();
			if (expirationDate != null) {
				boolean isPasswordExpired = subject.hasPasswordExpired();

				if (isPasswordExpired) {
					APDate localExpirationDate = new APDate();
					localExpirationDate.get().add(Calendar.MONTH, PASSWORD_LIFE_SPAN_IN_MONTHS);
					subject.setPasswordExpirationDate(localExpirationDate);
				}
			}
			securityProvider.modifySubject(null, subject);

			JSONStringer json = new JSONStringer();
			json.object();
			json.key("response");
			json.object();
			json.endObject(); // End Response Node
			generateResult(json, true, "");
			json.endObject(); // End Object Node

			response.getOutputStream().write(json.toString().getBytes());

		} catch (JSONException e) {
			ExceptionLogger.log(e, this.getClass(), "processChangePassword");
			throw new com.quatator.security.exception.SecurityException(e);
		}
	}

	/**
	 * Writes an error message to be returned to the client
	 *
	 * @param message
	 *            an error message
	 * @param isSuccessful
	 *            status
	 *
	 * @param response
	 *            the http servlet response
	 */
	private void handleJSONException(String message, boolean isSuccessful, HttpServletResponse response) {
		try {
			JSONStringer json = new JSONStringer();
			json.object();
			json.key("response");
			json.object();
			json.endObject();
			json.key("result");
			json.object();
			json.key("status").value(isSuccessful);
			json.key("message").value("Error processing request: ' " + message + " '");
			json.endObject();
			json.endObject();

			response.getOutputStream().write(json.toString().getBytes());
		} catch (Exception e) {
			ExceptionLogger.log(e, this.getClass(), "handleJSONException");
		}
	}

	/**
	 * Generates a standard JSON result node.
	 *
	 * @param json
	 *            the json writer object
	 * @param isSuccess
	 *            a success status
	 * @param message
	 *            a message to return with the result
	 * @throws JSONException
	 *             when is corrupted JSON
	 */
	private void generateResult(JSONStringer json, boolean isSuccess, String message) throws JSONException {
		json.key("result");
		json.object();
		json.key("status").value(isSuccess);
		json.key("message").value(message);
		json.endObject();
	}

	/**
	 * This method retrieves the subject's picture, previously saved to the user
	 * profile's picture field. If no picture was previously saved then the default
	 * image file is read from the application context path.
	 *
	 * 
	 * @param request
	 *            the servlet request
	 * @param response
	 *            the servlet response
	 */
	private void renderSubjectPicture(HttpServletRequest request, HttpServletResponse response) {
		try {
			ISecurityProfileManager securityProfileManager = getSecurityProfileManager();
			ISecurityProfile securityProfile = securityProfileManager.acquire(request.getSession(false));

			ISubject subject = securityProfile.getSubject();
			UserProfileProvider profileProvider = new UserProfileProvider();
			UserProfileInfo userProfile = profileProvider.selectUserProfile(subject);
			if (userProfile != null && userProfile.getPicture() != null) {
				response.getOutputStream().write(userProfile.getPicture());
			} else {
				// No picture was saved, so render a default image
				int bytesRead = 0;
				byte[] tempBuffer = new byte[16 * 1024];
				try (FileInputStream fis = new FileInputStream(
						new File(AppProperties.getContextPath() + "/themes/4/profile/defaultProfileImage.jpg"))) {
					while ((bytesRead = fis.read(tempBuffer)) != -1) {
						response.getOutputStream().write(tempBuffer, 0, bytesRead);
					}
				}
			}
		} catch (IOException e) {
			// Silently fail
			ExceptionLogger.log(e, this.getClass(), "renderSubjectPicture");
		} catch (com.quatator.security.exception.SecurityException e) {
			// Silently fail
			ExceptionLogger.log(e, this.getClass(), "renderSubjectPicture");
		}

	}
	
	/**
	 * This method persists the subject's profile details to the user profile table.
	 * 
	 * @param subject
	 * 			  the subject
	 * @param fileContent
	 * 			  the picture as an array of bytes
	 * @param requestHelper
	 * 			  RequestHelper utility class 
	 * @throws IOException
	 * @throws com.quatator.security.exception.SecurityException 
	 */
	private void persistProfileDetails(ISubject subject, byte[] fileContent, RequestHelper requestHelper) throws IOException, com.quatator.security.exception.SecurityException {
		boolean isNew = false;
		UserProfileProvider profileProvider = new UserProfileProvider();
		UserProfileInfo userProfile = profileProvider.selectUserProfile(subject);
		if (userProfile == null) {
			userProfile = new UserProfileInfo();
			isNew = true;
		}
		// retrieve data from request 
		String location = requestHelper.getParameterValueFromRequest("location");
		String phoneNumber = requestHelper.getParameterValueFromRequest("phoneNumber");
		String timeZone = requestHelper.getParameterValueFromRequest("timeZone");
		
		userProfile.setLocation(location);
		userProfile.setPhoneNumber(phoneNumber);
		userProfile.setTimeZone(timeZone);
		userProfile.setPicture(fileContent);
		userProfile.setSubject(subject);
		if (isNew) {
			profileProvider.insertUserProfile(userProfile);
		} else {
			profileProvider.modifyUserProfile(userProfile, true);
		}
	}
	

}
