package com.quatator.policyadmin;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.APDate;
import com.quatator.xml.XMLOutputterFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Simple mock policy for demo use. This servlet gets a work item id (as the policy number), effective date,
 * transaction name and lob name as request parameters, looks up the work item from the database to return a policy,
 * and generates the type of policy request message that the transaction requires.
 * <br>Request parameters:
 * <ul><li>POLICY_NUMBER - "policy number" (actually work item id)</li>
 * <li>TRANSACTION_EFFECTIVE_DATE - the date time for the returned policy image</li>
 * <li>TRANSACTION_NAME - name of transaction to create the returned policy for</li>
 * <li>LOB - the lob of the transaction</li>
 * </ul>
 */
public class PolicyAdminSimulator extends APBaseServlet {
	private static final long serialVersionUID = -7185532272222115890L;

	private static final Logger LOGGER = LoggingManager.getLogger(PolicyAdminSimulator.class.getPackage().getName());

	/** element name to add to document to indicate error for PASSIM */
	public static final String PAS_ERROR_NODE_NAME = "PASError";
	public static final String PAS_ERROR_CODE_NODE_NAME = "ErrorCode";

	public static final String POLICY_NUMBER = "POLICY_NUMBER";
	public static final String EFFECTIVE_DATE = "TRANSACTION_EFFECTIVE_DATE";
	public static final String TRANSACTION_NAME = "TRANSACTION_NAME";
	public static final String LOB = "LOB";

	public PolicyAdminSimulator() {
		super();
	}

	/**
	 * Process incoming HTTP POST requests
	 * throws ServletException if the request encounters difficulty
	 * throws IOException if the output stream cannot be obtained
	 * param request object that contains the request the client has made of the servlet 
	 * param response object that contains the response the servlet sends to the client 
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doGet(request, response);
	}

	/**
	 * Process incoming HTTP GET requests
	 * throws ServletException if the request encounters difficulty
	 * throws IOException if the output stream cannot be obtained
	 * param request object that contains the request the client has made of the servlet 
	 * param response object that contains the response the servlet sends to the client 
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.setHTTPResponseFields(response, "text/xml");

		try {
			String policyNumber = this.extractPolicyNumber(request);
			String lob = extractLOB(request);
			APDate effectiveDate = this.extractEffectiveDate(request);
			if (effectiveDate != null) {
				PolicyAdminSimulator.LOGGER.fine("Calling the policy admin server for work item #" + policyNumber + " on effective date " + effectiveDate.getStringDate());
			}

			Document policy = this.retrievePolicy(policyNumber);

			String transactionName = this.extractTransactionName(request);

			Document modRequest = this.transformPolicy(policy, policyNumber, effectiveDate, transactionName, lob);

			this.addPolicyToResponse(modRequest, response);
		} catch (InvalidDateException | InvalidPolicyNumberException | UnsupportedTransactionTypeException | PolicyMismatchedWithTransactionException ex) {
			ExceptionLogger.log(ex, getClass(), "doGet");
			this.returnErrorDocument(ex, response);
		}
	}

	/**
	 * Pull the request parameter of the policy number out of the request
	 *
	 * @param aRequest
	 * @return  policy number
	 */
	private String extractPolicyNumber(HttpServletRequest aRequest) {
		return aRequest.getParameter(PolicyAdminSimulator.POLICY_NUMBER);
	}

	/**
	 * Pull the request parameter of the transaction name out of the request
	 *
	 * @param aRequest
	 * @return  transaction name
	 */
	private String extractTransactionName(HttpServletRequest aRequest) {
		return aRequest.getParameter(PolicyAdminSimulator.TRANSACTION_NAME);
	}

	/**
	 * Pull the request parameter of the LOB out of the request
	 *
	 * @param aRequest
	 * @return  LOB
	 */
	private String extractLOB(HttpServletRequest aRequest) {
		return aRequest.getParameter(PolicyAdminSimulator.LOB);
	}

	/**
	 * Convert the effective date request parameter into APDate
	 * 
	 * @param aRequest
	 * @return  APDate representing the effective date
	 */
	private APDate extractEffectiveDate(HttpServletRequest aRequest) throws InvalidDateException {
		String effectiveDateString = aRequest.getParameter(PolicyAdminSimulator.EFFECTIVE_DATE);
		if (BaseValidator.checkIsEmpty(effectiveDateString)) {
			return null;
		}
		try {
			APDate effectiveDate = new APDate(effectiveDateString, 0);

			Calendar calYearAgo = Calendar.getInstance();
			calYearAgo.add(Calendar.DATE, -365);

			Calendar calYearAhead = Calendar.getInstance();
			calYearAhead.add(Calendar.DATE, 365);

			Calendar calEffectiveDate = effectiveDate.get();

			if (calYearAgo.after(calEffectiveDate)) {
				throw new InvalidDateException("Effective dates further back than one year are not supported. Effective date entered: '" + effectiveDate.getStringDate() + "'");
			} else if (calYearAhead.before(calEffectiveDate)) {
				throw new InvalidDateException("Effective dates further ahead than one year are not supported. Effective date entered: '" + effectiveDate.getStringDate() + "'");
			}

			return effectiveDate;
		} catch (ParseException e) {
			throw new InvalidDateException(effectiveDateString + " is not a valid date");
		} catch (NullPointerException e) {
			throw new InvalidDateException(effectiveDateString + " is not a valid date");
		}
	}

