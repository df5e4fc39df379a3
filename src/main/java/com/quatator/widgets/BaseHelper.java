package com.quatator.widgets;

import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.webshared.HTMLDataContainer;

/**
 * The common super-class & core functionality used by the Special field -and - nested aggregate helper classes
 * 
 */
public class BaseHelper {
	
	/**
	 * Reference to the Data Manager for the current screen
	 */
	protected DataManager dataManager;
	
	/**
	 * Reference to the HTMLDataContainer for the current screen
	 */
	protected HTMLDataContainer htmlDataContainer;
	
	/**
	 * Convenience referent to the APDataCollection object within the application's DataManager implementation
	 */
	protected APDataCollection apData;
	
	/**
	 * Convenience referent to the IndexManager object within the application's DataManager implementation
	 */
	protected IndexManager indexMgr;
	
	/**
	 * Initializing constructor for the base class
	 * @param dataManagerIn
	 * @param htmlDataContainerIn
	 * @throws APException
	 */
	public BaseHelper(DataManager dataManagerIn, HTMLDataContainer htmlDataContainerIn)
		throws APException {
		// init is overridable, so a subclass override runs here, before that subclass's own field
		// initializers have been applied.
		init(dataManagerIn, htmlDataContainerIn);
	}
	
	/**
	 * Non-initializing constructor for the super-class
	 */
	public BaseHelper() {
		
	}
	
	/**
	 * Initialize member variables.
	 * @param dataManagerIn
	 * @param htmlDataContainerIn
	 * @throws APException 
	 */
	public void init(DataManager dataManagerIn, HTMLDataContainer htmlDataContainerIn) throws APException {
		dataManager = dataManagerIn;
		htmlDataContainer = htmlDataContainerIn;
		// dataManagerIn must not be null. apData and indexMgr are read once here, and only another
		// call to init refreshes them.
		apData = dataManager.getAPDataCollection();
		indexMgr = dataManager.getIndexManager();
	}
}
