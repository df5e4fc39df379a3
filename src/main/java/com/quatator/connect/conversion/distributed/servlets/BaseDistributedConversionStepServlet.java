/*
 * Runs one distributed conversion step over HTTP. doPost gets the step data, sets the locale and
 * logging context, establishes a security profile, hands the data to processConversionStep and
 * writes the returned data back as ACORD XML, or as multipart/related when related messages are
 * attached. Subclasses override processConversionStep; the default only echoes its input. An
 * APException is answered with status 200 and its message inside the XML, while a RuntimeException
 * gets 500. Thread-local storage is cleared after every request, so per-thread state set here does
 * not carry over to the next request on a pooled thread.
 */
package com.quatator.connect.conversion.distributed.servlets;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.multipart.Message;
import com.quatator.connect.multipart.MultiPartMessage;
import com.quatator.connect.multipart.MultipartRoot;
import com.quatator.connect.multipart.Utility;
import com.quatator.connect.security.UserCredentials;
import com.quatator.id.Id;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.CharacterEncoding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;

public class BaseDistributedConversionStepServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public BaseDistributedConversionStepServlet() {
		super();
	}

	private static final Logger LOGGER = LoggingManager
			.getLogger(BaseDistributedConversionStepServlet.class.getPackage()
					.getName());

	@Override
	protected final void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		final String funcName = "doPost";

		// The performance transaction opened here is closed in the finally block, whether the step
		// succeeds or fails.
		long performanceTranId = PerfObjectCollector.beginTran();
		PerfObject perfObject = PerfObjectCollector.startNew(getClass()
				.getName()
				+ '.'
				+ funcName);

		// Step data already placed on the request under TurnstileStepData is used as is; only when
		// it is absent is the request body parsed.
		AgencyConnectConversionStepData stepRequestData = (AgencyConnectConversionStepData) request
				.getAttribute("TurnstileStepData");

		try {
			if (stepRequestData == null) {
				stepRequestData = new AgencyConnectConversionStepData(
						request.getInputStream());
			}
			// Set character encoding to configured value.
			request.setCharacterEncoding(CharacterEncoding.get()
					.getCharacterEncoding());

			LocaleStore.setLocale(LocaleFactory.get().acquireLocale(request));

			LoggingContext loggingContext = LoggingContextStore
					.getLoggingContext();
			// An existing context is reused, but it is rebound to this request and response when
			// it still holds a different request object.
			if (loggingContext == null) {
				loggingContext = new LoggingContext(request, response);
				LoggingContextStore.setLoggingContext(loggingContext);
			} else {
				HttpServletRequest existingRequest = loggingContext
						.getRequest();
				if (existingRequest != request) {
					loggingContext.setRequest(request);
					loggingContext.setResponse(response);
				}
			}

			// Using the conversion GUID as the transaction id ties this request's log entries to
			// the conversion.
			loggingContext.setTransactionId(new Id(stepRequestData.getConversionGUID()));

			establishSecurityProfile(stepRequestData, request, response);

			ISecurityProfile securityProfile = stepRequestData.getSecurityProfile();
			
			// The user id is logged only when both a profile and its subject are present;
			// anonymous steps keep the context's existing user id.
			if(securityProfile!=null){
				ISubject subject = securityProfile.getSubject();
				
				if(subject!=null){		
					loggingContext.setUserId(subject.getLoginId());
				}
			}

			
			AgencyConnectConversionStepData stepResponseData = processConversionStep(stepRequestData);

			setHttpResponseFromConversionStepData(request, response,
					stepResponseData, null, null, this);

		} catch (APException apException) {
			// The response is built from the request data, so any messages already in it are
			// returned along with the error.
			ExceptionLogger.log(apException, this.getClass(), funcName);
			setHttpResponseFromConversionStepData(request, response,
					stepRequestData, apException, null, this);
			return;

		} catch (RuntimeException rtException) {
			// stepRequestData can still be null here if parsing the body failed; the response
			// writer then builds placeholder data.
			ExceptionLogger.log(rtException, this.getClass(), funcName);
			setHttpResponseFromConversionStepData(request, response,
					stepRequestData, null, rtException, this);
			return;

		} finally {
			// Runs on success and on both caught exception types, so locale, logging context and
			// other thread-local values never outlive the request.
			ThreadLocalStorage.clearAll();
			perfObject.stop();
			PerfObjectCollector.endTran(performanceTranId);
		}
	}

	/**
	 * Looks for a profile in three places, in this order: the existing session, with no new
	 * session created; a profile stored on the request under SECURITY_PROFILE_ID; and one built
	 * from the credentials in the step data. If all three give nothing, null is stored on the step
	 * data.
	 */
	protected void establishSecurityProfile(
			AgencyConnectConversionStepData stepRequestData,
			HttpServletRequest request, HttpServletResponse response)
			throws com.quatator.security.exception.SecurityException {

		PerfObject perfObj = PerfObjectCollector.startNew(getClass().getName()
				+ ".establishSecurityProfile");

		try {
			/* Attempt to acquire a previously obtained security profile. */
			ISecurityProfile securityProfile = SecurityProfileManager.get()
					.acquire(request.getSession(false));
			if (securityProfile == null) {
				// Check if a profile was created earlier
				securityProfile = (ISecurityProfile) request
						.getAttribute("SECURITY_PROFILE_ID");
				if (securityProfile == null) {
					/* Build profile from the supplied user credentials */
					UserCredentials userCredentials = stepRequestData
							.getUserCredentials();
					if (!userCredentials.isEmpty()) {
						securityProfile = userCredentials.buildProfile(request,
								response);
					}
				}
			}
			stepRequestData.setSecurityProfile(securityProfile);
		} finally {
			perfObj.stop();
		}
	}

	/**
	 * Default echo step: the output becomes the input stream, and one informational status message
	 * is added under the step's name.
	 */
	protected AgencyConnectConversionStepData processConversionStep(
			AgencyConnectConversionStepData stepData) throws APException {
		final String funcName = "processConversionStep";
		LOGGER.logp(
				Level.WARNING,
				"BaseDistributedConversionStepServlet",
				"processConversionStep",
				"This method should be overridden unless you really want an echo service");
		/* Merely echo out the input stream as the output stream */
		stepData.setOutputStream(stepData.getInputStream());
		/* Add an informational status message */
		AgencyConnectStatusMessageCollection msgs = stepData
				.getStatusMessageCollections();
		msgs.add("This merely copies the input stream to the output stream as a test",
				1, 1, stepData
						.getStepName());
		return stepData;
	}

	/**
	 * Static, so the servlet instance is passed in as uploadWriter, which lets a subclass's
	 * sendErrorUIResponse handle the error case in a redirect.
	 */
	private static void setHttpResponseFromConversionStepData(
			HttpServletRequest request, HttpServletResponse response,
			AgencyConnectConversionStepData stepData, APException apException,
			RuntimeException rtException, BaseDistributedConversionStepServlet uploadWriter)
			throws ServletException, IOException {
		// The status is 500 only for a runtime exception; an APException still gets 200, and the
		// client sees the failure in the status messages.
		if (null != rtException) /*
								 * This implies a runtime exception occurred
								 * setting HTTP response status code to 500
								 */
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		else
			response.setStatus(HttpServletResponse.SC_OK); /* Setting HTTP code 200 */
		// Placeholder data with Unknown step name, GUID and descriptor still lets a well-formed
		// XML response be built.
		if (null == stepData) /*
								 * This would imply a very early error occurred
								 * loading and converting the input stream
								 */
		{
			try {
				stepData = new AgencyConnectConversionStepData();
				String Unknown = "Unknown";
				stepData.setStepName(Unknown);
				stepData.setConversionGUID(Unknown);
				stepData.setConversionProcessDescriptor(Unknown);
			} catch (Exception e) {
				response
						.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
								"Could not create AgencyConnectConversionStepData instance");
				return;
			}
		}

		String reponseURL = stepData.getWebAppExistingSessionUrl();
		// Redirect applies only when a URL is set and the step asks for it; on an APException the
		// error UI response is sent instead. The return skips the XML body in both cases.
		if (reponseURL != null && stepData.getShouldRedirectClientExistingAppURL()) {
			if (null == apException)
				response.sendRedirect(reponseURL);
			else 
                uploadWriter.sendErrorUIResponse(request, response, apException);
            return;
		}

		/*
		 * If status messages were not added in the step's process, add a
		 * generic status message
		 */
		AgencyConnectStatusMessageCollection msgs = stepData
				.getStatusMessageCollections();
		// A generic system error is added only when the step produced no messages of its own;
		// doPost never passes both exceptions, so at most one is used.
		if (0 == msgs.getCount()) {
			if (null != rtException)
				msgs
						.addSystemError(rtException.getMessage(), stepData.getStepName());
			else if (null != apException)
				msgs
						.addSystemError(apException.getMessage(), stepData.getStepName());
		}

		Document responseXML = stepData.buildDOM();
		XMLOutputter xmlOutputter = new XMLOutputter();
		String responseXMLAlaString = xmlOutputter.outputString(responseXML);

		OutputStream responseOutputStream = response.getOutputStream();
		// assume multi-part message if more than 0 attachments
		if (0 < stepData.getRelatedMessages().size()) {
			AppProperties appProperties = AppProperties.getAppProperties();
			String strBoundary = appProperties.getStringProperty(
					"AGENCYCONNECT_MULTIPART_RESPONSE_BOUNDARY",
					"AgencyConnectBoundary");
			response.setContentType("multipart/related; boundary="
					+ strBoundary);
			Message root = new Message(responseXMLAlaString.getBytes("UTF-8"),
					MultipartRoot.ACORD_XML.getContentId(),
					MultipartRoot.ACORD_XML.getContentType(),
					MultipartRoot.ACORD_XML.getContentDescription());
			MultiPartMessage multiPartMessage = new MultiPartMessage(root,
					stepData.getRelatedMessages());
			Utility.setMultiPartResponse(response, strBoundary,
					multiPartMessage, true);
		} else {
			// Without attachments, the XML is written as text/xml in the configured encoding, the
			// same one declared on the response.
			response.setContentType("text/xml");
			response.setCharacterEncoding(CharacterEncoding.get()
					.getCharacterEncoding());
			/* Write the ACORD XML to the HTTP response stream */
			responseOutputStream.write(responseXMLAlaString.getBytes(CharacterEncoding.get()
					.getCharacterEncoding()));
		}

	}

    /**
     * Default error response: HTTP 500 with the exception's message. Subclasses may override it to
     * render their own error page.
     */
    protected void sendErrorUIResponse(HttpServletRequest request,
            HttpServletResponse response, Exception ex) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex
				.getMessage());
    }
}
