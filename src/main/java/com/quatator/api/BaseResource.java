package com.quatator.api;

import com.quatator.api.verification.Verifier;
import com.quatator.factory.GenericFactory;
import com.quatator.factory.InstantiationInfo;
import com.quatator.logging.ExceptionLogger;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.Status;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The base of the REST resources: the request, its negotiated media types and security profile,
 * and the building of standard responses in the media type the client accepts.
 */
public class BaseResource {

	/** The request, injected by JAX-RS. */
	@Context
	protected HttpServletRequest request;

	/** The response, injected by JAX-RS. */
	@Context
	protected HttpServletResponse response;

	/** The request headers, injected by JAX-RS. */
	@Context
	protected HttpHeaders headers;

	/**
	 * @return the request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @return the response
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * @return the media type the client prefers most, by the quality values of its Accept header,
	 *         without parameters; the wildcard type when the request names none
	 */
	public MediaType getAccepts() {
		List<MediaType> acceptable = headers == null ? null : headers.getAcceptableMediaTypes();
		if (acceptable == null || acceptable.isEmpty()) {
			return MediaType.WILDCARD_TYPE;
		}
		MediaType preferred = acceptable.get(0);
		return new MediaType(preferred.getType(), preferred.getSubtype());
	}

	/**
	 * @return the media type of the request body without parameters, or null when it has none
	 */
	public MediaType getContentType() {
		MediaType contentType = headers == null ? null : headers.getMediaType();
		return contentType == null ? null : new MediaType(contentType.getType(), contentType.getSubtype());
	}

	/**
	 * @return the security profile of the caller's session (outside JAX-RS: of the request the
	 *         current thread serves), or null when the caller has not signed on
	 */
	public ISecurityProfile getSecurityProfile() {
		if (request == null) {
			return SecurityProfileManager.get().acquire();
		}
		HttpSession session = request.getSession(false);
		return session == null ? null : SecurityProfileManager.get().acquire(session);
	}

	/**
	 * @param functionName the resource method being timed
	 * @return the started timer
	 */
	protected PerfObject startPerfObject(String functionName) {
		return PerfObjectCollector.startNew(getClass().getName() + "." + functionName);
	}

	/**
	 * @param accepts the media type the client accepts
	 * @return an OK response builder that forbids caching
	 */
	protected Response.ResponseBuilder getBuilder(MediaType accepts) {
		CacheControl noCache = new CacheControl();
		noCache.setNoCache(true);
		noCache.setNoStore(true);
		return Response.ok().cacheControl(noCache);
	}

	/**
	 * @param accepts the media type the client accepts
	 * @return a successful standard response without results
	 */
	protected Response generateResponse(MediaType accepts) {
		return generateResponse(accepts, new StandardOutputter(accepts));
	}

	/**
	 * @param accepts the media type the client accepts
	 * @param outputter the outputter of the results
	 * @return a successful standard response
	 * @throws WebApplicationException (HTTP 500) when the response cannot be written
	 */
	protected Response generateResponse(MediaType accepts, StandardOutputter outputter) {
		try {
			String entity = StandardResponseEntity.create().generate(accepts, outputter);
			return getBuilder(accepts).type(outputter.getResponseMediaType()).entity(entity).build();
		} catch (APException exception) {
			ExceptionLogger.log(exception, getClass(), "generateResponse");
			throw new WebApplicationException(exception);
		}
	}

	/**
	 * Reports a failure with HTTP status 500, or 401 and 403 for authentication and other security
	 * failures.
	 * @param accepts the media type the client accepts
	 * @param exception the failure
	 * @param status the status of the failure
	 * @param functionName the resource method that failed
	 * @return the error response
	 */
	protected Response generateExceptionResponse(MediaType accepts, Exception exception, Status status,
			String functionName) {
		return generateExceptionResponse(accepts, exception, status, functionName, Response.Status.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Reports a failure. Security failures are reported as such, whatever status is given.
	 * @param accepts the media type the client accepts
	 * @param exception the failure
	 * @param status the status of the failure
	 * @param functionName the resource method that failed
	 * @param httpStatus the HTTP status of the response
	 * @return the error response
	 */
	protected Response generateExceptionResponse(MediaType accepts, Exception exception, Status status,
			String functionName, Response.Status httpStatus) {
		ExceptionLogger.log(exception, getClass(), functionName);
		Status reported = status;
		Response.Status reportedHttpStatus = httpStatus;
		if (exception instanceof AuthenticationFailedException) {
			reported = Status.AUTHENTICATION_ISSUE;
			reportedHttpStatus = Response.Status.UNAUTHORIZED;
		} else if (exception instanceof com.quatator.security.exception.SecurityException) {
			reported = Status.AUTHORIZATION_ISSUE;
			reportedHttpStatus = Response.Status.FORBIDDEN;
		}
		StandardOutputter outputter = new StandardOutputter(accepts);
		String entity;
		try {
			entity = StandardResponseEntity.create(reported, exception).generate(accepts, outputter);
		} catch (APException unwritable) {
			ExceptionLogger.log(unwritable, getClass(), functionName);
			entity = reported.name();
		}
		return getBuilder(accepts).status(reportedHttpStatus).type(outputter.getResponseMediaType()).entity(entity)
				.build();
	}

	/**
	 * Runs a verifier against this resource.
	 * @param verifierClass the verifier
	 * @param functionName the resource method asking for the verification
	 * @param instantiationInfo the arguments of the verifier's constructor
	 * @throws APException when the verification fails
	 */
	protected void verify(Class<? extends Verifier> verifierClass, String functionName,
			InstantiationInfo instantiationInfo) throws APException {
		PerfObject perfObject = startPerfObject(functionName + ".verify");
		try {
			GenericFactory.create(verifierClass, true, instantiationInfo).verify(this);
		} finally {
			perfObject.stop();
		}
	}
}
