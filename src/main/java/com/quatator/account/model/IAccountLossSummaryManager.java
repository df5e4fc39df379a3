package com.quatator.account.model;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

/**
 * <p>Creates or updates the Account loss summary from work item Loss summary
 */
public interface IAccountLossSummaryManager {

	/**
	 * Creates or updates the Account loss summary 
	 * 
	 * @throws APException
	 */
	public void createOrUpdateLossSummaryInfo(APDataCollection workItem) throws APException;

	
	
}
