package com.quatator.policyadmin;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.visitor.StandardAttributeRemover;
import com.quatator.factory.GenericFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Document;

/**
 * Implementing class should override acquirePolicyModRequest with
 * functionality for retrieving a policy from the external application, and
 * convert/map the data into a mod request data for the desired transaction. <br>
 * <br>
 */
public abstract class PolicyImageRetriever {

	/** Name of the location aggregate element */
	private static final String LOCATION_TAG_NAME = "Location";

	/** Class name of the class to use to retrieve policy data from an external system */
	private static final String POLICY_IMAGE_CLASS = "POLICY_IMAGE_CLASS";

	/**
	 * Static factory method to create an instance of an PolicyImageRetriever
	 *  implementation.
	 *
	 * @param originatingAPCommandIn  command linking the developer into the
	 *   APFramework
	 * @return PolicyImageRetriever instance
	 */
	public static PolicyImageRetriever createInstance(APCommand originatingAPCommandIn) {
		try {
			PolicyImageRetriever anInstance = (PolicyImageRetriever) GenericFactory.create(POLICY_IMAGE_CLASS, DemoPolicyImageRetriever.class.getName());
			anInstance.originatingAPCommand = originatingAPCommandIn;
			return anInstance;
		} catch (APException apException) {
			throw new RuntimeException(apException);
		}
	}

	/** Command linking the developer into the APFramework */
	protected APCommand originatingAPCommand;

	/**
	 * Override with functionality for retrieving a policy from the external
	 * application, and convert/map the data into a mod request data for the
	 * desired transaction.
	 *
	 * If there is an error, it should be because there is an error on core
	 * system side. The core system is NOT checking for user security.
	 *
	 * Exceptions should include redirect to the jsp's.
	 *
	 * @param dbConnectionIn  the database connection used when doing local lookup of the
	 *          work item
	 * @param acordLOBCdIn  acord product/LOB code
	 * @param policyNumberIn  external policy number
	 * @param transactionNameIn  name of transaction
	 * @param transactionEffectiveDateIn  date the transaction should align with
	 * @param securityProfileIn  requesting user's security profile
	 * @param request  request object used to determine if new work item 
	 *          or existing work item to newer version Returns the actual
	 *          transaction name which can be used to indicate this value
	 *          and possibly verify the user's security
	 * @return APData holding the new policy
	 * @throws PolicyImageRetrieverException
	 */
	public abstract APDataCollection acquirePolicyModRequest(Connection dbConnectionIn,
			String acordLOBCdIn,
			String policyNumberIn,
			String transactionNameIn,
			APDate transactionEffectiveDateIn,
			ISecurityProfile securityProfileIn,
			HttpServletRequest request) throws PolicyImageRetrieverException;

	/**
	 * This is for developers to override if they need access to the policy image
	 * in order to determine if the transaction has been customized for some
	 * non-default requirement and return that customized transaction.
	 * By default, it returns the transaction name that was passed as a parameter
	 *
	 * @param requestTransactionName -  the transaction name that was originally passed in the request
	 * @param policy - in case policy image is needed to determine name
	 */
	public String getRealizedTransactionName(String requestTransactionName, APDataCollection policy) {
		return requestTransactionName;
	}

	/**
	 * Create a mod request data collection from a policy document.
	 *
	 * @param apDataCollectionName - policy data collection name
	 * @param policyImageXMLDocument - policy XML document
	 * @return the mod request data collection
	 */
	protected static APDataCollection createLOBPolicyModRq(String apDataCollectionName,
			Document policyImageXMLDocument) {

		APDataCollection apData = APDOMFactory.createDataCollection(apDataCollectionName);

		apData.setDocument(policyImageXMLDocument);

		/* re-sequence the location aggregates of personal auto documents */
		if (apDataCollectionName.startsWith("PersAuto")) {
			PolicyImageRetriever.resequenceLocationAggregates(apData);
		}

		//remove all "quatator" attributes anywhere in the doc
		IAPDataCollectionVisitor standardAttributeRemover = new StandardAttributeRemover();
		apData.accept(standardAttributeRemover);

		/* Only when the collection has ModInfo meta info are the id attributes updated
		 * and the original document snapshot taken.
		 */
		Map.Entry<String, APDOMMetaInfo> entry = APDOMFactory.findFirstMetaInfoLike(apDataCollectionName, "ModInfo");
		if (entry != null) {
			apData.updateIdAttributes(null, null);
			apData.setOriginalDocument(apData.getDocument().clone());
		}
		apData.commit();

		return apData;
	}

	/**
	 * 
	 * Re-sequence the location aggregates so they are appended back in their original order
	 * 
	 * @param apData - APData node we will reset aggregates on.
	 */
	private static void resequenceLocationAggregates(APDataCollection apData) {
		int locationCount = apData.getCount(LOCATION_TAG_NAME);
		Aggregate[] aggregate = new Aggregate[locationCount];

		int ix = 0;
		// Copy the location aggregates, then remove them from the xml
		for (ix = 0; ix < locationCount; ix++) {
			final int[] indexArray = { ix };
			aggregate[ix] = new  Aggregate();
			aggregate[ix].acquireFrom(apData, LOCATION_TAG_NAME, indexArray);
		}
		for (ix = 0; ix < locationCount; ix++) {
			apData.deleteElement(LOCATION_TAG_NAME, 0);
		}
		// re-sequence the aggregates back starting with index 0.
		for (ix = 0; ix < locationCount; ix++) {
			Aggregate copy = (Aggregate) aggregate[ix].clone();
			copy.appendTo(apData, "", null);
		}
	}

}
