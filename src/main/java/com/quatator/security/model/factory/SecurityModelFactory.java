package com.quatator.security.model.factory;

import com.quatator.id.Id;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.http.IURLVerifier;
import com.quatator.security.http.SecureHttpRequest;
import com.quatator.security.http.SecureHttpResponse;
import com.quatator.security.http.URLVerifier;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUpdateInfo;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.impl.Group;
import com.quatator.security.model.impl.Subject;
import com.quatator.security.model.impl.UpdateInfo;
import com.quatator.security.model.impl.UserInfo;
import com.quatator.security.model.impl.UserPrincipal;
import com.quatator.utils.APDate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates the objects of the security model.
 */
public class SecurityModelFactory {

	private static final SecurityModelFactory INSTANCE = new SecurityModelFactory();

	private final IURLVerifier urlVerifier = new URLVerifier();

	/** @return the factory */
	public static SecurityModelFactory get() {
		return INSTANCE;
	}

	/**
	 * Creates a subject that still has to be signed in: its login id and the password it claims.
	 *
	 * @param loginId the login id
	 * @param password the plain password, or null
	 * @return the unauthenticated subject
	 */
	public ISubject createSubject(String loginId, String password) {
		Subject subject = new Subject(new UserPrincipal(null, loginId), new UserInfo());
		if (password != null) {
			CredentialsAgent.get().setCredentialValue(subject, CredentialsAgent.PASSWORD, password);
		}
		return subject;
	}

	/**
	 * @param userGroupId the id
	 * @return a user group reference with that id (no name, no members)
	 */
	public IUserGroup createUserGroup(Id userGroupId) {
		return new Group(userGroupId, null);
	}

	/**
	 * @param updateTime when
	 * @param loginId by whom
	 * @return the update information
	 */
	public IUpdateInfo createUpdateInfo(APDate updateTime, String loginId) {
		return new UpdateInfo(updateTime, loginId);
	}

	/** @return the verifier of forward and redirect targets */
	public IURLVerifier getURLVerifier() {
		return urlVerifier;
	}

	/**
	 * @param request the request
	 * @return the request wrapped so that multipart form fields read as parameters
	 */
	public HttpServletRequest createHttpServletRequestWrapper(HttpServletRequest request) {
		return SecureHttpRequest.find(request) != null ? request : new SecureHttpRequest(request);
	}

	/**
	 * @param response the response
	 * @return the response wrapped so that no header can be split by injected line breaks
	 */
	public HttpServletResponse createHttpServletResponseWrapper(HttpServletResponse response) {
		return response instanceof SecureHttpResponse ? response : new SecureHttpResponse(response);
	}
}
