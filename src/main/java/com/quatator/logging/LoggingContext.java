package com.quatator.logging;

import com.quatator.id.Id;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the current work is about, for logging and auditing: the request and response, the
 * transaction (work item or conversion) id and the user id.
 */
public class LoggingContext {

	private HttpServletRequest request;
	private HttpServletResponse response;
	private Id transactionId;
	private String userId;

	/** Creates an empty context. */
	public LoggingContext() {
	}

	/**
	 * @param request the current request
	 * @param response the current response
	 */
	public LoggingContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/** @param other the context whose values are copied (null copies nothing) */
	public void copy(LoggingContext other) {
		if (other != null) {
			this.request = other.request;
			this.response = other.response;
			this.transactionId = other.transactionId;
			this.userId = other.userId;
		}
	}

	/** @return the current request, or null */
	public HttpServletRequest getRequest() {
		return request;
	}

	/** @param request the current request */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/** @return the current response, or null */
	public HttpServletResponse getResponse() {
		return response;
	}

	/** @param response the current response */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	/** @return the id of the transaction worked on, or null */
	public Id getTransactionId() {
		return transactionId;
	}

	/** @param transactionId the id of the transaction worked on */
	public void setTransactionId(Id transactionId) {
		this.transactionId = transactionId;
	}

	/** @return the id of the user, or null */
	public String getUserId() {
		return userId;
	}

	/** @param userId the id of the user */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		return "[transaction=" + transactionId + ", user=" + userId + "]";
	}
}
