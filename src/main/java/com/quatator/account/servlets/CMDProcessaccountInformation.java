package com.quatator.account.servlets;

import com.quatator.account.impl.Account;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountManager;
import com.quatator.connector.ConnectorProcessorFactory;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.RandomGUID;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.IMenuConstants;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.servlets.base.CMDBaseProcessDataEntry;
import com.quatator.shared.APException;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.jdom2.Element;

/**
 * Processes the account information page.
 */

public class CMDProcessaccountInformation extends CMDBaseProcessDataEntry {

	private static final Logger LOGGER = LoggingManager.getLogger(CMDProcessaccountInformation.class.getPackage().getName());

  private static final String LOCATION = "Location";
  private static final String MISCPARTY = "MiscParty";  
		
	/*
	 * (non-Javadoc)
	 * @see com.quatator.servlets.base.CMDBaseProcessDataEntry#process()
	 */
	@Override
	public void process() throws ServletException, IOException {
		// When initialization reports failure nothing else runs: no save, no menu update and no
		// navigation.
		if (!runInitialization()) return;		
		// Handles page api
		initPage();
		
		// If the cancel button was pressed do not process anything and simply
		// move execution to the next page.
		if (isButtonPressed("Cancel") || isButtonPressed("CancelCreate")) {
			// The account work item is deleted only while uploading accounts or when a move target
			// transaction was posted. Otherwise cancel just navigates. A failed delete shows the
			// error page instead of navigating.
			try {
				// if in uploading accounts
				if (null != (this.apSession.getAttribute("AccountUpload")) || request.getParameter("MOVE_TRANSACTIONNAME") != null) {
				  cancelAccountCreation();					
				}
				displayNextPage();

			} catch (APException apex) {
				displayApplicationErrorPage(apex, null);
			}
			return;
		}


				// This is assigned only on the editable path. A read-only page skips saving,
				// connectors and validation, but still updates the menu and navigates.
				int dataAccessType;
				if (isReadOnly()){
					// skip saving if it's read-only
			    } else {
				// Load the page content from the HTTP request 
				// data into a DOM.
				initHTMLDataContainerWithRequestParameters();

				// Creates the object that will detect if data has been saved to
				// the data collection
				initHTMLDataCheckerForProcess();

				// If the hash code exists, and it was earlier computed from an
				// existing data collection result, then attempt to load
				// the hash code THAT WAS placed on the HTML page request.
				// which is the same hash code from the source data but now 
				// represented as a different hash code because of the addition of 
				// clicking the next or submit button, which should register
				// in the hash code as if some type of change took place.
				// Access types: 5 = no action required, 2 = update, 1 = add.
				if (isHashValueOnRequest()) {
					htmlDataChecker.loadHashCodeFromRequest(getHashValueFromRequest());
					// An unchanged page keeps type 5, so no new hash is loaded onto the request
					// afterwards.
					if(!htmlDataChecker.hasDataChanged()){
						dataAccessType = 5;
					} else {
						dataAccessType = 2;
					}
				} else {
					dataAccessType = 1;
				}

				// The order matters. Setup stages the data and takes the pre-connector snapshot.
				// Connectors run before the location defaults. The location update runs before the
				// write so its defaults and IDs are saved. Metadata is reset after the write, and
				// the move and validation run last.
				try {
					// Do the setup, put routines
					performSetup(dataAccessType);
					// Run the connector processors
                    IConnectorProcessor connectorProcessor = ConnectorProcessorFactory.create(page, dataBundle, false, false, true);
                    // A connector failure returns before any data access, so nothing from this
                    // submit is written and the menu and hash are left untouched.
                    if (!connectorProcessor.run()) {
                        // If the process was not successful redirect to the page
                        // and display messages.
                        redisplayPageWithMessages();
                        return;
                    }

                    // This must precede executeUpdateDataAccess so that first-time defaults and
                    // generated identifiers are included in the write.
                    updateAccountHolderLocation();
                    
					// Execute the data access
					executeUpdateDataAccess(dataAccessType);

					//  Execute Location and Contact Roster MetaData resetting 
					executeLoactionAndContactRosterMetaDataReSetting();
				
				    // This runs only after the account data is written. An APException here goes
				    // to the error page and skips validation and navigation.
				    moveWorkItem();					

					//if things worked, and transaction status is active perform a synchronous transaction vlidation
					//An error in this process should not prevent normal page navigation. It could be logged
					//for debugging.
					runTransactionValidation();					
				} catch (APException apex) {
					// Any APException above ends processing here. The hash, the menu and the
					// next-page navigation are all skipped.
					displayApplicationErrorPage(apex, null);
					return;
				}

				// Add the hashcode from the APData collection to the request object
				if (dataAccessType != 5) {
					// After an add or update the hash is refreshed so the next submit compares
					// against the saved data.
					loadHashValueOntoRequest();
				}
		    }

			updateMenuController();
			
			// This runs after updateMenuController, so the forced "visited" statuses are the ones
			// that get stored.
			adjustMenu();

			displayNextPage();
	}
	
