package com.quatator.policyadmin;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.xml.JDOMFactory;
import com.quatator.xml.XMLOutputterFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Default implementation of the PolicyImageRetriever which pulls the policy from the external application. <br>
 */
public class DemoPolicyImageRetriever extends PolicyImageRetriever {

	/** The demo PAS implementation depends on this property being set in the local or server application.properties */
	public static final String PAS_URL_PROPERTY = "PAS_URL";

	private static final Logger LOGGER = LoggingManager.getLogger(DemoPolicyImageRetriever.class.getPackage().getName());

	private static final String ERROR_URL = "/policychange/demoPolicyAdminParams.jsp";

	/**
	 * Pull an existing policy from an external system
	 * 
	 * @param dbConnectionIn  the database connection used when doing local lookup of the
	 *          work item
	 * @param acordLOBCdIn  acord product/LOB code
	 * @param policyNumberIn  external policy number
	 * @param transactionNameIn  name of transaction
	 * @param transactionEffectiveDateIn  date the transaction should align with
	 * @param securityProfileIn  requesting user's security profile
	 * @param requestIn  request object used to determine if new work item 
	 *          or existing work item to newer version Returns the actual
	 *          transaction name which can be used to indicate this value
	 *          and possibly verify the user's security
	 * @return APData holding the new policy
	 * @throws PolicyImageRetrieverException
	 */
	@Override
	public APDataCollection acquirePolicyModRequest(Connection dbConnectionIn,
			String acordLOBCdIn,
			String policyNumberIn,
			String transactionNameIn,
			APDate transactionEffectiveDateIn,
			ISecurityProfile securityProfileIn,
			HttpServletRequest requestIn) throws PolicyImageRetrieverException {
		String newRequestBoolean = requestIn.getParameter("NEW_PAS_REQUEST");

		APDataCollection collection = null;

		if (newRequestBoolean != null && newRequestBoolean.equalsIgnoreCase("true")) {

			Document policyDocument = retrievePolicyImage(policyNumberIn, transactionEffectiveDateIn, transactionNameIn, acordLOBCdIn, requestIn);

			checkForErrors(policyDocument, requestIn);

			Element rootElement = policyDocument.getRootElement();
			String rootElementName = rootElement.getName();

			APDataCollection policyWOFileAttachments = APDOMFactory.createDataCollection(rootElementName);
			policyWOFileAttachments.setDocument(policyDocument);

			int fileAttachmentCount = policyWOFileAttachments.getCount("FileAttachmentInfo");

			for (int ix = 0; ix < fileAttachmentCount + 0; ix++) {
				policyWOFileAttachments.deleteElement("FileAttachmentInfo", 0 );
			}

			collection = createLOBPolicyModRq(rootElementName, policyDocument);
		} else {
			collection = getExistingWorkItem(dbConnectionIn, policyNumberIn, requestIn);
		}
		return collection;
	}

