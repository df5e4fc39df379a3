package com.quatator.servlets.base;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.model.IAccount;
import com.quatator.connector.ConnectorVersion;
import com.quatator.connector.MessageMap;
import com.quatator.connector.ResultPreValidationDisplayPriority;
import com.quatator.connector.model.Connectors;
import com.quatator.data.Bucket;
import com.quatator.data.DataManager;
import com.quatator.data.IRosterReader;
import com.quatator.data.IndexManager;
import com.quatator.data.RosterReaderFactory;
import com.quatator.data.Row;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.id.Id;
import com.quatator.jsp.JSPHelper;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.threading.ThreadedPrevalidator;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * CMDBaseDisplayRoster
 * 
 * This base class represents the standard processing involved in the
 * display of a roster page.
 */
public class CMDBaseDisplayRoster extends APCommandDisplay
{ 
  /**
   * Performs the command processing.
   *  
   * The order of processing is:
   *     <ol>
   *     <li> Run the initialization
   *     <li> Initialization of the data container
   *     <li> Redisplay with errors if needed
   *     <li> Roster metadata setting, including prevalidation
   *     <li> Read data, committing the data collection if it is dirty
   *     <li> Downfill setup from the related account
   *     <li> Push to display the object associated to this page
   *     </ol>
   */
  @Override
  public void process() throws ServletException, IOException
  {
    if (!runInitialization())
    {
      return;
    }

    initHTMLDataContainer();

    // A true result means a response was already produced, either the redisplayed page or the
    // error page, so nothing more may be written.
    if (runRedisplayWithErrors())
    {
      return;
    }

    // Process metadata for current row filters
    try
    {
      // Connectors and prevalidation run before the read, so the messages they set are in place
      // when the page is displayed.
      executeRosterMetaDataSetting();
    }
    catch (APException apex)
    {
      LOGGER.log(Level.SEVERE, "executeRosterMetaDataSetting call caused exception ==> " + apex.getMessage(), apex);
      displayApplicationErrorPage(apex, null);
      return;
    }
    
    //reset the dataContainer 
    initHTMLDataContainer();

    try
    {
      // The data container was reset after metadata setting, so the read starts from a fresh
      // container.
      executeReadDataAccess();

      // If anything so far marked the collection dirty, it is committed before the page is
      // displayed.
      if (dataManager.getAPDataCollection().isDirty())
      {
        commitDataCollection();
      }

      //
      // if the account management feature is ON and one of the entities of this transaction 
      // is related to the account, attempt to downfill from the account
      //
      if (AccountManagementFeature.get().isOn() && controlData.get("RELATEDACCOUNT")!=null)
      {
       // attempt downfill from the associated account
        executeDownfillSetup();
      }

    }
    catch (APException apex)
    {
      // Any APException from the read, the commit or the downfill setup ends up here; the log text
      // names executeReadDataAccess for all three.
      LOGGER.log(Level.SEVERE, "executeReadDataAccess call caused exception ==> " + apex.getMessage(), apex);
      displayApplicationErrorPage(apex, null);
      return;
    }

    // FORCE_VIEW_ON_UPLOAD is set from the current roster state just before the forward.
    setContinueButtonMetaData();
    forwardNextPage();
  }

  /**
   * @return boolean
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected boolean runRedisplayWithErrors() throws ServletException, IOException
  {
    // Returns true whenever this method has produced a response, either the redisplayed page or
    // the error page. Returns false only when no redisplay was needed.
    if (redisplayPageWithErrors())
    {
      //
      // On an APException we will show the error page and will log the error.
      //
      try
      {

        // got back from validation and had validation errors. Reprocessing
        // needs to be done on this page. - prefill and validation
        setContinueButtonMetaData();

        // Prefill runs before the page data is loaded for redisplay.
        executePrefilling();
        loadPageDataForRedisplay();

        //
        // if the account management feature is ON and one of the entities of this transaction 
        // is related to the account, attempt to downfill from the account
        //
        if (AccountManagementFeature.get().isOn() && controlData.get("RELATEDACCOUNT")!=null)
        {
         // attempt downfill from the associated account
          executeDownfillSetup();
        }
        forwardNextPage();
        return true;
      }
      catch (APException apex)
      {
        LOGGER.log(Level.SEVERE, "runRedisplayWithErrors call caused exception ==> " + apex.getMessage(), apex);
        displayApplicationErrorPage(apex, null);
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * @param connection
   * @return
   */
  @Override
  protected PreConditions getPreConditions(final Connection connection)
  {
    PreConditions preConditions = super.getPreConditions(connection);
    // Posted hot field values are applied only on a redisplay with errors. A normal display uses
    // the preconditions unchanged.
    if( redisplayPageWithErrors())
    {
      establishPreCondition(preConditions);
    }
    return preConditions;
  }

