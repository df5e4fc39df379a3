package com.quatator.account.impl;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.IAccountConstants;
import com.quatator.account.resolve.AccountEntityResolver;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.model.ILOBWorkItem;

import java.util.logging.Logger;

/**
 * This is an out-of-the-box account processor that will resolve the entities in
 * a Worklist Item back to the related account. For example, if the account has
 * agencies a, b, and c; risk locations 1 and (9 with address differences from
 * 1); and vehicles x, y, and z; and the Worklist Item has agencies one and two;
 * risk locations 1, 2, and 3; and vehicles a, b, and c, then the Worklist item
 * data will be updated in place so that agencies a, b, and c; risk locations 1
 * and 9; and vehicles x, y, and z are reflected in the work item.
 * <p>
 * <b>Note:</b>This processor is designed for the ACORD XML schema. However, the
 * DataCollection maintenance API
 * <link a="{@link com.quatator.domXML.APDataCollection}"> is utilized</link>
 * so the actual xml resource designator paths are no longer used in this class.
 * 
 * 
 */
public class AccountWorkItemEntityResolverConnector extends ConnectorManager  
{
	private static final Logger LOGGER = LoggingManager.getLogger(AccountWorkItemEntityResolverConnector.class.getPackage().getName());
	
	/*
	 * (non-Javadoc)
	 * @see com.quatator.connector.impl.ConnectorManager#execute(com.quatator.connector.ConnectorDataBundle)
	 */
	@Override 
	public Outcome execute(ConnectorDataBundle dataBundle) throws APException 
	{
		// Runs only when the feature is on and the control data carries RELATEDACCOUNT. Otherwise
		// the data collection is left untouched.
		if(AccountManagementFeature.get().isOn() && dataBundle.getControlData().get("RELATEDACCOUNT")!=null) 
		{
			// A reference to the current Work Item instance
			ILOBWorkItem workItem = (ILOBWorkItem)dataBundle.getControlData().getWorkItem();
			
			// A reference to the APDataCollection that holds the work item DOM
			APDataCollection dataCollection = dataBundle.getDataCollection();
			
			resolveEntitiesBackToAccount(workItem, dataCollection);
		}
		// Both paths return a null outcome.
		return null;
	}
	@Override
	public boolean postProcess(ConnectorDataBundle dataBundle) 
	{
		return false;
	}
	
	/**
	 * Perform entity resolution.
	 * 
	 * @param workItem holds a reference to the current work item instance
	 * @param dataCollection holds a reference to the current APDataCollection
	 * @throws APException 
	 */
	@SuppressWarnings("deprecation")
	protected void resolveEntitiesBackToAccount(ILOBWorkItem workItem, APDataCollection dataCollection) throws APException
	{
		PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName()+ ".resolveEntitiesBackToAccount");
		try 
		{
			LOGGER.info("Running account entity resolution processor");
			// The account is loaded first. If it does not exist, an APException ends resolution
			// before anything in the work item changes.
			APDataCollection accountDataCollection = getAccountDataCollection(workItem);
		
			// The account side is read through the account search paths and the work item side
			// through the work item paths. The work item's data collection is updated in place.
			AccountEntityResolver accountEntityResolver = 
				new AccountEntityResolver(accountDataCollection, IAccountConstants.ACCOUNT_SEARCH_XPATHS,
						dataCollection, IAccountConstants.WORK_ITEM_XPATHS);
			
			// The count is used only for the log message.
			int numberOfUpdates = accountEntityResolver.resolveAndUpdate();
			LOGGER.info(accountEntityResolver.getClass().getName() 
					+ " applied " + numberOfUpdates 
					+ " updates to the data collection for work item id=" + dataCollection.getId());
		} finally 
		{
			perfObject.stop();
		}
	}

	/**
	 * Loads the data collection of the account related to the work item.
	 * 
	 * @param workItem the work item whose related account is loaded
	 * @return the account data collection
	 * @throws APException if the account cannot be found
	 */
	private APDataCollection getAccountDataCollection(ILOBWorkItem workItem) throws APException 
	{
		Id accountId = workItem.getRelatedAccountId();
		APDOMDBManager accountDataManager = new APDOMDBManager();
		try 
		{
			APDataCollection accountDataCollection = 
				accountDataManager.get(accountId.intValue(), 5);
			
			if(accountDataCollection==null) 
			{
				// The message carries both ids so the failing pair can be traced.
				throw new APException("Could not find account with id=" + accountId
						+ " for work item with id=" + workItem.getWorkItemId());
			}
			return accountDataCollection;
			
		} finally 
		{
			// Closed in finally, so it is also closed when the account is not found. The returned
			// collection is used after this close.
			accountDataManager.close();
		}
	}
}