  /**<p>
   * Run the transaction validation report manager.
   * 
   * <p>At this point we will want to validate only the pages and transactions that
   * are currently being worked.  We will therefore keep it simple and do validation on everything since
   * those levels will filter down to just what the application mapped to those levels.
   */
  protected void runTransactionValidation() {
  	DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
  	// An APException from validation is swallowed so that it never blocks navigation. Runtime
  	// exceptions still propagate. Database resources are closed in finally on every path.
  	try {
  		TransactionValidationManager tvm = 
  			new TransactionValidationManager(dataManager, dataManager.getAPDataCollection(), dra);
  		tvm.create(
  				controlData.getWorkItem().getWorkItemId(), controlData.getTransaction(), 
  				null, TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION, true, null, null);
  	} catch (APException e) {
  		return;
  	} finally {
  		dra.closeDatabaseResources(this);
  	}					  	
  }	
  
	/**
	 * remove the red X if any from menu
	 */
	private void adjustMenu() {
		// With no menu controller, nothing is changed or stored.
		if (null != menuController) {
			menuController.setPageStatus("location", IMenuConstants.PAGE_VISISTED,
					"visited");
			menuController.setPageStatus("people", IMenuConstants.PAGE_VISISTED,
					"visited");			
			menuController.store();
		}
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.quatator.servlets.base.CMDBaseProcessDataEntry#performSetup(int)
	 */
	protected void performSetup(int theDataAccessType) throws APException {
		// Staging runs before the bundle refresh so the refreshed bundle reflects the staged data.
		executeDataStaging(theDataAccessType);

		// refresh cached DataBundle
		initDataBundle(theDataAccessType);

		// save data collection before any connectors have been executed
		if ((null != dataBundle) && (null != controlData)) {
			// The snapshot is taken only when this submit changed data. Otherwise this call stores
			// nothing under APDATA_BEFORE_CONNECTORS.
			if (controlData.isDataChanged()){
				APDataCollection apData = dataBundle.getDataCollection();
				controlData.put("APDATA_BEFORE_CONNECTORS", (APDataCollection) apData.clone());
			}			
		}
	}	
	
	/*
	 *  Execute Location and Contact Roster MetaData through Setting savedAttribute and ActionCode.
	 */
	protected void executeLoactionAndContactRosterMetaDataReSetting() throws APException {
		APDataCollection apDataCollection = dataManager.getAPDataCollection();
		// Index {0} targets only the first Location and the first MiscParty. Other occurrences
		// keep their attributes.
		int[] idArray = new int[1];
		idArray[0]=0;
			
		//  Reset the saveAttribute on both of the tree level elements 
		dataManager.setSavedAttribute(apDataCollection, LOCATION, idArray, true);
		dataManager.removeActionCodeAttribute(apDataCollection, LOCATION, idArray, null);
		
		dataManager.setSavedAttribute(apDataCollection,  MISCPARTY, idArray, true);
		dataManager.removeActionCodeAttribute(apDataCollection, MISCPARTY, idArray, null);

		// Force write the data manger changes to the data collection 
		commitDataCollection();			
	}
	
	/*
	 * Applies the location page's first time defaults when no location exists yet,
	 * and marks the location and misc party as saved.
	 */
  protected void updateAccountHolderLocation( )
      throws APException {
      
      String tranName = controlData.getStringValue("TRANSACTION_NAME");
      Page page = TransactionDefinitionManager.getPage(tranName, "location");
      // When the transaction has no "location" page, this method does nothing: no defaults, no
      // identifiers and no saved flags.
      if ( null != page) {
          APDataCollection apData = dataManager.getAPDataCollection();
          // Defaults are applied only while no Location exists, so later visits never overwrite
          // what the user entered.
          if(!apData.exists(LOCATION)) {
            List<BasePageElement> pageContent = page.getPageContent(); 
            Iterator<BasePageElement> it = pageContent.iterator();
            while ( it.hasNext()) {
              BasePageElement basePageElement = it.next();
              List<BaseElement> fieldContent = basePageElement.getContent();
              Iterator<BaseElement> fieldIt = fieldContent.iterator();
              while (fieldIt.hasNext()) {
                  BaseElement baseElement = fieldIt.next();
                  Element metaData = baseElement.getMetaFieldElement();
                  if ( null != metaData) {
                      String firstTimeDefault = metaData.getAttributeValue("firstTimeDefaultValue");
                      // firstTimeDefaultValue names a path in the data collection, not a literal.
                      // Whatever is stored at that path is copied into the field named by "id" at
                      // index 0. An empty source value leaves the field unset.
                      if (null != firstTimeDefault  && firstTimeDefault.length() > 0) {
                          String defaultValue = apData.getFieldValue(firstTimeDefault, "");
                          if ( defaultValue.length() > 0) {
                              String id = metaData.getAttributeValue("id");
                              apData.setFieldValue(id, 0, defaultValue);
                          }
                      }
                  }
              }
            }
          }

          
          
          // Every write below targets Location[0] and MiscParty[0].
          int index[] = {0};
          apData.setAttributeText("Location", index, page.getSavedAttributeName(), "true");
          String id = apData.getAttributeText("Location", "id");
          // Identifiers are generated only when empty, so existing ids and SystemIds survive
          // repeat saves.
          if (BaseValidator.checkIsEmpty(id)) {
              apData.setAttributeText("Location", index, "id", RandomGUID.generateGUID());
          }
          if (BaseValidator.checkIsEmpty(apData.getFieldValue("Location.ItemIdInfo.SystemId", index, null))) {
              apData.setFieldValue("Location.ItemIdInfo.SystemId", index, RandomGUID.generateGUID(2));
          }
          
          apData.setAttributeText("MiscParty", index, page.getSavedAttributeName(), "true");
      }
  }	
	
    /**
     * @see com.quatator.servlets.base.CMDBaseProcessDataEntry#executeDataCleanup(int, PreConditions)
     */
    @Override
    protected void executeDataCleanup(int dataAccessType, PreConditions preConditions)
        throws APException {
        // The parent cleanup runs first. The MiscParty pruning below works on its result.
        super.executeDataCleanup(dataAccessType, preConditions);

        APDataCollection apData = dataManager.getAPDataCollection();
        int miscPatyCnt = apData.getCount("MiscParty");
        // The loop walks backwards so a deletion never shifts entries still to be visited. For
        // example, with a count of 3, deleting index 1 leaves index 0 where it was.
        for (int ix = miscPatyCnt-1; ix >= 0; ix--) {
          // A MiscParty with no role code is removed entirely.
          if (null == apData.getFieldValue("MiscParty.MiscPartyInfo.MiscPartyRoleCd", ix, null)) {
            apData.deleteElement("MiscParty", ix);
          }
        }
        
        String path = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo";
        int nameInfoCount = apData.getCount(path);
        // This applies only when the account holder has more than one NameInfo. A single NameInfo
        // is kept whatever its type.
        if ( nameInfoCount  > 1) {
            String accountType = apData.getFieldValue("BroadLOBCd", "");
            for( int i = 0; i < nameInfoCount; i++) {
                String nameTypeCd = apData.getFieldValue(path + "[" + i + "].NameTypeCd", "");
                // A personal account drops a "C" NameInfo and a commercial one drops a "P". Any
                // other account type deletes nothing. The break removes only the first match and
                // stops before the deletion can shift the remaining indexes.
                if ( ((IAccount.AccountType.isPersonal(accountType) && "C".equals(nameTypeCd)) || 
                     (IAccount.AccountType.isCommercial(accountType) && "P".equals(nameTypeCd)))) {
                    apData.deleteElement(path + "[" + i + "]");
                    break;
                }
            }
        }
    }


	 /*
	  *   Cancel account creation
	  */
	protected void cancelAccountCreation() throws APException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        final String funcName = "cancelAccountCreation";
		try {
			try {
				// Delete the account work item first.
				IWorkItem workitem = controlData.getWorkItem();
	            
				// The work item is re-read through the connection before deletion rather than
				// deleting the cached instance.
				Connection connection = dra.getConnection(true);

				IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(workitem.getWorkItemType());
				IWorkItem workItem = workItemManager.read(connection, workitem.getWorkItemId(), getSecurityProfile());
				workItemManager.delete(connection, workItem, getSecurityProfile());
				
				// If account is linked with a policy workItem, then set that workItem's linked account id to be empty
				Set<Id> workitemIds = ((Account) workitem).getRelatedWorkItems();
				if (workitemIds != null && workitemIds.size() > 0) {
					IWorkItemManager workManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
					// Only the first related work item has its account link cleared.
					ILOBWorkItem theWorkItem = (ILOBWorkItem)workManager.read(connection, workitemIds.iterator().next(), getSecurityProfile());
					theWorkItem.setRelatedAccountId(ILOBWorkItem.NULL_ACCOUNT_ID);
					workManager.indexWorkItem(theWorkItem, connection, getSecurityProfile());					
				}
			} catch (SQLException sqlException) {
	            // The SQLException is wrapped so the outer handler logs it as an APException.
	            throw new APException(sqlException);
			}
		} catch (APException apex) {
            // The exception is logged, then rethrown so process() shows the error page.
            LOGGER.logp(Level.SEVERE, getClass().getName(), funcName, funcName + " failed. Exception text: '" + apex.getMessage(), apex);
            ExceptionLogger.log(apex, this.getClass(), funcName);
			throw apex;
		} catch (RuntimeException runtimeException) {
			ExceptionLogger.log(runtimeException, this.getClass(), funcName);
			throw runtimeException;
		}finally {
  		// Resources are closed on success and on every failure.
  		dra.closeDatabaseResources(this);
  	}		
		
	}
	
