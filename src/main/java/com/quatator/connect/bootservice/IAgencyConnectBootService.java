package com.quatator.connect.bootservice;

import com.quatator.shared.APException;

/**
 * AgencyConnectBootService
 * 
 *
 */
public interface IAgencyConnectBootService {

	/**
	 * This method initializes the agency connect boot service.
	 * @return boolean - the standard success / fail boolean.
	 * @throws APException -  If the boot service fails to initialize.
	 */
	public boolean init() throws APException;
}