	/**
	 * connect to the PAS simulator server and retrieve a document
	 *
	 * @param policyNumberIn  external policy number
	 * @param endorsementEffectiveDateIn  effective date of the transaction, may be null
	 * @param transactionNameIn  name of transaction
	 * @param lobIn  LOB of the transaction
	 * @param requestIn  the user's request, whose cookies (the session) the call carries
	 * @return Document root element of the require policy
	 */
	private Document retrievePolicyImage(String policyNumberIn, APDate endorsementEffectiveDateIn, String transactionNameIn, String lobIn,
			HttpServletRequest requestIn)  throws PolicyImageRetrieverException {
		BufferedReader in = null;
		URL url;
		URLConnection urlConn;

		SAXBuilder builder = null;

		try {
			String urlString = AppProperties.getAppProperties().getStringProperty(DemoPolicyImageRetriever.PAS_URL_PROPERTY, null);

			if (StringUtilities.isEmpty(urlString)) {
				throw new IllegalStateException("To use the pas simulator, you must define the simulator URL in a property named " + DemoPolicyImageRetriever.PAS_URL_PROPERTY);
			}

			urlString = DemoPolicyImageRetriever.addRequestDataToUrl(policyNumberIn, endorsementEffectiveDateIn, transactionNameIn, lobIn, urlString);

			url = new URL(urlString);
			DemoPolicyImageRetriever.LOGGER.info("Connecting to PAS system using URL:" + urlString);

			urlConn = url.openConnection();
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setAllowUserInteraction(false);
			// The simulator is a page of this program: it answers the signed-in user's session only.
			if (requestIn.getHeader("Cookie") != null) {
				urlConn.setRequestProperty("Cookie", requestIn.getHeader("Cookie"));
			}
			in = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
			builder = JDOMFactory.get().reserveSAXBuilder();
			return builder.build(in);
		} catch (IOException|APException|JDOMException e) {
			ExceptionLogger.log(e, getClass(), "retrievePolicyImage");
			final String msg = "Communication error with the policy admin system. Error message: " + e.getMessage();
			throw new PolicyImageRetrieverException(msg, PolicyImageRetrieverException.REASON_CODE_SYSTEM_ERROR, e);
		} finally {
			JDOMFactory.get().unreserveSAXBuilder(builder);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					ExceptionLogger.log(e, getClass(), "retrievePolicyImage");
				}
			}
		}
	}

	private static String addRequestDataToUrl(String policyNumberIn, APDate effectiveDate, String transactionNameIn, String lobIn, String urlString) throws UnsupportedEncodingException {
		StringBuffer params = new StringBuffer();
		appendNonNullParam("POLICY_NUMBER", policyNumberIn, params);
		appendNonNullParam("TRANSACTION_NAME", transactionNameIn, params);
		if (effectiveDate != null)
			appendNonNullParam("TRANSACTION_EFFECTIVE_DATE", effectiveDate.getStringDate(0), params);
		appendNonNullParam("LOB", lobIn, params);
		urlString += params.toString();
		return urlString;
	}

	private static void appendNonNullParam(String paramName, String paramValue, StringBuffer params) throws UnsupportedEncodingException {
		if (paramValue != null && paramValue.length() > 0) {
			if (params.length() == 0) {
				params.append('?');
			} else {
				params.append('&');
			}
			params.append(paramName);
			params.append('=');
			params.append(URLEncoder.encode(paramValue, "UTF-8"));
		}
	}

	/**
	 * Check the retrieved policy document for error nodes.
	 *
	 * @param policyDocument - the policy document that we might get an error from
	 * @param request - the request object that we can put any needed attributes in
	 */
	private void checkForErrors(Document policyDocument, HttpServletRequest request) throws PolicyImageRetrieverException {
		Element policyRoot = policyDocument.getRootElement();
		if (PolicyAdminSimulator.PAS_ERROR_NODE_NAME.equals(policyRoot.getName())) {
			XMLOutputter xmlOutputter = XMLOutputterFactory.create(" ", true);

			DemoPolicyImageRetriever.LOGGER.severe("Error returned by PAS Simulator");
			DemoPolicyImageRetriever.LOGGER.severe(xmlOutputter.outputString(policyRoot));

			int errorCode = PolicyImageRetrieverException.REASON_CODE_SYSTEM_ERROR;
			Element errorCodeElement = policyRoot.getChild(PolicyAdminSimulator.PAS_ERROR_CODE_NODE_NAME);
			if (errorCodeElement != null) {
				errorCode = Integer.parseInt(errorCodeElement.getText());
			}
			PolicyImageRetrieverException ex = new PolicyImageRetrieverException(policyRoot.getText(), errorCode, ERROR_URL);
			request.setAttribute("EXCEPTION", ex);
			throw ex;
		}

	}

	@Override
	public String getRealizedTransactionName(String requestTransactionName, APDataCollection policy) {
		return requestTransactionName;
	}

	/**
	 * Pull an existing copy of the policy out of the database using the given work item id
	 * Use this method to provide a converting PAS to provide a copy of the policy given
	 * a potentially different policy number in the request file
	 *
	 * @param dbConnectionIn  database connection
	 * @param policyNumberIn  external system policy number
	 * @param request  request for given policy number
	 * @return  policy copy/work item representation
	 * @throws PolicyImageRetrieverException
	 */
	private APDataCollection getExistingWorkItem(Connection dbConnectionIn, String policyNumberIn, HttpServletRequest request) throws PolicyImageRetrieverException {
		try {
			APDOMDBManager dbManager = new APDOMDBManager(dbConnectionIn);
			Integer workItemInteger = new Integer(policyNumberIn);
			APDataCollection existing = dbManager.get(workItemInteger.intValue());
			// An unknown work item is reported as the simulator reports an unknown policy number.
			if (existing == null) {
				throw new APException("Couldn't find work item #" + policyNumberIn);
			}
			return existing;
		} catch (APException | NumberFormatException ex) {
			ExceptionLogger.log(ex, getClass(), "getExistingWorkItem");

			PolicyImageRetrieverException pirEx = new PolicyImageRetrieverException(ex.getMessage(), PolicyImageRetrieverException.REASON_CODE_POLICY_NUMBER_MISMATCH, ERROR_URL);

			request.setAttribute("EXCEPTION", pirEx);
			throw pirEx;
		}
	}
}
