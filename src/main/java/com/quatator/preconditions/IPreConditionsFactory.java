package com.quatator.preconditions;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.product.VersionKey;
import com.quatator.shared.APException;
import com.quatator.webshared.APSession;

import javax.servlet.http.HttpServletRequest;

/**
 * This is the pre-conditions factory interface.
 */
public interface IPreConditionsFactory
{
/**
 * Returns the CreateParams object to be used to create an instance of the
 * <code>PreConditions</code> classed managed by this Factory.
 * 
 * @return  An instance of PreConditionsCreateParams or a subclass if this
 *          Factory wishes to extend the behavior of this processor.
 */
    public PreConditionsCreateParams getCreateParams(VersionKey versionKey);

/**
 * Creates a PreCondition instance given a particular state string.
 * 
 * @param stateString A string representing the state of the PreConditions
 *                    instance that is to be created.
 *                    
 * @return An instance of PreConditions reconstituted from the state stored in
 *         <code>stateString</code>.   
 */
    public PreConditions create(String stateString);

/**
 * Creates a new PreConditions instance based on the passed VersionKey.
 * 
 * @param versionKey  The VersionKey object which uniquely identifies the
 *                    PreConditions instance to be created.
 * 
 * @return A new instance of PreConditions initialized using the specified
 *         VersionKey.
 */
    public PreConditions create(VersionKey versionKey);

/**
 * Creates a new PreConditions instance based on the passed VersionKey.
 * 
 * @param dataCollection
 *            Data collection used by the deriving classes for initializing
 *            an instance of PreConditions object.
 * 
 * @param versionKey
 *            The VersionKey object which uniquely identifies the PreConditions
 *            instance to be created.
 * 
 * @return A new instance of PreConditions initialized using the specified
 *              VersionKey.
 */
    public PreConditions create(VersionKey versionKey,
            APDataCollection dataCollection);

/**
 * Creates a new PreConditions instance based on the passed servlet request.
 * 
 * @param versionKey
 *            The VersionKey object which uniquely identifies the PreConditions
 *            instance to be created.
 * @param request
 *            The servlet request containing data that may be used to populate
 *            the created PreConditions object.
 * @param session
 *            The session that represents a particular instance of the APServer
 *             application.
 * 
 * @return  A new instance of PreConditions initialized using the specified
 *          servlet request containing data that may be used to populate the
 *          created PreConditions object.
 * 
 * @throws APException
 */
    public PreConditions create(VersionKey versionKey,
            HttpServletRequest request, APSession session)
            throws APException;

/**
 * Creates a new PreConditions instance based on the passed conversion step data.
 * 
 * @param dataCollection
 *            Data collection used by the deriving classes for initializing an
 *            instance of PreConditions object.
 * @param versionKey
 *            The VersionKey object which uniquely identifies the PreConditions
 *            instance to be created.
 * @param conversionStepData
 *            The conversion step data.
 * 
 * @return  A new instance of PreConditions initialized using the specified
 *          conversionStepData.
 * 
 * @throws APException
 */
    public PreConditions create(VersionKey versionKey,
            APDataCollection dataCollection, AgencyConnectConversionStepData conversionStepData)
            throws APException;
}