   /**
   * @param preConditions
   */
  protected void establishPreCondition(final PreConditions preConditions)
  {
    //
    // This gives the preconditions access to the hot fields posted with the request.
    //
    APDataCollection preConditionData = preConditions.getDataCollection();

    // Work on a clone of the data collection
    preConditions.setDataCollection((APDataCollection)preConditionData.clone());
    
    // Without a request helper in the control data, no posted values are applied. The
    // preconditions still hold the cloned collection.
    RequestHelper requestHelper = (RequestHelper) controlData.get("requestHelper");
    if( requestHelper != null)
    {
      String transactionName = controlData.getStringValue("TRANSACTION_NAME");
      String pageName = controlData.getStringValue("PAGE_NAME");

      Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);

      Map<String, String[]> fieldMap = requestHelper.getRequestParameters();
      // process the indexes first
      Set<String> hotFieldsForPage = transaction.getTransactionDefinitionProvider().getHotFields(pageName);
      // The loop stops at the first parameter that starts with INDEX. Map order decides which one
      // is used when several exist. Nothing is set when the index manager is null.
      for (Map.Entry<String, String[]> entry : fieldMap.entrySet())
      {
        String[] fieldValue = entry.getValue();

        if (entry.getKey().startsWith("INDEX.") && preConditions.getIndexManager() != null)
        {
          preConditions.getIndexManager().setCurrentIdArray(fieldValue[0]);
          break;
        }
      }
      for (Map.Entry<String, String[]> entry : fieldMap.entrySet())
      {
        // set the hot field values
        String[] fieldValue = entry.getValue();

        // Parameters with no values are skipped. Only the first value is used, and only for fields
        // listed as hot for this page.
        if (fieldValue != null && fieldValue.length > 0)
        {
          if (hotFieldsForPage.contains(entry.getKey()))
          {
            preConditions.setFieldValue(entry.getKey(), fieldValue[0], 2);
          }
        }
      }
    }
  }
  
  /**
   * @throws APException
   */
  protected void executeDownfillSetup() throws APException
  {
    // Downfill applies only when the page names a downfill page; otherwise no downfill request
    // attributes are set.
    String downfillPageId = page.getDownFillPageId();
    if(!StringUtilities.isEmpty(downfillPageId))
    {
      DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
      // The current store preconditions are put back in finally, whether this block succeeds or
      // throws.
      PreConditions savedPrecondition = PreConditionsStore.getPreConditions();
      try
      {

        // The work item must be an ILOBWorkItem with a related account id. The account is read
        // under this command's security profile.
        ILOBWorkItem workItem = (ILOBWorkItem)controlData.getWorkItem();
        Id accountid = workItem.getRelatedAccountId();
        
        // get account workitem instance
        IWorkItemManager accountMgr = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
        IAccount account = (IAccount)accountMgr.read(dra.getConnection(true), accountid, getSecurityProfile());
        // get account data instance
        APDOMDBManager domManager = new APDOMDBManager(dra.getConnection(true)); 
        APDataCollection accountData = domManager.get(accountid.intValue());
        account.setDataCollection(accountData);

        // set up account control data
        ControlData accountCtrlData = new ControlData();
        accountCtrlData.setWorkItem(account);
        // The account control data points at the account's own collection and work item id, so the
        // readers below work on account data.
        accountCtrlData.put("DEFAULT_DATA_COLLECTION", accountData.getName());
        accountCtrlData.put("WORKITEMID", account.getWorkItemId().intValue());
        accountCtrlData.put("DATABASE_CONNECTION_TYPE", IWebsharedConstants.GET_CONNECTION_BY_JNDI_INTEGER);

        //get account transaction definition
        Transaction accountTran = TransactionDefinitionManager.getTransaction("account");
        //get the preconditions for the account
        PreConditions accountPreconditions = PreConditionsStore.acquire(accountTran.getVersionKey(), accountData, dra.getConnection(true), false);
        accountPreconditions.setControlData(accountCtrlData);
        
        // get the account page
        Page accountPage = accountTran.getPage(downfillPageId);
        
        // create account index and data managers - needed to read the account data
        IndexManager indexManager = new IndexManager(account.getDataCollection().getName());

        // The account data manager gets the account control data and account page, not this work
        // item's.
        DataManager accountDataMgr = new DataManager(this.apSession, accountCtrlData, accountPage, null);
        indexManager.setDataManager(accountDataMgr);
 
        // get account roster reader to process account rows display values
        IRosterReader rosterReader = RosterReaderFactory.create(accountPage.getRosterPageElement(), 
            account.getDataCollection().getName(), account.getDataCollection(), indexManager);
        // create the template row
        Row rowTemplate = accountPage.getRosterPageElement().createTemplateRow(account.getDataCollection().getName());
        // get the row list
        List<Row> rosterRows = rosterReader.read(accountPage.getDataSource(), rowTemplate);
        // sort if required
        rosterReader.sort(rosterRows);
        
        // get iterator through the rows and gather displayable values
        Map<String, String> accountValues = new HashMap<String, String>();
        List<String> displayText = new ArrayList<String>();
        for(Iterator<Row> iter = rosterRows.iterator(); iter.hasNext();)
        {
          // for every row create a display value by concatenating the bucket display values
          Row eachRow = iter.next();
          // Each row's display text joins its column values in order.
          List<Bucket> buckets = eachRow.getColumns();
          StringBuilder buffer = new StringBuilder();
          for (Iterator<Bucket> bucketIterator = buckets.iterator(); bucketIterator.hasNext();)
          {
            Bucket bucket = bucketIterator.next();
            buffer.append(bucket.getSValue());
            buffer.append("; ");
          }
          String text = buffer.toString(); 
          // The trailing "; " is dropped here: columns "A" and "B" give "A; B".
          text = text.substring(0, text.length() - 2);
          displayText.add(text);

          // get the aggregate id
          String aggregateId = accountData.getFieldValue(eachRow.path + ".@id", "");
          // check to see which entities we shall downfill from the account based on criteria
          if (acceptAccountEntityForDownfill(aggregateId, eachRow.path, accountData))
          {
            // add this to the map keyed by its aggregate id, value is its display text 
            accountValues.put(aggregateId, JSPHelper.prepareForHTML(text));
          }
        }
        
        // The list holds only the entities accepted for downfill, keyed by aggregate id, with
        // HTML-prepared text.
        request.setAttribute("account_downfill_list", accountValues);
        request.setAttribute("account_downfill_page", accountPage.getTitle());
        
        // now get the data from the account - start by creating a data reader
        TransactionDataReader accountTDR = TransactionDataReader.create(accountTran.getId(),
                                                                            accountDataMgr,
                                                                            accountData,
                                                                            3);
        // Each aggregate container returned for the account page supplies the source values for
        // one account entity.
        PageDataContainer accountPageDC = accountTDR.read(accountPage);
        AggregateDataContainer[] accountAggregateDC = accountPageDC.getAggregateDataContainers();
        
        Map<String, Map<String, String>> downfilledData = new HashMap<String, Map<String, String>>();
        for (int ix=0; ix<accountAggregateDC.length; ix++)
        {
          AggregateDataContainer aggregateDataContainer = accountAggregateDC[ix];
          HTMLDataContainer sourceDC = aggregateDataContainer.getHTMLDataContainer();
          // get the id of the aggregate to store against
          BaseElement el = sourceDC.getAssociatedField(accountPage.getDataSource() + ".@id");
          // Entries here are keyed by each entity's @id, the same key used in
          // account_downfill_list. This map covers every entity read, not only the accepted ones.
          String acctAggregateId = el.getValue();
          Map<String, String> row = new HashMap<String, String>();
          downfilledData.put(acctAggregateId, row);
          // get the fields of interest off this page
          List<BaseElement> fields = page.getAllFields(true);
          // For each field on this page that has a downfill field id, the account value found at
          // the matching path is copied under the field's HTML-safe id. Fields with no account
          // value are left out of the row.
          for(BaseElement field: fields)
          {
            // find the corresponding field in the source page
            String fieldXpath = accountPage.getACORDPathForUniqueId(field.getDownFillFieldId());
            if (field.getDownFillFieldId()==null)
              continue;
            if(sourceDC.getStringValue( fieldXpath,null) != null )
            {
              // add this value to the download for this entity
              row.put(field.getHTMLSafeId(), sourceDC.getStringValue(fieldXpath));
            }
          }
        } 
        request.setAttribute("account_downfill_data", downfilledData);
      }
      catch (SQLException e)
      {
        // SQL errors from reading the account are wrapped as APException.
        throw new APException(e);
      }
      finally
      {
        // Database resources are closed and the saved preconditions restored on every path,
        // including failures.
        dra.closeDatabaseResources(this);
        PreConditionsStore.setPreConditions(savedPrecondition);
      }
    }
  }
  
  /**
   * 
   * Gets the cross document entity element path.
   * @return
   */
  protected String getCrossDocumentEntityElementPath()
  {
    
    // The path is taken relative to each entity element. The property overrides the
    // ItemIdInfo.ExternalSystemId default.
    return AppProperties.getAppProperties().getStringProperty("application.cross_document_entity_element_path", "ItemIdInfo.ExternalSystemId");
  }
  
  /**
   * By default the criteria are as follows: no entity will downfill from the account 
   * if the page data already contains an entity with the same cross document identifier.
   * Override and change the criteria, or just return true to downfill all entities
   * or false to downfill no entities
   * 
   * remember to change the xpath inside the predicate to point to the ids in the src page 
   * 
   * @param accountEntityId
   * @param accountEntityElementPath
   * @param accountDataCollection
   * @return boolean
   * @throws APException
   */
  protected boolean acceptAccountEntityForDownfill(final String accountEntityId,  final String accountEntityElementPath, final APDataCollection accountDataCollection) throws APException
  {
    String crossDocumentEntityElementPath = getCrossDocumentEntityElementPath();
    
    // With the default path, an entity at path P is looked up at P.ItemIdInfo.ExternalSystemId.
    String identifier = accountDataCollection.getFieldValue( accountEntityElementPath + "." +  crossDocumentEntityElementPath,  null);
    
    
    if ( StringUtilities.isEmpty(identifier))
    {
      // With no value at the configured path, ItemIdInfo.SystemId is tried next. Whichever path
      // gave the identifier is the one used in the query below.
      crossDocumentEntityElementPath = "ItemIdInfo.SystemId";
      identifier = accountDataCollection.getFieldValue( accountEntityElementPath + "." +  crossDocumentEntityElementPath,  null);
    } 
    
    if ( !StringUtilities.isEmpty(identifier))
    {
      // The query takes the form dataSource[ItemIdInfo.SystemId = 'value'] against this page's
      // data source. The entity is accepted only when no match exists in the work item data.
      ElementPathExpression queryWorkItemXPath =  
           new ElementPathExpression( page.getDataSource() + "[" + crossDocumentEntityElementPath +" = '" + identifier + "']");
        
      DataManager dataMgr = getDataManager();
      APDataCollection workItemDataCollection = dataMgr.getAPDataCollection();
      return workItemDataCollection.getCount( queryWorkItemXPath.getExpressionWithAllPredicates()) == 0; 

    }
    else
    {
      // An entity with no identifier at either path cannot be matched, so it is always accepted.
      return true;
    }
    
 
  }
  
  /**
   * Execute any metadata actions required to correctly set up the roster display 
   * @throws APException
   */
  protected void executeRosterMetaDataSetting() throws APException
  {
    PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".executeRosterMetaDataSetting");
    try
    {
      // The messages present before prevalidation are kept so they can be restored below.
      MessageMap messageMap = (MessageMap) request.getAttribute("MESSAGES");
   
      getDataManager();
      boolean containsDisplaySideConnectors = page.containsConnectorsOrInstructions(Connectors.Type.display);
      boolean shouldRunPrevalidation = shouldPreValidateOnServerSide();
      
      // run display side connectors with lowest priority
      if (containsDisplaySideConnectors)
      {
        // Display side connectors run first, at LOW priority, whether or not prevalidation runs.
        runPrevalidationOrDisplaySideConnectors(true, true, null, null, null, ResultPreValidationDisplayPriority.LOW);
      }
      
      int numberOfFailures = 0;
      if (shouldRunPrevalidationAtAggregateScope(shouldRunPrevalidation)) 
      {
        // The failure count feeds the page scope decision. It stays 0 when aggregate scope is
        // skipped.
        numberOfFailures = runPrevalidationAtAggregateScope();
      }
      
      if (shouldRunPrevalidationAtPageScope(shouldRunPrevalidation, numberOfFailures))
      {
        runPrevalidationAtPageScope();
      }
      
      if (messageMap != null)
      {
        // only restore the original set of messages if the new set contains no errors 
        MessageMap newMessageMap = (MessageMap) request.getAttribute("MESSAGES");
        // The earlier messages are put back only when the new set has no error messages and the
        // earlier set is not empty; otherwise the new set stays.
        if (newMessageMap.count("error") < 1 && messageMap.messagesAvailable())
        {
          request.setAttribute("MESSAGES", messageMap);
        }
      }
    }
    finally
    {
      perfObject.stop();
    }
  }
 
  /**
   * Runs the prevalidation on the roster aggregates, either threaded or non-threaded
   * depending on the run_threaded_prevalidation property.
   * @return the number of aggregates that failed prevalidation
   * @throws APException 
   */
  protected int runPrevalidationAtAggregateScope() throws APException
  {
    PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".runPrevalidationAtAggregateScope");
    try
    {
      Transaction transaction = page.getOwningTransaction();
      // run_threaded_prevalidation defaults to false, so the non-threaded path runs unless the
      // transaction turns it on. Both paths return the failure count.
      boolean runThreadedPrevalidation = transaction.getTranLOBAppBooleanBasedPropertyValue("run_threaded_prevalidation", false);
      if (runThreadedPrevalidation)
      {
        LOGGER.info("Running threaded prevalidation");
        return ThreadedPrevalidator.runPrevalidation(this, dataManager.getAPDataCollection());
      }
      LOGGER.info("Running non-threaded backward compatible prevalidation");
      return runNonThreadedPrevalidationAtAggregateScope();
    }
    finally
    {
      perfObject.stop();
    }
  }

  /**
   * Prevalidates roster rows one at a time at HIGH priority and counts the ones that fail.
   */
  private int runNonThreadedPrevalidationAtAggregateScope() throws APException
  {
    PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".runNonThreadedPrevalidationAtAggregateScope");
    try
    {
      APDataCollection apDataCollection = dataManager.getAPDataCollection();
      String dataSource = page.getDataSource();
      ElementPathExpression elementPathExpression = new ElementPathExpression(dataSource);
      IdIterator it = new IdIterator(elementPathExpression, apDataCollection.getName());
      IRosterReader rosterReader = createRosterReader(dataManager);
      int[] idArrayForXPath = null;
      int numberOfFailures = 0;
      // findNext returns null once every id matching the data source has been visited.
      while ((idArrayForXPath = it.findNext(apDataCollection)) != null)
      {
        // Rows outside the roster's filter are neither validated nor counted.
        if (!rosterReader.meetsFilterCriterion(idArrayForXPath))
        {
          continue;
        }

        // Rows carrying the saved attribute are skipped; only unsaved rows are prevalidated.
        boolean savedAttributePresent = dataManager.isSavedAttributePresent(apDataCollection, dataSource, idArrayForXPath);
        if (!savedAttributePresent)
        {
          boolean prevalidationSucceeded = runPrevalidationOrDisplaySideConnectors(false, true, apDataCollection, dataSource, idArrayForXPath, ResultPreValidationDisplayPriority.HIGH);
          if(!prevalidationSucceeded)
          {
            numberOfFailures++; 
          }
        }
      }
      return numberOfFailures;
    }
    finally
    {
      perfObject.stop();
    }
  }

  /**
   * Override this method to alter the behavior of whether the prevalidation
   * at aggregate scope should be run.
   * 
   * @param shouldRunPrevalidation
   *          the current value of should run prevalidation, based on logic
   *          complete at the block of code before this.
   * @return returns the default value <code>shouldRunPrevalidation</code>
   *         unless overriden here.
   * @throws APException
   *           if needed
   */
  protected boolean shouldRunPrevalidationAtAggregateScope(final boolean shouldRunPrevalidation)
          throws APException {
    return shouldRunPrevalidation;
  }

  /**
   * Override this method to alter the behavior of whether the prevalidation at
   * Page scope should be run.<br>
   * <br>
   * The default implementation of the logic - in this method - is to run the
   * page scope prevalidation if the transaction is a V4 one, prevalidation
   * should run and any of the following are true:<br>
   * <ul>
   * <li>this is the <b>first display </b>of a page</li>
   * <li>any record in the roster failed prevalidation</li>
   * </ul>
   * 
   * @param shouldRunPrevalidation
   *          the current value of should run prevalidation, based on logic
   *          complete at the block of code before this.
   * @param numberOfFailures
   *          the number of rows that failed prevalidation
   * @return whether the page scope prevalidation should be run
   * @throws APException
   *           if needed
   */
  protected boolean shouldRunPrevalidationAtPageScope(final boolean shouldRunPrevalidation, final int numberOfFailures) throws APException {
    // Page scope needs a v4 connector version and prevalidation enabled. It then runs on first
    // view, or when at least one row failed. For example, a v4 page that is not on first view and
    // has 0 failures skips it.
    boolean shouldRun = page.getOwningTransaction().getConnectorVersion().equals(
      ConnectorVersion.v4) && shouldRunPrevalidation;
    if (shouldRun) {
      shouldRun = page.isFirstView() || numberOfFailures > 0;
    }
    return shouldRun;
  }

  /**
   * Runs prevalidation at page scope
   * 
   * @throws APException
   */
  protected void runPrevalidationAtPageScope() throws APException {
    // The whole data collection is passed with no data source or id array, unlike the per-row call
    // at aggregate scope.
    runPrevalidationOrDisplaySideConnectors(false, true, dataManager.getAPDataCollection(), null, null, ResultPreValidationDisplayPriority.HIGH);
  }

  @Override
  protected void setContinueButtonMetaData() {

    // Any saved flag is cleared every time the continue button metadata is set.
    controlData.remove("saved");

    try {
      // FORCE_VIEW_ON_UPLOAD is TRUE only when the roster has unsaved items.
      if (this.rosterHasUnsavedItems()) {
        controlData.put("FORCE_VIEW_ON_UPLOAD", IWebsharedConstants.TRUE);
      } else {
        controlData.put("FORCE_VIEW_ON_UPLOAD", IWebsharedConstants.FALSE);
      }
    }
    catch (APException e) {
      // If the unsaved check fails, the error is logged and the flag falls back to FALSE, so the
      // display still goes ahead.
      ExceptionLogger.log(e, getClass(), "setContinueButtonMetaData");
      controlData.put("FORCE_VIEW_ON_UPLOAD", IWebsharedConstants.FALSE);
    }

  }
 
}// end class
