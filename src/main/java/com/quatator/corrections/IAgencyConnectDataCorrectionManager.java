package com.quatator.corrections;

import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.logging.ILog;
import com.quatator.connect.security.UserCredentials;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.shared.APException;

/**
 * Interface contract for an agency connect data correction manager which provides facilities for executing data corrections against a transaction.
 */
public interface IAgencyConnectDataCorrectionManager {

	/**
	 * Executes all system and xarc data corrections  against a transaction
	 * @param sessionId the web session id of the transaction to execute data corrections against.
	 * @param apDataCollection the data collection instance used to execute data corrections upon.
	 * @param statusMessageCollection the status messages collection.
	 * @param identifier identifier Xarc ruleset identifier
	 * @param log Run Log
	 * @param locale locale
	 * @return An integer that indicates the data state of the data collection after data corrections have been executed.
	 * @throws APException May be thrown during the execution of data corrections.
	 */
	public abstract int runValidationAndCorrection(String sessionId, APDataCollection apDataCollection, AgencyConnectStatusMessageCollection statusMessageCollection, String identifier, ILog log, String locale) throws APException;

	/**
	 * Fetches an array of class information about the data corrections that were executed.
	 * @return an array of class name that were executed
	 */
	public abstract ModInfo[] getModInfos();

	/**
	 * Allows for pre-SQ interview inspection/mutation capabilities of the transaction when first starting a new transaction.
	 * @param applicationId the application id of the transaction being inspected/mutated.
	 * @param apDataCollection the data collection that the interview will be run against.
	 * @param userCredentials the security credentials of the user executing the interview.
	 * @param statusMessageCollection the status messages collection.
	 * @param log Run Log
	 * @param locale locale
	 * @return An integer that indicates the data state of the data collection after pre-SQ inspection/mutation has completed.
	 * @throws APException May be thrown during the pre-SQ data inspection/mutation process.
	 */
	public abstract int prepareForInterview(String applicationId, APDataCollection apDataCollection, UserCredentials userCredentials, AgencyConnectStatusMessageCollection statusMessageCollection, ILog log, String locale) throws APException;
}