	/**
	 * Use the work item ID provided as the policy# in the request to pull a copy
	 * of the polciy from the database
	 *
	 * @param policyNumber
	 * @return  copy of policy work item data
	 * @throws InvalidPolicyNumberException
	 */
	private Document retrievePolicy(String policyNumber) throws InvalidPolicyNumberException {
		int workItemId;
		try {
			workItemId = Integer.parseInt(policyNumber);
		} catch (NumberFormatException ex) {
			throw new InvalidPolicyNumberException(policyNumber + " is not a valid policy number (work item id)");
		}

		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			APDOMDBManager xmlManager = new APDOMDBManager(dra.getConnection(true));
			APDataCollection apData = xmlManager.get(workItemId);
			if (apData == null) {
				throw new InvalidPolicyNumberException("Couldn't find work item #" + workItemId);
			} else {
				return apData.getDocument();
			}
		} catch (APException | SQLException ex) {
			ExceptionLogger.log(ex, getClass(), "retrievePolicy");
			throw new InvalidPolicyNumberException("Unable to load policy (work item) # " + workItemId);
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	/**
	 * Convert a copy of an application work item into a mod request for the
	 * transaction
	 *
	 * @param policy
	 * @param policyNum
	 * @param effectiveDate
	 * @param transactionName
	 * @param lob
	 * @throws PolicyMismatchedWithTransactionException
	 * @throws UnsupportedTransactionTypeException
	 */
	private Document transformPolicy(Document policy,
			String policyNum, APDate effectiveDate,
			String transactionName, String lob)
					throws PolicyMismatchedWithTransactionException,
					UnsupportedTransactionTypeException {
		// First find the type of incoming mod request and replace with the target mod request
		Element rootElement = policy.getRootElement();
		rootElement.detach();

		// find the type of mod request this transaction expects
		String modRequestName = null;
		Transaction targetTransaction = null;
		try {
			targetTransaction = TransactionDefinitionManager.getTransaction(transactionName);
			modRequestName = targetTransaction.getTarget();
		} catch (IllegalArgumentException runtimeException) {
			ExceptionLogger.log(runtimeException, getClass(), "transformPolicy");
		}

		if (modRequestName == null) {
			throw new UnsupportedTransactionTypeException(transactionName + " is not currently supported");
		}
		//Check the product lob that the given transaction supports
		final String tranLOB = targetTransaction.getLob();
		if (!tranLOB.equals(lob)) {
			throw new UnsupportedTransactionTypeException("The transaction named: '" + transactionName
					+ "' supports the lob '"
					+ tranLOB + "'. The LOB of this policy request: '" + lob + "' is not supported by this transaction.");
		}

		PolicyAdminSimulator.LOGGER.finer("Creating a new " + modRequestName + " message.");
		rootElement.setName(modRequestName);
		Document modReqDocument = new Document(rootElement);

		//Construct a data collection to change the policy number and effective date.
		APDataCollection collection = new APDataCollection(modRequestName, modReqDocument);
		PolicyType policyType = new PolicyType(collection);

		try {
			collection.setFieldValue(policyType.getPolicyAggregateElementPath() + ".PolicyNumber", "POL" + policyNum);
			PolicyAdminSimulator.LOGGER.finer("Policy number is " + policyNum);
		} catch (IllegalArgumentException mostProbablyTheWrongPolicyTypeDerived) {
			String errMsg = "Mismatch between policy data type and LOB/Transaction derived. Policy type: " +
					policyType.toString() + ", transaction id: " + targetTransaction.getId();
			throw new PolicyMismatchedWithTransactionException(errMsg, mostProbablyTheWrongPolicyTypeDerived);
		}

		if (effectiveDate != null) {
			collection.setFieldValue("TransactionEffectiveDt", effectiveDate.getStringDate());
		}

		return modReqDocument;

	}

	/**
	 * wire the newly constructed mod request object into the servlet response
	 *
	 * @param modRequest
	 * @param response
	 * @throws IOException
	 */
	private void addPolicyToResponse(Document modRequest, HttpServletResponse response) throws IOException {
		XMLOutputter outputter = new XMLOutputter();
		outputter.output(modRequest, response.getOutputStream());

	}

	/**
	 * write an error document describing the given exception into the servlet response
	 *
	 * @param ex
	 * @param response
	 * @throws IOException
	 */
	private void returnErrorDocument(Exception ex, HttpServletResponse response) throws IOException {
		Element errorElement = new Element(PAS_ERROR_NODE_NAME);
		errorElement.setText(ex.getMessage());
		if (ex instanceof InvalidDateException) {
			Element errorCodeElement = new Element(PAS_ERROR_CODE_NODE_NAME);
			errorElement.addContent(errorCodeElement);
			errorCodeElement.setText("" + PolicyImageRetrieverException.REASON_CODE_INVALID_EFFECTIVE_DATE);
		} else if (ex instanceof InvalidPolicyNumberException) {
			Element errorCodeElement = new Element(PAS_ERROR_CODE_NODE_NAME);
			errorElement.addContent(errorCodeElement);
			errorCodeElement.setText("" + PolicyImageRetrieverException.REASON_CODE_POLICY_NUMBER_MISMATCH);
		}

		XMLOutputter outputter = XMLOutputterFactory.create("", true);
		outputter.output(errorElement, response.getOutputStream());

	}

	private static class InvalidDateException extends Exception {
		private static final long serialVersionUID = 1416151554958168555L;

		private InvalidDateException(String message) {
			super(message);
		}
	}

	private static class InvalidPolicyNumberException extends Exception {
		private static final long serialVersionUID = 6464138394513200238L;

		private InvalidPolicyNumberException(String message) {
			super(message);
		}
	}

	private static class UnsupportedTransactionTypeException extends Exception {
		private static final long serialVersionUID = 3963321407384541221L;

		private UnsupportedTransactionTypeException(String message) {
			super(message);
		}
	}

	private static class PolicyMismatchedWithTransactionException extends Exception {
		private static final long serialVersionUID = 3963321407384543321L;

		private PolicyMismatchedWithTransactionException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
