package com.quatator.account.impl;

import com.quatator.account.model.IAccountTransformManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.transform.TransformerResourceProvider;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class AccountWorkItemTransformManager.
 */
public class AccountWorkItemTransformManager implements IAccountTransformManager {

	/** The LOGGER. */
	private static final Logger LOGGER = LoggingManager.getLogger(AccountWorkItemTransformManager.class.getPackage().getName());
	 
	/** The Constant MISC_PARTY_ROLE_CD_PATH. */
	private static final String MISC_PARTY_ROLE_CD_PATH = "MiscParty.MiscPartyInfo.MiscPartyRoleCd"; //$NON-NLS-1$
	
	/**
	 * Pre Copy - Contains any necessary cleansing
	 * ISO contains a zero or more relationship between Account and Location
	 * ACORD contains a one or more relationship. To provide a cleaner transition between the two,
	 * all locations from the Work Item will be removed, if the operation requested is DOWNFILL.
	 * this will allow the returning transaction to assume all locations found in the returning
	 * transaction are in fact, new. Any locations not returned in the transform will have to be
	 * re added to the transaction as it is important not to lose vehicles, drivers etc.
	 * 
	 * @param sourceData
	 *            the APData structures used in the "from" side of the copy operation.
	 * @param targetData
	 *            the APData structures used in the "to" side of the copy operation.
	 */
	@Override
	public void preCopy(APDataCollection sourceData,
			APDataCollection targetData, Transaction sourceTransaction,
			Transaction targetTransaction, final int fillDirection) {
		// 2 is the downfill direction
		if(fillDirection == 2){
			// Repeats until no Location remains, so the result does not depend on how many
			// elements one delete call removes.
			while(targetData.getCount("Location") > 0){
				targetData.deleteElementIfExists("Location");
			}
		}
		
	}

	/**
     * Manages the copying of an entity.
     * Entity is copied across based on a provided map file.
     * @param sourceData
     *            the APData structures used in the "from" side of the copy operation.
     * @param targetData
     *            the APData structures used in the "to" side of the copy operation.
     * @param sourceTransaction
     *            the transaction definition source used.
     * @param targetTransaction
     *            the transaction definition target used.
     * @param fillDirection
     *            tells us what direction the copy is happening in.
	 * @throws APException
	 */
	@Override
	public void copyEntity(APDataCollection sourceData,
			APDataCollection targetData, Transaction sourceTransaction,
			Transaction targetTransaction, final int fillDirection) throws APException {
		IAPDataCollectionTransformer transformer = null;
		// This initial value is overwritten in both branches below.
		TargetFormat format = TargetFormat.ACORDWorkItemUpFill;
		
        try {
            // A lookup failure is only logged at FINE. The transformer then stays null, the copy
            // is skipped, and the target keeps its current document.
            TransformerResourceProvider provider = (TransformerResourceProvider)ResourceProvider.getResourceProvider(ResourceType.TRANSFORMER); 
            
            if (fillDirection == 2) {
                format = TargetFormat.ACORDWorkItemDownFill;
                transformer = provider.getByLOB(targetTransaction.getLobCode(), format);
            } else {
                format = TargetFormat.ACORDWorkItemUpFill;
                transformer = provider.getByLOB(targetTransaction.getLobCode(), format);
            }
        } catch (ResourceException resourceException) {
            // Notify the developers that a provider may not be found. This is not considered
            // an error condition since this method is called for all LOBs.
        	LOGGER.log(Level.FINE, resourceException.getMessage(), resourceException);
        }

        if (transformer != null) {
            try {
            	// The target document is replaced by a clone of the source's document, so the
            	// transform edits a copy and the source is unchanged. Whatever the target held
            	// before, including what preCopy left, is discarded.
            	targetData.setDocument(((APDataCollection)sourceData.clone()).getCurrentDocument());
            	transformer.transform(targetData, format, null);
			} catch (APDataCollectionTransformationException e) {
				throw new APException(e);
			}
        }
	}

	/**
	 * Post Copy - no cleansing is needed after the copy.
	 * 
	 * @param sourceData
	 *            the APData structures used in the "from" side of the copy operation.
	 * @param targetData
	 *            the APData structures used in the "to" side of the copy operation.
	 */
	@Override
	public void postCopy(APDataCollection sourceData,
			APDataCollection targetData, Transaction sourceTransaction,
			Transaction targetTransaction, final int fillDirection) {
		// Nothing to do here.
	}

	/**
	 * This method will look at the MiscParty element, and remove any instances that do not contain a MiscPartyRoleCd.
	 * All other miscparties will remain intact.
	 * 
     * @param acordData The ACORD Data collection
     */
	@Override
	public void executeDataCleanup(APDataCollection acordData) {
		
		int miscPatyCnt = acordData.getCount("MiscParty");
		
		// Walks from the last index down, so a delete shifts only entries already checked. With
		// three parties, deleting index 1 moves the old index 2 to 1, and that entry has already
		// been visited.
		for(int ix = miscPatyCnt-1; ix >= 0; --ix)
		{
			// A missing role code yields the null default, which marks the party for removal.
			if(acordData.getFieldValue(MISC_PARTY_ROLE_CD_PATH, ix, null) == null)
			{
				acordData.deleteElement("MiscParty", ix);
			}
		}	
	}
}