	protected void moveWorkItem() throws APException {
	
		String linkWorkItemId = request.getParameter("MOVE_WORKITEMID");
		// Without MOVE_WORKITEMID nothing is moved.
		if (linkWorkItemId != null) {	
			DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
			try {
				IAccountManager accountManager = (IAccountManager)WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
				Set<Id> workItemIds = new HashSet<Id>();
				// A non-numeric MOVE_WORKITEMID throws NumberFormatException, which is not caught
				// here.
				workItemIds.add(new Id(Integer.parseInt(linkWorkItemId)));
		
				IWorkItem workitem = controlData.getWorkItem();
				accountManager.moveWorkItems(dra, new Id(0), workitem.getWorkItemId(), workItemIds, getSecurityProfile());
			} finally {
				// db cleanup
				dra.closeDatabaseResources(this);
			}
		}
	}
	

	/**
	 * After clicking on the cancel button after major-work item uploading we will determine
	 * and create transaction, page, moveWorkItemId for major work item.
	 * 
	 * @return the URL of the next page.
	 */	
	@Override
	protected String determineNextPage() {
		
	String linkWorkItemTransaction = request.getParameter("MOVE_TRANSACTIONNAME");
		// With a move target transaction, a cancel redirects to the work list, or to the linked
		// work item's page when a page name was posted. A non-cancel submit with a page name
		// returns to that page carrying this account's id as MOVE_ACCOUNT. With no page name it
		// falls through to the default.
		if (null != linkWorkItemTransaction) {
			String linkWorkItemId = request.getParameter("MOVE_WORKITEMID");
			String linkWorkItemPageName = request.getParameter("MOVE_PAGENAME");
		
			if (isButtonPressed("Cancel") || isButtonPressed("CancelCreate")) {
				setRedirectNextPage(true);
				String nextPage = "/DisplayWorkInProgress?WorkListType=WorkItemsView";
				if ( null != linkWorkItemPageName) {
					Map<String, Object> extraParameters = new HashMap<String, Object>();
					extraParameters.put("FIRST_TIME",Boolean.FALSE);
					
					// MOVE_WORKITEMID must be numeric when MOVE_PAGENAME is present.
					// Integer.parseInt throws on null or non-numeric text.
					nextPage =URLBuilder.buildFrontServletURL(Integer.parseInt(linkWorkItemId), 
					linkWorkItemPageName, null, linkWorkItemTransaction, "Display", true,
					extraParameters);
				}
				return nextPage;
			} else if (null != linkWorkItemPageName) {
				setRedirectNextPage(true);
				Map<String, Object> extraParameters = new HashMap<String, Object>();
				extraParameters.put("FIRST_TIME",Boolean.FALSE);
				IAccount workitem = (IAccount) controlData.getWorkItem();
				extraParameters.put("MOVE_ACCOUNT", workitem.getWorkItemId());
				
				return URLBuilder.buildFrontServletURL(Integer.parseInt(linkWorkItemId), 
					linkWorkItemPageName, null, linkWorkItemTransaction, "Display", true,
					extraParameters);					
			}
				
		}			
	
	    // A cancel without a move target still forces a redirect before the default page is
	    // resolved.
	    if (isButtonPressed("Cancel") || isButtonPressed("CancelCreate")) {
	        setRedirectNextPage(true);
	    }

	    return super.determineNextPage();		
	}
}
