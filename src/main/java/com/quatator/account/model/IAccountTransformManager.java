package com.quatator.account.model;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;

/**
 * This interface defines the requirements for an account entity to work item entity transform manager. 
 * Most LOB's will use the default account entity to work item entity transformer and not need this interface.
 * LOB's that have an account entity that is significantly different from their media work item entity
 * should implement this interface so they can transform to/from the account and work item.
 *
 */
public interface IAccountTransformManager {

	/**
	 * Direction values passed as upOrDownTransform to preCopy, copyEntity and postCopy. UPFILL
	 * copies into the account entity and DOWNFILL copies out of it. These are plain int constants,
	 * so the compiler does not restrict the parameter to these two values, and any branching on
	 * them must handle other numbers itself. Only copyEntity declares APException. The other steps
	 * must handle failures internally or throw unchecked exceptions.
	 */
	public final static int UPFILL = 1; 	// Transform to accountEntity
	/**
	 * Must stay distinct from UPFILL, since implementations tell the direction apart by this value
	 * alone.
	 */
	public final static int DOWNFILL = 2;	// Transform from accountEntity
	
	/**
	 * The preCopy models user action with an entity radio button selection. 
	 * For example, if there are (2) options of GARAGING_LOCATION, EMPLOYEE, the preCopy might handle this case:
	 * <li>
	 * The user selected a GARAGING_LOCATION radio button, then selected the EMPLOYEE radio button. 
	 * We need to remove any previous association with an existing Employee... so other qs don't attempt to associate.
	 * </li>
	 * <li>
	 * The user selected the EMPLOYEE radio button, then selected the GARAGING_LOCATION radio button. 
	 * We need to NULL out PRIMARY_INDIVIDUAL since we have a GARAGING_LOCATION. Otherwise UNDEFINED content (due to juggling of Qs), 
	 * will attempt to associate with this GARAGING_LOCATION.
	 * </li>

	 * 
	 * @param source
	 * @param target
	 * @param sourceTransaction
	 * @param targetTransaction
	 * @param upOrDownTransform
	 */
	public void preCopy(APDataCollection source, APDataCollection target, Transaction sourceTransaction, Transaction targetTransaction, int upOrDownTransform);
	

	
	/**
	 * The entity is copied across with external ID's... and also copies information that should never be upFilled to media.
	 * For example, driver/reviewer information.
	 * 
	 * @param source
	 * @param target
	 * @param sourceTransaction
	 * @param targetTransaction
	 * @param upOrDownTransform
	 * @throws APException 
	 */
	public void copyEntity(APDataCollection source, APDataCollection target, Transaction sourceTransaction, Transaction targetTransaction, int upOrDownTransform) throws APException;
	
	
	/**
	 * The postCopy relates to a copy operation that is not covered under copyEntity, such as prior insurance.
	 * But more often than not will classify information from the Account using the PASExtension contents.
	 * 
	 * For example, social link info, map layer / map info details, D&B details.
	 * 
	 * @param source
	 * @param target
	 * @param sourceTransaction
	 * @param targetTransaction
	 * @param upOrDownTransform
	 */
	public void postCopy(APDataCollection source, APDataCollection target, Transaction sourceTransaction, Transaction targetTransaction, int upOrDownTransform);


	
	
	/**
	 * Back to a generic notion of data clean up, implies executeDataCleanup(accountDOM) .
	 * 
	 * For example, risk location#1 is checked as a social location duplicate - now... delete createdFromSocialDate, createdFromSocialId.
	 * 
	 * @param target
	 */
	public void executeDataCleanup(APDataCollection target);

	
}
