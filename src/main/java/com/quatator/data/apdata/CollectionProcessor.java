/*
 * Loads one work item's data collection, turns posted form values into buckets, applies those
 * buckets to the collection as an update, delete or recovery, and writes the result back to the
 * database together with preconditions, autosave state and a data-modified audit record. A caller
 * first runs loadScreenInput to fill the bucket list from the HTML container. An
 * executeDataStaging method then loads the collection through getFromDisk and changes it in
 * memory, and executeUpdate, executeDelete or executeRecover finishes with storeToDisk.
 * getFromDisk loads at most once per instance and caches the collection in a field, which every
 * other step reads, so loadScreenInput must run before any update step that walks the buckets. The
 * index manager is shared with the data manager's preconditions when they exist, so row positions
 * set here are also seen there.
 */
package com.quatator.data.apdata;

import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditWorkItemEvent;
import com.quatator.autosave.AutoSave;
import com.quatator.autosave.AutoSaveDBManager;
import com.quatator.data.Bucket;
import com.quatator.data.DataManager;
import com.quatator.data.FieldElementName;
import com.quatator.data.IDataConstants;
import com.quatator.data.IRosterReader;
import com.quatator.data.IndexManager;
import com.quatator.data.RosterReaderFactory;
import com.quatator.data.Row;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.Index;
import com.quatator.domXML.RandomGUID;
import com.quatator.domXML.changemanagement.IdPredicate;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CheckboxElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.elements.FieldSecurityElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.turnstile.SnippetDataManager;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.widgets.SpecialFieldHelper;
import com.quatator.widgets.SpecialFieldHelperFactory;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CollectionProcessor executes the persistence of the APData DOM Tree.
 *
 */
public class CollectionProcessor {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggingManager.getLogger(CollectionProcessor.class.getPackage().getName());

  /**
   * Method name handed to ExceptionLogger by both smartUpdateDataCollection overloads, so failures
   * logged from either overload are filed under the same name.
   */
  private static final String SMART_UPDATE_DATA_COLLECTION_FUNC_NAME = "smartUpdateDataCollection";
  /** Data collection name that this collection processor is working with. */
  protected final String dataCollectionName;
  /**
   * Working collection. It is null until getFromDisk sets it, and getFromDisk returns early once
   * it is set. executeUpdate, executeDelete and executeRecover treat a non-null value as meaning
   * the in-memory change has already been applied.
   */
  private APDataCollection apDataCollection;
  /**
   * Snippet collection, fetched once by getFromDisk when the control data carries a work item, and
   * passed to StandardReader in processRead.
   */
  private APDataCollection snippetDataCollection;
  private final IndexManager indexMgr;
  /**
   * Buckets built from the form input, one per unqualified field name. Each generate method clears
   * the list first. updateCollection, the MyDefault update and remapPageImage read it, and the
   * initial capacity of 20 only sizes the list.
   */
  private final List<Bucket> fields = new ArrayList<>( 20 );
  private ControlData controlData;
  private Page page;
  /**
   * Set by loadScreenInput and null until then. The update, recovery and delete steps pass it to
   * SpecialFieldHelperFactory, and the remap methods move values between its keys.
   */
  private HTMLDataContainer htmlDataContainer;
  private final DataManager dataMgr;

  /**
   * Constructor.
   *
   * @param dataCollectionName Data collection name.
   * @param controlData        Control data.
   * @param page               Page.
   */
  public CollectionProcessor( String dataCollectionName, ControlData controlData, Page page) {
    this.dataCollectionName = dataCollectionName;
    // A fresh index manager is built here but may be dropped below in favour of the one the
    // preconditions already hold.
    IndexManager indexManager = new IndexManager( dataCollectionName );
    this.page = page;
    this.controlData = controlData;
    // The control data must hold a DataManager under "DATAMANAGER"; without one, getPreConditions
    // below throws a NullPointerException from the constructor.
    dataMgr = (DataManager) this.controlData.get( "DATAMANAGER" );
    indexManager.setDataManager( dataMgr );

    PreConditions pc = dataMgr.getPreConditions();
    // With preconditions present, the first processor registers its own index manager on them, and
    // later processors adopt that registered manager and rebind it to their own data manager, so
    // all of them share one set of row positions. Without preconditions the fresh manager is used
    // alone.
    if (pc != null) {
      IndexManager pcIndexManager = pc.getIndexManager();
      if( pcIndexManager == null ) {
        pc.setIndexManager( indexManager );
      }
      else {
        indexManager = pcIndexManager;
        indexManager.setDataManager( dataMgr );
      }  
    }
  
    // The final field is assigned only once, after the choice above, so getIndexManager always
    // returns the manager that the preconditions also use.
    indexMgr = indexManager;
  }

  /**
   * Initialize the buckets from request parameters for further processing
   *
   * @param htmlDataContainer the HTMLDataContainer object which holds all the request parameters
   * @param inUpload is in upload > 0
   * 
   * @exception APException If any error occurs.
   */
  public void loadScreenInput(HTMLDataContainer htmlDataContainer, boolean inUpload) throws APException {
    // The container must be stored before generating, because the generator reads every value from
    // this field rather than from a parameter.
    this.htmlDataContainer = htmlDataContainer;
    generateFieldListFromHTMLInput( inUpload );
  }

  /**
   * Initialize the buckets from request parameters for further processing
   *
   * @param htmlDataContainer the HTMLDataContainer object which holds all the request parameters
   * @param inUpload is in upload > 0
   * @param applyDefault flag apply defaultValue
   * 
   * @exception APException If any error occurs.
   */
  public void loadScreenInput(HTMLDataContainer htmlDataContainer, boolean inUpload, boolean applyDefault) throws APException {
    this.htmlDataContainer = htmlDataContainer;
    // With applyDefault set, the MyDefault generator runs instead. With it clear, this behaves
    // exactly like the two-argument overload.
    if( applyDefault ) {
      generateFieldListFromHTMLInpuForMyDefault( inUpload );
    } else {
      generateFieldListFromHTMLInput( inUpload );
    }
  }

  /**
   * This method generates a bucket list from parameters of an html form and adds them to the internal list of buckets.
   *
   * @param inUpload true if the transaction request triggering this data manager action
   * is an upload request.
   * 
   * @exception APException If any error occurs.
   */
  private void generateFieldListFromHTMLInput(boolean inUpload) throws APException {    
    // Passes applyDefault as false, so no field is filtered by the substitute-from-prototype
    // check.
    generateFieldListFromHTMLInput(inUpload, false);
  }

  /**
   * Prepares one field that carries a single value instead of an array. It follows the same steps
   * as the per-field body of the generators: skip the field, resolve the secure-entry placeholder,
   * then load the bucket. The single-value loadFieldIntoBucket then ignores the call when the
   * value is null.
   */
  private void loadDefaultValueWhileApplyMyDefault(BaseElement baseElement, boolean inUpload, FieldElementName elementName, String value, Set<String> fieldsLoaded) throws APException {
    String fieldId = baseElement.getId( );
    // && binds tighter than ||, so a field is skipped when it has no id, or when the request is an
    // upload and the field is excluded; excluded fields still load outside uploads.
    if( fieldId == null || inUpload && baseElement.isExcluded( ) ) {
      return;
    }
    
    if( !baseElement.isExcluded()){
      if ((baseElement instanceof CheckboxElement) && value == null) {
        this.htmlDataContainer.setValue(fieldId, value, baseElement);
      }
    }

    // Switches to the element the container has registered under this id, which can be a different
    // instance from the page's. The security check and the bucket both use that instance.
    baseElement = this.htmlDataContainer.getAssociatedField(fieldId);
    if( FieldSecurityElement.SecureDataEntryMode.isSecureDataEntryEnabled( baseElement ) ) {
      String rawValue = value;
      // The placeholder means the secure value was never sent to the browser. The stored value is
      // therefore read from the collection at the field's current row and written back into the
      // container, so the bucket carries the saved value instead of the placeholder. getFromDisk
      // is called first because the collection may not be loaded yet.
      if( "${NOT_RENDERED}".equals( rawValue ) ) {
        getFromDisk( null );
        int[] id = indexMgr.getCurrentIdArray( fieldId );
        rawValue = PreConditions.getDataCollectionValue( this.apDataCollection, fieldId, id, baseElement.getView( ), "" );
        value = rawValue;
        this.htmlDataContainer.setValue( fieldId, rawValue, baseElement );
      }
    }

    // One FieldElementName instance is reused and reinitialized for each field, so nothing about
    // the previous field leaks into the next.
    elementName.initialize(fieldId,dataCollectionName);
    loadFieldIntoBucket( elementName, fieldsLoaded, value, baseElement );
  }

  /**
   * Builds the bucket list in two passes. The first walks the page's declared fields, adding
   * unchecked-checkbox values and resolving secure placeholders. The second walks every raw
   * request parameter. Because fieldsLoaded keeps the first bucket for each unqualified name, a
   * value from the declared-field pass is never overwritten by a raw parameter with the same name.
   */
  private void generateFieldListFromHTMLInput(boolean inUpload, boolean applyDefault) throws APException {
    // Clearing the list stops repeated loads on the same processor from piling up duplicate
    // buckets.
    fields.clear( );
    FieldElementName elementName = new FieldElementName( );
    Page controllingPage = htmlDataContainer.getPage( );
    // The container's page wins, so a container built for another page drives which fields are
    // read.
    if( controllingPage == null ) { // Defaults to the Page instance provided at construction time.
      controllingPage = this.page;
    }
    // For roster pages, the row posted under "INDEX." plus the data source of the
    // construction-time page sets the current id array before any field is read, so secure-field
    // lookups and later updates address that row.
    if( controllingPage.isRoster( ) ) {
      indexMgr.setCurrentIdArray( htmlDataContainer.getStringValue( "INDEX." + page.getDataSource( ) ) );
    }

    Set<String> fieldsLoaded = new HashSet<String>();
                         
    List<BaseElement> tdfFields = controllingPage.getFields ();
    // Collects fields rejected by the default check, so the raw-parameter pass below cannot load
    // them back under their own names.
    Map<String,BaseElement> ignoreFields =new HashMap<String, BaseElement>();
    
    for ( BaseElement baseElement : tdfFields ) {
      // Only while applying defaults: a field whose corrections lack a useSubstitute from
      // prototype is skipped and remembered in ignoreFields.
      if(applyDefault){
        boolean elementApplyDefault = checkFieldElementApplyDefaultValue( baseElement );
         
        if(!elementApplyDefault){
           ignoreFields.put( baseElement.getId(),baseElement );
           continue;
        }
      }

      String fieldId = baseElement.getId( );
      if( fieldId == null || inUpload && baseElement.isExcluded( ) ) {
        continue;
      }
      
      // Null when the field was not posted at all.
      String[] values = (String[])this.htmlDataContainer.getValues( fieldId );
      if( !baseElement.isExcluded()){
        // Browsers leave unchecked checkboxes out of the posted form, so a missing value is
        // replaced with the element's unchecked value in both the bucket and the container;
        // without this, unchecking a box would never reach the collection.
        if ((baseElement instanceof CheckboxElement) && values == null) {
          values = new String[1];
          values[0] = ( ( CheckboxElement ) baseElement ).getUncheckedValue();
          this.htmlDataContainer.setValue(fieldId, values[0], baseElement);
        }
      }
      
      baseElement = htmlDataContainer.getAssociatedField( fieldId);
      if( FieldSecurityElement.SecureDataEntryMode.isSecureDataEntryEnabled( baseElement ) ) {
        // A null values array gives a null raw value, so the placeholder branch runs only when
        // something was posted, and the assignment to values[0] below never meets a null array.
        String rawValue = values != null ? values[0] : null;
        if( "${NOT_RENDERED}".equals( rawValue ) ) {
          getFromDisk( null );
          int[] id = indexMgr.getCurrentIdArray( fieldId );
          rawValue = PreConditions.getDataCollectionValue( apDataCollection, fieldId, id, baseElement.getView( ), "" );
          values[0] = rawValue;
          this.htmlDataContainer.setValue( fieldId, rawValue, baseElement );
        }
      }

      elementName.initialize(fieldId,dataCollectionName);
      loadFieldIntoBucket( elementName, fieldsLoaded, values, baseElement );
    }

    // Second pass over all parameters. Names already taken in the first pass are dropped by
    // loadFieldIntoBucket, and names failing shouldLoadFieldIntoBucket are ignored. These buckets
    // get no base element, so their unique id is null.
    Iterator<Map.Entry<String, String[]>> htmlDataIterator = htmlDataContainer.getValuesIterator();
    while ( htmlDataIterator.hasNext() ) {
      Map.Entry<String, String[]> entry = htmlDataIterator.next();
      String paramName = entry.getKey();
      String[] values = entry.getValue();
      elementName.initialize(paramName, dataCollectionName);    
      // The element is looked up by the unqualified name only to test it against ignoreFields.
      BaseElement baseEl = htmlDataContainer.getAssociatedField( elementName.getUnqualifiedFieldElementName());
      if(applyDefault && baseEl != null && ignoreFields.containsKey( baseEl.getId() ) ) {
        continue;
      }  
      loadFieldIntoBucket(elementName, fieldsLoaded, values, null );
    }
    // Runs after both passes, so buckets from raw parameters, which were created without an
    // element, are also handed over for linking to their base elements.
    Bucket.connectToRespectiveBaseElements(fields, htmlDataContainer);
  }

  /**
   * MyDefault variant of the generator. Every field goes through the prototype check. A field that
   * fails it still gets a bucket from its configured default, but only when the page being
   * processed is the one named by PAGE_NAME, the field is not excluded and the default is
   * non-empty. The raw-parameter pass then skips every rejected field, whether or not applyDefault
   * is set.
   */
  private void generateFieldListFromHTMLInpuForMyDefault(boolean inUpload) throws APException {
    fields.clear( );
    FieldElementName elementName = new FieldElementName( );
    Page controllingPage = htmlDataContainer.getPage( );
    if( controllingPage == null ) { // Defaults to the Page instance provided at construction time.
      controllingPage = this.page;
    }
    if( controllingPage.isRoster( ) ) {
      indexMgr.setCurrentIdArray( htmlDataContainer.getStringValue( "INDEX." + page.getDataSource( ) ) );
    }

    Set<String> fieldsLoaded = new HashSet<String>();
    
    String pageName = controlData.getStringValue("PAGE_NAME");
    List <BaseElement> defaultValueElements = new ArrayList<>();                                    
    List<BaseElement> tdfFields = controllingPage.getFields ();
    Map<String,BaseElement> ignoreFields =new HashMap<String, BaseElement>();
    
    for ( BaseElement baseElement : tdfFields ) {
      boolean elementApplyDefault = checkFieldElementApplyDefaultValue( baseElement );
       
      if(!elementApplyDefault){
        // The page id is compared to PAGE_NAME ignoring case, so a default bucket is created only
        // for the page the request names.
        if(controllingPage.getId().equalsIgnoreCase(pageName) && !baseElement.isExcluded() &&  baseElement.getDefaultValue() != null 
            && baseElement.getDefaultValue().length() > 0 ) {
          
          defaultValueElements.add(baseElement);
          
          String fieldId = baseElement.getId();
          elementName.initialize( fieldId,dataCollectionName );
          // The default is loaded through the single-value overload. Because its name goes into
          // fieldsLoaded, a posted value with the same name cannot replace it.
          loadFieldIntoBucket( elementName, fieldsLoaded, baseElement.getDefaultValue(), baseElement );
        }        
        // Every field that fails the check lands here, including those just given a default
        // bucket, so the raw-parameter pass cannot re-add them.
        ignoreFields.put( baseElement.getId(),baseElement );
        continue;
      }
      String fieldId = baseElement.getId( );
      if( fieldId == null || inUpload && baseElement.isExcluded( ) ) {
        continue;
      }
      
      String[] values = (String[])this.htmlDataContainer.getValues( fieldId );
      if( !baseElement.isExcluded()){
        if ((baseElement instanceof CheckboxElement) && values == null) {
          values = new String[1];
          values[0] = ( ( CheckboxElement ) baseElement ).getUncheckedValue();
          this.htmlDataContainer.setValue(fieldId, values[0], baseElement);
        }
      }
      
      baseElement = htmlDataContainer.getAssociatedField( fieldId);
      if( FieldSecurityElement.SecureDataEntryMode.isSecureDataEntryEnabled( baseElement ) ) {
        String rawValue = values != null ? values[0] : null;
        if( "${NOT_RENDERED}".equals( rawValue ) ) {
          getFromDisk( null );
          int[] id = indexMgr.getCurrentIdArray( fieldId );
          rawValue = PreConditions.getDataCollectionValue( apDataCollection, fieldId, id, baseElement.getView( ), "" );
          values[0] = rawValue;
          this.htmlDataContainer.setValue( fieldId, rawValue, baseElement );
        }
      }

      elementName.initialize(fieldId,dataCollectionName);
      loadFieldIntoBucket( elementName, fieldsLoaded, values, baseElement );
    }
    

    Iterator<Map.Entry<String, String[]>> htmlDataIterator = htmlDataContainer.getValuesIterator();
    while ( htmlDataIterator.hasNext() ) {
      Map.Entry<String, String[]> entry = htmlDataIterator.next();
      String paramName = entry.getKey();
      String[] values = entry.getValue();
      elementName.initialize(paramName, dataCollectionName);    
      BaseElement baseEl = htmlDataContainer.getAssociatedField( elementName.getUnqualifiedFieldElementName());
      if(baseEl != null && ignoreFields.containsKey( baseEl.getId() )) {
        continue;
      }  
      loadFieldIntoBucket(elementName, fieldsLoaded, values, null );
    }
    Bucket.connectToRespectiveBaseElements(fields, htmlDataContainer);
  }

  /**
   * Returns true only if some correction element of type "useSubstitute" has a source attribute
   * equal to "prototype", ignoring case and surrounding spaces. For example, source=" Prototype "
   * gives true, and a missing source attribute gives false. The loop stops at the first match.
   */
  private boolean checkFieldElementApplyDefaultValue(BaseElement baseElement) {
    CorrectionElement[] ces = baseElement.getCorrectionElements();
    boolean elementApplyDefault = false;
    for ( CorrectionElement ce : ces) {
      if ( "useSubstitute".equals( ce.getType() ) ) {
        String sourceStringValue = ce.getCorrectionXMLElement().getAttributeValue("source");
        if (sourceStringValue != null) {
          sourceStringValue = sourceStringValue.trim();
        }
        if(sourceStringValue != null && sourceStringValue.equalsIgnoreCase("prototype")){
          elementApplyDefault = true;
          break;
        } 
      }
    }
    return elementApplyDefault;
  }

  /**
   * Creates at most one bucket per unqualified name. Null values or a rejected name add nothing,
   * and a name already in fieldsLoaded is ignored. Only the first array entry is kept,
   * HTML-decoded, so a parameter posted twice keeps its first value.
   */
  private void loadFieldIntoBucket(FieldElementName fieldName, 
          Set<String> fieldsLoaded, String[] values, BaseElement baseElement ) {
    if ( shouldLoadFieldIntoBucket( fieldName ) && values != null ) {
      if (fieldsLoaded.contains(fieldName.getUnqualifiedFieldElementName() ) ) {
        return;
      }      
      String uniqueId = null;
      if ( baseElement != null ) {
         uniqueId = baseElement.getUniqueId();
      }
      // The bucket's unique id is null when no base element was passed, which is the case for
      // every bucket from the raw-parameter pass.
      Bucket bucket = new Bucket(fieldName.getUnqualifiedFieldElementName(),uniqueId,HtmlTransliterator.decode(values[0]));
      fieldsLoaded.add(fieldName.getUnqualifiedFieldElementName() );
      fields.add(bucket);
    }
  }

  /**
   * Single-value twin of the overload above, with the same rules for null values, duplicate names
   * and decoding.
   */
  private void loadFieldIntoBucket(FieldElementName fieldName, Set<String> fieldsLoaded, 
                                         String value, BaseElement baseElement) {
    if (shouldLoadFieldIntoBucket(fieldName) && value != null ) {
      if (fieldsLoaded.contains(fieldName.getUnqualifiedFieldElementName() ) ) {
        return;
      }
      String uniqueId = null;
      if ( baseElement != null ) {
         uniqueId = baseElement.getUniqueId();
      }
      Bucket bucket = new Bucket(fieldName.getUnqualifiedFieldElementName(),uniqueId,HtmlTransliterator.decode(value));
      fieldsLoaded.add(fieldName.getUnqualifiedFieldElementName() );
      fields.add(bucket);
    }
  }

  /**
   * Only plain field names become buckets. Invalid names, original-value names, raw-value names
   * and names with a special prefix are all rejected.
   */
  private boolean shouldLoadFieldIntoBucket(FieldElementName field) {
    return field.isValid() && !field.isAnOriginalValue() && !field.isRawValue() && !field.hasSpecialPrefix();
  }

  /**
   * This method executes a set of defined DataStager routines for Update.
   *
   * @param dataAccessType This value is specific to the page and drives the logic invoke against the data collection.
   * 
   * @exception APException If any error occurs.
   */
  public void executeDataStagingForModification(int dataAccessType) throws APException {
    // A null connection makes getFromDisk open a database manager from the control data's
    // connection type when it has to load.
    getFromDisk(null);
    updateCollection(dataAccessType);
  }

  /**
   * This method executes a set of defined DataStager routines for Update.
   *
   * @param dataAccessType This value is specific to the page and drives the logic invoke against the data collection.
   * @param applyMyDefault This flag indicates if we are applying MyDefault.
   * 
   * @exception APException If any error occurs.
   */
  public boolean executeDataStagingForMyDefaultModification(int dataAccessType, boolean applyMyDefault) throws APException {
    // Returns whether any bucket changed a stored value, as reported by
    // updateCollectionFoMyDefault.
    getFromDisk( null );
    return this.updateCollectionFoMyDefault( dataAccessType, applyMyDefault );
  }  
  
  /**
   * This method executes a set of defined DataStager routines for Recovery.
   *
   * @exception APException If any error occurs.
   */
  public void executeDataStagingForRecover() throws APException {
    getFromDisk(null);
    recoverCollection();
  }

  /**
   * This method executes a set of defined DataStager routines for Delete.
   *
   * @exception APException If any error occurs.
   */
  public void executeDataStagingForDelete() throws APException {
    getFromDisk(null);
    deleteFromCollection();
  }


  /**
   * This method performs a recovery of a coverage from the previously pushed to stack
   * index entry.
   * 
   * @exception APException If any error occurs.
   */
  public void recoverCollection( ) throws APException {
    // Re-creates the aggregate named by the last index entry in the current view, taking its
    // content from the index's view type. Special field helpers can take over the whole recovery.
    // Otherwise missing parents are rebuilt first, and foreign aggregates are recovered
    // afterwards.
    Index entry = indexMgr.getLastEntry();
    // The previous view type is saved and restored in the finally block, so the caller's view
    // survives the switches below, the early return and any exception.
    int save = apDataCollection.changeViewType( indexMgr.getViewTypeForIndex() );
    try {
      Aggregate aggregateToRecover = new Aggregate( );
      // If the aggregate cannot be read at the last entry's path and ids, the recovery fails with
      // an APException.
      if( ! aggregateToRecover.acquireFrom( apDataCollection, entry.getElementPath( ), entry.getIdArray( ) ) ) {
        throw new APException( "Unable to recover "+entry.getElementPath() );
      }
      
      // The id-predicate path is built from the acquired aggregate. A separate copy is kept for
      // the aggregate itself because recoverAggregate rewrites recoverParentXPath.
      ElementPathExpression recoverParentXPath = IdPredicate.buildIdPredicateBasedExpression(aggregateToRecover);
      ElementPathExpression recoverAggregateXPath = new ElementPathExpression(recoverParentXPath.getExpressionWithAllPredicates());
      SpecialFieldHelper[] specialFieldHelpers = SpecialFieldHelperFactory.create(page, dataMgr, apDataCollection, htmlDataContainer);      
      
      // The first helper that reports it handled everything ends the loop, and the method then
      // returns without touching the current view itself.
      boolean sfhHandledAllRecoveryDetails = false;
      for ( int ix=0; ix < specialFieldHelpers.length && !sfhHandledAllRecoveryDetails; ix++ ){
        sfhHandledAllRecoveryDetails = specialFieldHelpers[ix].handleEntireRecoveryDetails( aggregateToRecover, recoverAggregateXPath );
      }
      if ( sfhHandledAllRecoveryDetails ) {
        return;
      }
            
      apDataCollection.changeViewType( APDataCollection.VIEW_CURRENT );
      // Recovery happens only when the aggregate is absent from the current view; if it is already
      // there, nothing is changed.
      if( apDataCollection.getCount( recoverAggregateXPath.getExpressionWithAllPredicates() ) == 0 ) {
        // When parents had to be rebuilt, each helper is told. With no helpers, the static
        // SpecialFieldHelper hook is called instead, so the notice is never lost.
        boolean parentHadToBeRecovered = recoverAggregate(recoverParentXPath, aggregateToRecover);
        if(parentHadToBeRecovered) {
          if ( specialFieldHelpers.length > 0 ) {
            for ( int ix=0; ix<specialFieldHelpers.length; ix++ ){
              specialFieldHelpers[ix].onRecoverParentAggregate( recoverParentXPath, recoverAggregateXPath );              
            }
          }
          else {
            SpecialFieldHelper.onRecoverParentAggregate( apDataCollection, recoverParentXPath, recoverAggregateXPath );
          }
        }
        
        // Foreign aggregates are recovered by every helper, whether or not parents were rebuilt.
        for ( int ix=0; ix<specialFieldHelpers.length; ix++ ){          
          specialFieldHelpers[ix].recoverForeignAggregate( recoverAggregateXPath );          
        }
      }
    }finally {
      apDataCollection.changeViewType( save );
    }
  }

  /**
   * Walks the parent path of the intended aggregate. While parents remain to check and the path
   * under test has no node in the current view, the aggregate at that path is taken from the
   * original document. If no parent was missing, a clone of the intended aggregate is appended
   * under recoverParentXPath. Otherwise the last aggregate acquired from the original document is
   * appended at the last path tested. The result tells the caller whether parents had to be
   * rebuilt.
   */
  private boolean recoverAggregate(ElementPathExpression recoverParentXPath, Aggregate intendedAggregateToRecover ) throws APException {
    boolean hadToRecoverParent = false;
    // Works on a clone, so appending never alters the aggregate the caller still holds.
    Aggregate aggregateToRecover = (Aggregate) intendedAggregateToRecover.clone();

    ElementPathExpression tryPath = new ElementPathExpression(recoverParentXPath.getExpressionWithAllPredicates());
    int remainingParentsToCheck = tryPath.elementCountInHierarchy()-1;
    recoverParentXPath.setSinglePredicateAt(null, null, remainingParentsToCheck);
    tryPath.setSinglePredicateAt(null, null, remainingParentsToCheck);

    while( remainingParentsToCheck > 0 &&  apDataCollection.getCount( tryPath.getExpressionWithAllPredicates() ) == 0) {
      hadToRecoverParent = true;
      aggregateToRecover = new Aggregate( );
      // The original view is active only while acquiring, and the finally block switches back to
      // the view in force before.
      int save = apDataCollection.changeViewType( APDataCollection.VIEW_ORIGINAL );
      try {
        boolean acquired = aggregateToRecover.acquireFrom( apDataCollection, tryPath.getExpressionWithAllPredicates(), null );
        // A missing node in the original document ends recovery: it is logged as severe and thrown
        // as an APException.
        if( ! acquired ) {
          String errMsg = "XML parentage on original document located @ '"+tryPath.getExpressionWithAllPredicates() +"' expected but not found";
          LOGGER.severe(errMsg);
          throw new APException(errMsg);
        }
      }finally{
        apDataCollection.changeViewType( save );
      }
      remainingParentsToCheck = tryPath.elementCountInHierarchy()-1;
      recoverParentXPath.setExpression(tryPath.getExpressionWithAllPredicates());
      tryPath.setSinglePredicateAt(null, null, remainingParentsToCheck);

      if(remainingParentsToCheck == 0) {
        // topmost parent recovery reached... so done.
        break;
      }
    }
    
    if ( hadToRecoverParent ) {
      // Cloned again before appending, so the instance acquired from the original document is not
      // attached to the current view itself.
      aggregateToRecover = (Aggregate) aggregateToRecover.clone();
      aggregateToRecover.appendTo( apDataCollection, tryPath.getExpressionWithAllPredicates(), null);
    }
    else {
      aggregateToRecover.appendTo( apDataCollection, recoverParentXPath.getExpressionWithAllPredicates(), null);
    }
    return hadToRecoverParent;
  }

  /**
   * This method executes a set of defined DataStager routines for Read.
   *
   * @exception APException If any error occurs.
   */
  public void executeDataStagingForRead() throws APException {
    // Read staging only loads the collection; buckets are filled later by processRead.
    getFromDisk( null );
  }

  /**
   * This method executes a set of defined DataStager routines for Update.
   *
   * @param dbConnection This is the database connection to use to retrieve/store the data collection.
   * 
   * @exception APException If any error occurs.
   */
  public void executeUpdate(Connection dbConnection) throws APException {
    // A collection that is already loaded means the update is not applied again here; only
    // storeToDisk runs. Otherwise the collection is loaded and the buckets are applied with access
    // type 2 before storing.
    if( apDataCollection == null ) {
      getFromDisk( dbConnection );
      updateCollection( 2 );
    }
    storeToDisk( dbConnection );
  }

  /**
   * This method executes a set of defined DataStager routines for Delete.
   *
   * @param dbConnection This is the database connection to use to retrieve/store the data collection.
   * 
   * @exception APException If any error occurs.
   */
  public void executeDelete(Connection dbConnection) throws APException {
    // Same pattern as executeUpdate: the delete runs only if the collection had not been loaded
    // yet, and storing always happens.
    if( apDataCollection == null ) {
      getFromDisk( dbConnection );
      deleteFromCollection( );
    }
    storeToDisk( dbConnection );
  }

  /**
   * This method executes a set of defined DataStager routines for Recover.
   *
   * @param dbConnection This is the database connection to use to retrieve/store the data collection.
   * 
   * @exception APException If any error occurs.
   */
  public void executeRecover(Connection dbConnection) throws APException {
    // Same pattern again: the recovery runs only on a collection this call loads, and storing
    // always follows.
    if( apDataCollection == null ) {
      getFromDisk( dbConnection );
      recoverCollection( );
    }
    storeToDisk( dbConnection );
  }

  /**
   * This method executes a set of defined DataStager routines for Read.
   *
   * @param buckets A list of Buckets with field values to store back.
   * @param dbConnection This is the database connection to use to retrieve/store the data collection.
   * @param initializationFlag A flag indicating the type of initialization to perform.
   * 
   * @exception APException If any error occurs.
   */
  public void processRead(List<Bucket> buckets, Connection dbConnection, int initializationFlag) throws APException {
    // Loads the collection if needed. Unless the flag asks for default values only, StandardReader
    // fills the buckets from the collection and snippets. Default values are normalized on every
    // path.
    if( apDataCollection == null ) {
      getFromDisk( dbConnection );
    }
    if( initializationFlag != IDataConstants.DEFAULT_VALUES_ONLY_DISPLAY_INITIALIZATION ) {
      StandardReader standardReader = new StandardReader( apDataCollection, dataMgr, page, initializationFlag, snippetDataCollection);
      standardReader.read(buckets);
    }
    establishDefaultValues(buckets);
  }

  /**
   * This method resets the saved attribute value on the control data for the DataManager owning this CollectionProcessor,
   * based on the "saved" attribute of the last index entry.
   */
  public void setRosterEntrySavedAttributeValueOnControlData() {
    // The old flag is removed first, so a stale "saved" value never survives when the last entry
    // has no state or no matching element.
    controlData.remove("saved");
    Index lastEntry = indexMgr.getLastEntry();
    // The collection must already be loaded, since nothing here calls getFromDisk. The flag is set
    // only when the last entry has index state and its element exists.
    if (Index.hasIndexState(lastEntry) && apDataCollection.exists(lastEntry.getElementPath(), lastEntry.getIdArray()))    {
      boolean isSavedValue = dataMgr.getSavedAttribute(apDataCollection, lastEntry.getElementPath(), lastEntry.getIdArray());
      controlData.put("saved", isSavedValue);
    }
  }
  
  /**
   * Each bucket's object value is expected to be a BaseElement. A wrong type or a null element
   * raises an exception that is logged, and the loop moves on to the next bucket.
   */
  private void establishDefaultValues(List<Bucket> buckets){
    for (Bucket bucket : buckets){
      try {
        BaseElement baseElement = (BaseElement) bucket.getOValue();
        establishDefaultValue(baseElement);
      }
      catch (Exception ex){
        LOGGER.severe("Expecting a BaseElement instance from the Bucket instance but did not receive one");
        ExceptionLogger.log(ex, this.getClass(), "establishDefaultValues");
      }
    }
  }

  /**
   * Replaces the element's default with its normalized form and returns that same value.
   */
  public String establishDefaultValue(BaseElement baseElement){
    String defaultValue = normalizeDefaultValue(baseElement);
    baseElement.setDefaultValue(defaultValue);
    return defaultValue;
  }


  /**
   * A default can be a literal, a field name or a view id. Empty values and values that are not
   * field names come back unchanged. A field name with metadata is resolved from the collection,
   * through the field's own view when it has a view id. Otherwise a value in view-id format is
   * read through that view. Any failure is logged and the value reached so far is returned.
   */
  public String normalizeDefaultValue(BaseElement baseElement){
    String defaultValue = baseElement.getDefaultValue();
    try {
      if (BaseValidator.checkIsEmpty(defaultValue)){
        return defaultValue;
      }
      if (!FieldElementName.isValidFieldElementName(defaultValue, dataCollectionName)){
        return defaultValue;
      }
      FieldElementName defaultValueElementName = new FieldElementName(defaultValue, dataCollectionName);
      APDataCollection.FieldId parsedDefaultValueFieldId = apDataCollection.parseFieldId(defaultValueElementName.getUnqualifiedFieldElementName());
      APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo(apDataCollection.getName(), parsedDefaultValueFieldId.getElementPathExpression().getExpressionWithOnlyElementHierarchy());
      // Index {0} makes both view reads take the first occurrence.
      int[] defaultViewIndex = new int[] {0};

      if (metaInfo != null) {
        String viewId = baseElement.getViewId();
        IView viewOnThisField = null;
        String normalizedDefaultValue = null;

        if( !BaseValidator.checkIsEmpty(viewId)) {
          // A null view from the repository makes the read below throw; the outer catch logs it
          // and the literal default is kept.
          viewOnThisField = ViewRepository.get().getView(new ViewKey(viewId));
          normalizedDefaultValue = viewOnThisField.read(apDataCollection, defaultViewIndex, "", defaultValueElementName.getUnqualifiedFieldElementName());
        }
        else{
          normalizedDefaultValue = apDataCollection.getFieldValue(defaultValueElementName.getUnqualifiedFieldElementName(), null, "");
        }
        // An empty lookup is only logged at fine level, and the empty string still replaces the
        // default.
        if (normalizedDefaultValue.length() == 0) {
          LOGGER.fine("No default value found at '" + defaultValue +"'.");
        }
        defaultValue = normalizedDefaultValue;              
      }
      else {
        try {
          if( !ViewKey.isViewIdFormat(defaultValue) ) {
            return defaultValue;
          }
          IView view = ViewRepository.get().getView(new ViewKey(defaultValue));
          if (view == null) {
            return defaultValue;
          }
          defaultValue = view.read(apDataCollection, defaultViewIndex, "", baseElement.getId()); 
        }catch (RuntimeException rtEx) {
          LOGGER.log(Level.SEVERE, "Default value of '"+defaultValue+"' not thought to be a view id or a field id. Using it as a straight default value.", rtEx);
        }
      }
    }
    catch (Exception ex){
      ExceptionLogger.log(ex, this.getClass(), "normalizeDefaultValue");
    }
    return defaultValue;
  }

  /**
   * This method executes a set of defined DataStager routines for Read.
   *
   * @param rosterSourceName This is the source name for the roster.
   * @param rosterPageElement This is the page element configured for the roster.
   * @param row This is the initial row of data collected by the StandardReader.
   * @param dbConnection This is the database connection to use to retrieve/store the data collection.
   * 
   * @exception APException If any error occurs.
   * @return The List of Row objects derived from the bucket list provided.
   */
  public List<Row> processRosterRead(String rosterSourceName, RosterPageElement rosterPageElement, Row row, Connection dbConnection) throws APException {
    // getFromDisk is a no-op when the collection is already loaded. The factory chooses the reader
    // for the roster element, and rows are sorted before they are returned.
    getFromDisk( dbConnection );
    IRosterReader rosterReader = RosterReaderFactory.create(rosterPageElement, dataCollectionName, this.apDataCollection, this.indexMgr);
    List<Row> rosterRows = rosterReader.read(rosterSourceName, row);
    rosterReader.sort(rosterRows);
    return rosterRows;
  }

  /**
   * When the page contains fields that must be kept subordinate to other fields
   * they should be declared as a 'HotField'. In these cases, when a user changes 
   * the 'controlling' field the page image may contain different field instances.
   * This method rebuilds that field image to ensure it is consistent with the other
   * fields on the page.
   * 
   * @return true if the page image was reacquired, false otherwise.
   */
  private boolean remapPageImage() {
    // Pushes the posted values of the page's hot fields into the preconditions. If that made the
    // preconditions dirty, the page is reset and every bucket and container key is moved to the
    // new element instances. It returns false with no changes when the page has no hot fields or
    // no request helper is stored.
    if( !this.page.containsHotFields() ) {      
      return false;
    }
    
    PreConditions preConditions = this.dataMgr.getPreConditions();
    RequestHelper requestHelper = (RequestHelper) this.controlData.get("requestHelper");
    if( requestHelper == null ) {
      return false;      
    }
    
    Map<String, String[]> fieldMap = requestHelper.getRequestParameters();
    Transaction transaction = this.page.getOwningTransaction();
    TransactionDefinitionProvider tdp = transaction.getTransactionDefinitionProvider();
    Set<String> hotFieldsForPage = tdp.getHotFields(this.page.getId());
    for ( Map.Entry<String, String[]> entry : fieldMap.entrySet() ) {
      String fieldName = entry.getKey();
      // Only parameters named as hot fields for this page are pushed, and only their first value.
      if(!hotFieldsForPage.contains(fieldName))
        continue;
      String[] fieldValue = entry.getValue( );
      if (fieldValue != null && fieldValue.length > 0) {
        preConditions.setFieldValue(fieldName, fieldValue[0], 2);
      }      
    }
    
    boolean pageImageReacquired = preConditions.isDirty();
    if (pageImageReacquired) {
      this.page.reset();
      // Instances have changed, convert bucket contents.
      for ( Bucket bucket : fields ) {
        // A bucket without an element comes from the raw-parameter pass. If the reset page now has
        // an element under that name, the bucket adopts the element's id, unique id and instance,
        // and the container value moves to the new key.
        Object relatedObject = bucket.getOValue();
        if (relatedObject == null ){
          String oldKey = bucket.getName();
          BaseElement relatedField = this.page.getBaseElement(oldKey);
          if( relatedField != null ) {
            bucket.setName(relatedField.getId());
            bucket.setUniqueId(relatedField.getUniqueId());
            bucket.setOValue(relatedField);
            String currentHTMLValue = this.htmlDataContainer.getStringValue(oldKey, null);
            this.htmlDataContainer.remove(oldKey);
            this.htmlDataContainer.setValue(relatedField.getId(), currentHTMLValue, relatedField);
          }
          continue;
        }
        BaseElement baseElement = (BaseElement)relatedObject;
        // A bucket with an element is matched to the new page by unique id. When the id has moved,
        // for example from one row's path to another's, the bucket and the old element are
        // renamed, the new group id is copied, and the container entry is re-keyed with the
        // bucket's value.
        BaseElement newElement = this.page.getBaseElement(baseElement.getUniqueId());
        if( newElement != null ) {
          String newAcordPath = newElement.getId();
          if( !newAcordPath.equals(bucket.getName()) ) {
            // Remap HTML and bucket.
            String oldKey = bucket.getName();
            bucket.setName(newAcordPath);
            baseElement.setId(newAcordPath);
            baseElement.setElementName(newAcordPath);
            String groupId = newElement.getGroupId();
            if( groupId != null ) {
              baseElement.setGroupId(groupId);
            }
            this.htmlDataContainer.remove(oldKey);
            this.htmlDataContainer.setValue(newAcordPath, bucket.getSValue(), baseElement);
          }          
        }
      } 
    }
    return pageImageReacquired;
  }

  /**
   * When the page contains fields that must be kept subordinate to other fields
   * they should be declared as a 'HotField'. In these cases, when a user changes 
   * the 'controlling' field the page image may contain different field instances.
   * This method rebuilds that field image to ensure it is consistent with the other
   * fields on the page.
   * 
   * @param fieldName The name of the subordinate field to update.
   * @param fieldValue What it's new value should be as a result of being subordinate to hotField.
   * @return true if the page image was reacquired, false otherwise.
   */
  private boolean remapPageImage( String fieldName, String fieldValue ) {
    // Single-field form used during MyDefault updates. It returns false unless fieldName is a hot
    // field of this page. Otherwise it sets that one value in the preconditions and remaps the
    // buckets exactly as the no-argument version does.
    if( !this.page.containsHotFields() ) {      
      return false;
    }
    
    PreConditions preConditions = this.dataMgr.getPreConditions();
    RequestHelper requestHelper = (RequestHelper) this.controlData.get("requestHelper");
    if( requestHelper == null ) {
      return false;      
    }
        
    Transaction transaction = this.page.getOwningTransaction();
    TransactionDefinitionProvider tdp = transaction.getTransactionDefinitionProvider();
    Set<String> hotFieldsForPage = tdp.getHotFields(this.page.getId());
    if( !hotFieldsForPage.contains(fieldName) ) {
      return false;
    }

    preConditions.setFieldValue(fieldName, fieldValue, 2);
    
    boolean pageImageReacquired = preConditions.isDirty();
    if (pageImageReacquired) {
      this.page.reset();
      // Instances have changed, convert bucket contents.
      for ( Bucket bucket : fields ) {
        Object relatedObject = bucket.getOValue();
        if (relatedObject == null ){
          String oldKey = bucket.getName();
          BaseElement relatedField = this.page.getBaseElement(oldKey);
          if( relatedField != null ) {
            bucket.setName(relatedField.getId());
            bucket.setUniqueId(relatedField.getUniqueId());
            bucket.setOValue(relatedField);
            String currentHTMLValue = this.htmlDataContainer.getStringValue(oldKey, null);
            this.htmlDataContainer.remove(oldKey);
            this.htmlDataContainer.setValue(relatedField.getId(), currentHTMLValue, relatedField);
          }
          continue;
        }
        BaseElement baseElement = (BaseElement)relatedObject;
        BaseElement newElement = this.page.getBaseElement(baseElement.getUniqueId());
        if( newElement != null ) {
          String newAcordPath = newElement.getId();
          if( !newAcordPath.equals(bucket.getName()) ) {
            // Remap HTML and bucket.
            String oldKey = bucket.getName();
            bucket.setName(newAcordPath);
            baseElement.setId(newAcordPath);
            baseElement.setElementName(newAcordPath);
            String groupId = newElement.getGroupId();
            if( groupId != null ) {
              baseElement.setGroupId(groupId);
            }
            this.htmlDataContainer.remove(oldKey);
            this.htmlDataContainer.setValue(newAcordPath, bucket.getSValue(), baseElement);
          }          
        }
      } 
    }
    return pageImageReacquired;
  }
  
  /**
   * Accepts null. It only logs a warning, for a required field that has a non-blank group id.
   */
  private static void verifyGroupId( BaseElement baseElement ) {
    if (baseElement != null ) {
      String groupId = baseElement.getGroupId();
      if( !StringUtilities.isEmptyOnTrim(groupId) && baseElement.isRequiredFlag() ) {
        LOGGER.warning(String.format("Encountered a group id configuration on required field '%s'. Consider removing the groupId='%s' on this field and any other fields sharing this group id." , 
                                     baseElement.getKey(), groupId));          
      }
    }    
  }
  
  //*************************************************************************************************
  //
  //    U P D A T E   C O L L E C T I O N   L O G I C
  //
  //*************************************************************************************************

  private void updateCollection(int dataAccessType) throws APException {
    // Applies every bucket to the collection in a fixed order. Index derivation and helper
    // preparation come first, then the hot-field remap and the per-bucket writes, then group-level
    // empty aggregate handling, the roster id, foreign aggregates and referential integrity. The
    // container is visible through the work item context while this runs.
    PerfObject perfObject = PerfObjectCollector.startNew( CollectionProcessor.class.getName()+".updateCollection" );
    WorkItemContextStore.get().setHtmlDataContainer( this.htmlDataContainer );
    // The index is derived before the roster indices are read below, so the writes target the row
    // the page addresses.
    indexMgr.derive( page.getIndexPageElement(), dataAccessType);
    
    IIdAttributePreserver idPreserver = this.apDataCollection.getIdPreserver();
    boolean shouldSetIdPreserverContext = false;
    if( idPreserver != null ) {
      shouldSetIdPreserverContext = idPreserver.requiresContext();
    }
    
    // Helpers prepare before any bucket is written, so they see the collection as it was before
    // this update.
    SpecialFieldHelper[] specialFieldHelpers = SpecialFieldHelperFactory.create(page, dataMgr, apDataCollection, htmlDataContainer);
    for (int ix = 0; ix < specialFieldHelpers.length; ix++ ){
      specialFieldHelpers[ix].prepareForUpdate(dataAccessType);
    }
    
    // Null indices on non-roster pages make every write address the path without row ids.
    int[] indices = null;
    if (page.isRoster()) {
      indices = indexMgr.getCurrentIdArray(page.getDataSource());
    }
    
    // The remap runs before the loop, so buckets already carry renamed paths when written; its
    // return value is not needed here.
    remapPageImage();
    FieldElementGroup fieldElementGroup = new FieldElementGroup();    
    int size = fields.size();
    for (int ix = 0; ix < size; ix++) {
      Bucket bucket = fields.get( ix );
      BaseElement baseElement = (BaseElement)bucket.getOValue();

      // The id preserver gets a context for each bucket, and null for buckets without an element,
      // so one field's context is never reused for the next.
      if( shouldSetIdPreserverContext) {
        if( baseElement != null ) {
          idPreserver.setContext(baseElement.createIdAttributePreserverContext());
        }
        else {
          idPreserver.setContext(null);
        }
      }
      
      verifyGroupId(baseElement);
     
      // smartUpdateDataCollection catches its own exceptions, so one failing field does not stop
      // the remaining buckets.
      smartUpdateDataCollection( this.apDataCollection, bucket, indices, fieldElementGroup );      
    }
    
    // Group-level empty aggregate handling can only run after every bucket in a group has been
    // written.
    fieldElementGroup.applyEmptyAggregateManagement( this.apDataCollection, indexMgr );
    ensureIdOnRosterEntry(indices);
    
    for (int ix = 0; ix < specialFieldHelpers.length; ix++ ){
      // Context transmission is switched on only around each helper's foreign update and off again
      // right after.
      specialFieldHelpers[ix].activateTransmissionOfContextToIdPreserver(true);
      specialFieldHelpers[ix].updateForeignAggregate();
      specialFieldHelpers[ix].activateTransmissionOfContextToIdPreserver(false);
    }
    
    if( shouldSetIdPreserverContext ) {
      idPreserver.setContext(null);
    }
    
    // Referential integrity is maintained with the same access type that drove the update.
    dataMgr.maintainReferentialIntegrity( dataAccessType );
    WorkItemContextStore.get().setHtmlDataContainer( null );
    perfObject.stop();
  }
  

  /**
   * MyDefault update: the same sequence as updateCollection, but without the up-front remap. When
   * the property "apply_my_default_to_initial_exclude_pages_and_fields" (default true) is on, each
   * bucket whose stored value changed triggers a single-field hot-field remap and sets the
   * returned flag. With the property off, the method always returns false.
   */
  private boolean updateCollectionFoMyDefault(int dataAccessType, boolean applyMyDefault) throws APException {
    PerfObject perfObject = PerfObjectCollector.startNew( CollectionProcessor.class.getName()+".updateCollection" );
    WorkItemContextStore.get().setHtmlDataContainer( this.htmlDataContainer );
    boolean applyDefaultToInitialExcludes = AppProperties.getAppProperties( ).getTrueFalseBooleanProperty( "apply_my_default_to_initial_exclude_pages_and_fields", true );
    boolean hasValueUpdate = false;
    
    indexMgr.derive( page.getIndexPageElement(), dataAccessType);
    
    IIdAttributePreserver idPreserver = this.apDataCollection.getIdPreserver();
    boolean shouldSetIdPreserverContext = false;
    if( idPreserver != null ) {
      shouldSetIdPreserverContext = idPreserver.requiresContext();
    }
    
    SpecialFieldHelper[] specialFieldHelpers = SpecialFieldHelperFactory.create(page, dataMgr, apDataCollection, htmlDataContainer);
    for (int ix = 0; ix < specialFieldHelpers.length; ix++ ){
      specialFieldHelpers[ix].prepareForUpdate(dataAccessType);
    }
    
    int[] indices = null;
    if (page.isRoster()) {
      indices = indexMgr.getCurrentIdArray(page.getDataSource());
    }
    

    FieldElementGroup fieldElementGroup = new FieldElementGroup();    
    int size = fields.size();
    for (int ix = 0; ix < size; ix++) {
      Bucket bucket = fields.get( ix );
      BaseElement baseElement = (BaseElement)bucket.getOValue();

      if( shouldSetIdPreserverContext) {
        if( baseElement != null ) {
          idPreserver.setContext(baseElement.createIdAttributePreserverContext());
        }
        else {
          idPreserver.setContext(null);
        }
      }
      
      verifyGroupId(baseElement);
     
      Map<String, String> newValueFlagMap = smartUpdateDataCollection( this.apDataCollection, bucket, indices, fieldElementGroup, applyMyDefault);      
      if(applyDefaultToInitialExcludes){
        if(newValueFlagMap.containsKey("HAS_VALUE_CHANGE") && "1".equalsIgnoreCase(newValueFlagMap.get( "HAS_VALUE_CHANGE" ))){
          if(!hasValueUpdate){
            hasValueUpdate = true;
          }
          if(newValueFlagMap.containsKey("UPDATE_VALUE")){
            String newValue = newValueFlagMap.get( "UPDATE_VALUE" );
            if(bucket.getOValue() != null && bucket.getOValue() instanceof BaseElement){
              BaseElement be = (BaseElement)bucket.getOValue();
              // The element's unique id is preferred as the hot-field name, with the element name
              // used when the unique id is null.
              if(be.getUniqueId() != null){
                  this.remapPageImage( be.getUniqueId(), newValue );
              }else{
                  this.remapPageImage( be.getElementName(), newValue );            
              }
             }
          }
        }
      }
    }
    
    fieldElementGroup.applyEmptyAggregateManagement( this.apDataCollection, indexMgr );
    ensureIdOnRosterEntry(indices);
    
    for (int ix = 0; ix < specialFieldHelpers.length; ix++ ){
      specialFieldHelpers[ix].activateTransmissionOfContextToIdPreserver(true);
      specialFieldHelpers[ix].updateForeignAggregate();
      specialFieldHelpers[ix].activateTransmissionOfContextToIdPreserver(false);
    }
    
    if( shouldSetIdPreserverContext ) {
      idPreserver.setContext(null);
    }
    
    dataMgr.maintainReferentialIntegrity( dataAccessType );
    WorkItemContextStore.get().setHtmlDataContainer( null );
    perfObject.stop();
    return hasValueUpdate;
  }
  
  /**
   * A roster row must carry an id. If "<data source>.@id" at the current indices is empty, the
   * collection generates one and writes it there.
   */
  private void ensureIdOnRosterEntry(int[] indices) {
    if(page.isRoster()) {
      String idXPath = page.getDataSource() + "." + "@id";
      String idValue = apDataCollection.getFieldValue(idXPath, indices, null);
      if(StringUtilities.isEmpty(idValue)) {
         idValue = this.apDataCollection.generateUID();
         this.apDataCollection.setFieldValue(idXPath, indices, idValue);
      }
    }
  }

  /**
   * Resolves function tokens in the value, registers the bucket for group-level empty handling,
   * then writes through the bucket's view if it has one, or directly otherwise. No exception
   * leaves this method: a null value, for example, fails on equalsIgnoreCase and ends in the
   * NullPointerException catch with nothing written.
   */
  @SuppressWarnings("deprecation")
  private static void smartUpdateDataCollection(APDataCollection data, Bucket bucket, int[] indices, FieldElementGroup fieldElementGroup) {
    IView view = bucket.getView();
    String aliasPathExpression = bucket.getName();
    
    String updateValue = bucket.getSValue();
    boolean hasAssociatedField = bucket.getOValue() != null;
    
    try {
      // Handle update function cases when necessary
      if (updateValue.equalsIgnoreCase("GUID()")) {
        // The tokens match ignoring case. GUID() on an attribute path, such as one containing
        // ".@id", gets the collection's own UID; on an element path it gets a RandomGUID instead.
        if(aliasPathExpression.indexOf(".@") > -1) {
          updateValue = data.generateUID();
        }
        else {
          updateValue = RandomGUID.generateGUID(1);
        }
      }
      else if (updateValue.equalsIgnoreCase("SYSTEM_DATE()")) {
        APDate now = new APDate();
        updateValue = now.getStringDate();
      }
      else if (updateValue.equalsIgnoreCase("SYSTEM_TIME()")) {
        APDate now = new APDate();
        updateValue = now.getXMLDateTime();
      }
      
      if( bucket.shouldApplyEmptyAggregateManagementAtGroupLevel( ) ){
        fieldElementGroup.add( bucket );
      }
      
      if ( view != null ) {
        view.update(data, indices, updateValue, aliasPathExpression );
        // With a view, the bucket's emptiness is decided by the view's own test on the resolved
        // value.
        bucket.setIsEmpty(view.isEmptyValue(updateValue));
      }
      else {
        BaseElement associatedBaseElement = (BaseElement)bucket.getOValue();
        // A direct write of an empty value to an optional field that does not allow empty nodes
        // deletes the element, or only the attribute when the path names one, provided it exists.
        // Every other case is written as given, empty values included.
        if (associatedBaseElement != null && !associatedBaseElement.isRequiredFlag() && !associatedBaseElement.allowEmptyNode() && bucket.isEmpty()) {
          APDataCollection.FieldId fieldId = new APDataCollection.FieldId();
          fieldId.parseFieldId(aliasPathExpression);
          String deleteXPath = fieldId.getAliasElementPath();
          if (data.exists(deleteXPath, indices)) {
            String attributeName = fieldId.getAttributeName();
            if (attributeName == null) {
              data.deleteElement(deleteXPath, indices);
            }
            else {
              data.deleteAttribute(deleteXPath, indices, attributeName);
            }
            if(LOGGER.isLoggable(Level.FINEST)) {LOGGER.finest ("Deleting empty aggregate at: '"+aliasPathExpression+"'");};
          }
        }
        else {
          data.setFieldValue(aliasPathExpression, indices, updateValue);
        }
      }
    }
    // Catches go from the most specific to the most general exception type.
    catch ( NullPointerException nullEx ) {
      ExceptionLogger.log( nullEx, CollectionProcessor.class, SMART_UPDATE_DATA_COLLECTION_FUNC_NAME );
      LOGGER.severe( nullEx.toString( ) );
      LOGGER.severe("Null pointer exception caught for update on element path: '"+aliasPathExpression+"'. Exception message: '"+nullEx.getMessage()+"'");
    }
    catch( RuntimeException rtEx ) {
      if( hasAssociatedField && aliasPathExpression != null && !aliasPathExpression.startsWith( "SP." ) ) {
        ExceptionLogger.log( rtEx, CollectionProcessor.class, SMART_UPDATE_DATA_COLLECTION_FUNC_NAME );
        String prettyIndices = ArrayHelper.prettyPrint( indices );
        LOGGER.severe( "Exception caught for update on element path: '" + aliasPathExpression + "'" + 
                      (prettyIndices != null ? " @ "+prettyIndices : "") +
                      " w/ updateValue='" + updateValue + "'" +
                      (hasAssociatedField && !aliasPathExpression.equals(((BaseElement)bucket.getOValue()).getUniqueId() )? 
                         " for field '"+((BaseElement)bucket.getOValue()).getUniqueId( )+"'" : "" ) +
                      ". Exception " +rtEx.toString()+
                       (rtEx.getMessage() != null && !rtEx.toString().contains( rtEx.getMessage() ) ? " message: '"+rtEx.getMessage()+"'" : ""));        
      }
    }
    catch( Exception ex ) {
      ExceptionLogger.log( ex, CollectionProcessor.class, SMART_UPDATE_DATA_COLLECTION_FUNC_NAME );
      LOGGER.severe("UNKNOWN exception caught for update on element path: '"+aliasPathExpression+"'. Exception message: '"+ex.getMessage()+"'");
    }
  }
  
  /**
   * Same write as the overload above, but it also reads the old value first and reports a change.
   * The map gets HAS_VALUE_CHANGE "1" and UPDATE_VALUE only when neither the posted nor the
   * resolved value is a function token and the old value differs ignoring case. For example, old
   * "" and new "5" is a change, while old "abc" and new "ABC" is not. After an exception the map
   * is empty.
   */
  @SuppressWarnings("deprecation")
  private static Map<String, String> smartUpdateDataCollection(APDataCollection data, Bucket bucket, int[] indices, FieldElementGroup fieldElementGroup, boolean isMyDefault) {
    Map<String, String> newValueFlagMap = new HashMap<String, String>();
    IView view = bucket.getView();
    String aliasPathExpression = bucket.getName();
    String sValue = bucket.getSValue();
    String updateValue = bucket.getSValue();
    String oldValue = "";     
    boolean hasAssociatedField = bucket.getOValue() != null;
    boolean hasValueChange = false;
    
    try {
      // Handle update function cases when necessary
      if (updateValue.equalsIgnoreCase("GUID()")) {
        if(aliasPathExpression.indexOf(".@") > -1) {
          updateValue = data.generateUID();
        }
        else {
          updateValue = RandomGUID.generateGUID(1);
        }
      }
      else if (updateValue.equalsIgnoreCase("SYSTEM_DATE()")) {
        APDate now = new APDate();
        updateValue = now.getStringDate();
      }
      else if (updateValue.equalsIgnoreCase("SYSTEM_TIME()")) {
        APDate now = new APDate();
        updateValue = now.getXMLDateTime();
      }

      if( bucket.shouldApplyEmptyAggregateManagementAtGroupLevel( ) ){
        fieldElementGroup.add( bucket );
      }

      if ( view != null ) {
        // The old value is read through the same view and indices that the update uses, so the
        // comparison below is like for like.
        oldValue = view.read(data, indices, "", aliasPathExpression);
        view.update(data, indices, updateValue, aliasPathExpression );
        bucket.setIsEmpty(view.isEmptyValue(updateValue));
      }
      else {
        oldValue = data.getFieldValue(aliasPathExpression, indices, "");
        BaseElement associatedBaseElement = (BaseElement)bucket.getOValue();
        if (associatedBaseElement != null && !associatedBaseElement.isRequiredFlag() && !associatedBaseElement.allowEmptyNode() && bucket.isEmpty()) {
          APDataCollection.FieldId fieldId = new APDataCollection.FieldId();
          fieldId.parseFieldId(aliasPathExpression);
          String deleteXPath = fieldId.getAliasElementPath();
          if (data.exists(deleteXPath, indices)) {
            String attributeName = fieldId.getAttributeName();
            if (attributeName == null) {
              data.deleteElement(deleteXPath, indices);
            }
            else {
              data.deleteAttribute(deleteXPath, indices, attributeName);
            }
            if(LOGGER.isLoggable(Level.FINEST)) {LOGGER.finest ("Deleting empty aggregate at: '"+aliasPathExpression+"'");};
          }
        }
        else {
          data.setFieldValue(aliasPathExpression, indices, updateValue);
        }
      }
      
      // Function-token values never count as a change, so generated ids and timestamps never
      // trigger a hot-field remap.
      if( !"GUID()".equalsIgnoreCase( updateValue ) && 
              !"SYSTEM_DATE()".equalsIgnoreCase( updateValue ) && 
                      !"SYSTEM_TIME()".equalsIgnoreCase( updateValue ) &&
            !"GUID()".equalsIgnoreCase( sValue ) && 
                      !"SYSTEM_DATE()".equalsIgnoreCase( sValue ) &&
                              !"SYSTEM_TIME()".equalsIgnoreCase( sValue ) &&
                              !oldValue.equalsIgnoreCase( updateValue )
                              && !hasValueChange){
          hasValueChange = true;
          newValueFlagMap.put("HAS_VALUE_CHANGE", "1");
          newValueFlagMap.put("UPDATE_VALUE", updateValue);
      }
    }
    // Catches go from the most specific to the most general exception type.
    catch ( NullPointerException nullEx ) {
      ExceptionLogger.log( nullEx, CollectionProcessor.class, SMART_UPDATE_DATA_COLLECTION_FUNC_NAME );
      LOGGER.severe( nullEx.toString( ) );
      LOGGER.severe("Null pointer exception caught for update on element path: '"+aliasPathExpression+"'. Exception message: '"+nullEx.getMessage()+"'");
    }
    catch( RuntimeException rtEx ) {
      if( hasAssociatedField && aliasPathExpression != null && !aliasPathExpression.startsWith( "SP." ) ) {
        ExceptionLogger.log( rtEx, CollectionProcessor.class, SMART_UPDATE_DATA_COLLECTION_FUNC_NAME );
        String prettyIndices = ArrayHelper.prettyPrint( indices );
        LOGGER.severe( "Exception caught for update on element path: '" + aliasPathExpression + "'" + 
                      (prettyIndices != null ? " @ "+prettyIndices : "") +
                      " w/ updateValue='" + updateValue + "'" +
                      (hasAssociatedField && !aliasPathExpression.equals(((BaseElement)bucket.getOValue()).getUniqueId() )? 
                         " for field '"+((BaseElement)bucket.getOValue()).getUniqueId( )+"'" : "" ) +
                      ". Exception " +rtEx.toString()+
                       (rtEx.getMessage() != null && !rtEx.toString().contains( rtEx.getMessage() ) ? " message: '"+rtEx.getMessage()+"'" : ""));        
      }
    }
    catch( Exception ex ) {
      ExceptionLogger.log( ex, CollectionProcessor.class, SMART_UPDATE_DATA_COLLECTION_FUNC_NAME );
      LOGGER.severe("UNKNOWN exception caught for update on element path: '"+aliasPathExpression+"'. Exception message: '"+ex.getMessage()+"'");
    }
    return newValueFlagMap;
  }

  /**
   * This method deletes the data that reside in the data tree related to an entry in the index.
   */
  private void deleteFromCollection( ) throws APException {
    // Helpers delete their foreign aggregates first. Then the element at the last index entry is
    // removed if the entry has index state, helpers run their post-delete steps, and integrity is
    // maintained with access type 3. An IllegalArgumentException is logged and not rethrown.
    try {
      SpecialFieldHelper[] specialFieldHelpers = SpecialFieldHelperFactory.create(page, dataMgr, apDataCollection, htmlDataContainer);
      for (int ix = 0; ix < specialFieldHelpers.length; ix++ ){
        specialFieldHelpers[ix].deleteForeignAggregate();
      }
      
      Index entry = indexMgr.getLastEntry();
      if( Index.hasIndexState( entry ) ) {
        apDataCollection.deleteElement(entry.getElementPath(), entry.getIdArray());
      }

      for (int ix = 0; ix < specialFieldHelpers.length; ix++ ){
         specialFieldHelpers[ix].postDeleteAggregate();
       }
      
      dataMgr.maintainReferentialIntegrity( 3 );
    }
    catch ( IllegalArgumentException iae ) {
      LOGGER.log( Level.SEVERE, iae.getMessage( ), iae );
    }
  }

  //*************************************************************************************************
  //
  //    S T O R E   I N   D A T A B A S E   L O G I C
  //
  //*************************************************************************************************

  private APDOMDBManager getDBManager(Connection dbConnection) throws APException {
    // Without a connection, the manager is created from the control data's
    // DATABASE_CONNECTION_TYPE; with one, it uses the given connection.
    if (null == dbConnection) {
      int connectionType = controlData.getIntValue("DATABASE_CONNECTION_TYPE");
      return new APDOMDBManager(connectionType);
    }
    return new APDOMDBManager(dbConnection);
  }

  /**
   * The control data's WORKITEMID always becomes the collection's id, with a warning when a
   * persisted collection changes id. The collection is then persisted, and preconditions are
   * synced to the same id and persisted. Auditing follows the autosave rules below. Every
   * exception is rethrown as an APException, and the database manager is closed in every case.
   */
  public void storeToDisk(Connection dbConnection) throws APException {
    PerfObject perfObject = PerfObjectCollector.startNew( CollectionProcessor.class.getName()+".storeToDisk" );
    APDOMDBManager dbManager = null;
    try {
      int workItemId = controlData.getIntegerValue( "WORKITEMID");
      // The id is captured before setId, so the autosave flag below is cleared for the work item
      // the collection was loaded under.
      int oldWorkItemId = apDataCollection.getId();

      if ( apDataCollection.getIsPersisted() && workItemId != oldWorkItemId ) {
        LOGGER.log(Level.WARNING, "Application is reassigning a new work item id to the collection. Previous work item id='"+oldWorkItemId+"' New work item id ='"+workItemId+"'. This is most likely an application flaw." );
      }
      apDataCollection.setId(workItemId);
      dbManager = getDBManager(dbConnection);
      String userId = controlData.getStringValue("USERID");
      dbManager.persist(apDataCollection, userId, resolveDomainType());

      PreConditions preConditions = dataMgr.getPreConditions();
      if (preConditions != null) {
        // The preconditions collection id and the apdata collection id must be in sync.
        if (preConditions.getDataCollection().getId() != workItemId) {
          preConditions.getDataCollection().setId(workItemId);
        }
        PreConditionsStore.persist(preConditions,dbConnection);
      }
      if (AutoSave.autoSaveFeatureIsEnabled()) {
        AutoSaveDBManager autoSaveDbManager = new AutoSaveDBManager(dbConnection, controlData);
        autoSaveDbManager.updateAutoSavedFlag(oldWorkItemId, userId, 0, new APDate(), page.getOwningTransaction().getId(), page.getId());
        Integer dataAccessType = (Integer) controlData.get("DATA_ACCESS_TYPE");
        // A missing DATA_ACCESS_TYPE becomes -1, which matches none of the saving types below.
        int accessType = (null != dataAccessType) ? dataAccessType.intValue() : -1;
        // Only audit the data change when this is not a save request or when the access type is one of the saving actions.
        if(!controlData.getFlag("IS_SAVE_OR_SAVE_EXIT", false) ||
              3 == accessType ||
              6 == accessType ||
              2 == accessType) {
          createAuditRecord(dbConnection);
        }
      } 
      else {
          createAuditRecord(dbConnection);
      }      
    }
    catch (Exception ioex) {
      // APExceptions thrown inside are wrapped again too, keeping the original as the cause.
      throw new APException(ioex.getMessage(), ioex);
    }
    finally {
      if (null != dbManager) {
        dbManager.close();
      }
      perfObject.stop();
    }
  }

  /**
   * Records a data modified audit event when the control data reports a data change.
   *
   * @param dbConnection The database connection to use for the audit.
   * @throws APException If any error occurs.
   * @throws SQLException If a database error occurs.
   * @throws IOException If an I/O error occurs.
   */
  private void createAuditRecord(Connection dbConnection)
      throws APException,
          SQLException,
          IOException {
    // Runs only when the control data reports a change. In roster display mode the change flag is
    // cleared without auditing. Otherwise an event is written when status changes are audited for
    // this work item or it is an account work item, and the flag is then cleared. If persisting
    // throws, the flag stays set.
    if ( controlData.isDataChanged() ) {
      Boolean rosterDisplay = controlData.getFlag("IN_ROSTER_DISPLAY_MODE", false);
      if (rosterDisplay) {
        controlData.remove("DATA_CHANGED");
        return;
      }     
      AuditManager auditManager = new AuditManager( new DatabaseResourceAgent(dbConnection) );     
      IWorkItem workItem = controlData.getWorkItem();
      if ( auditManager.isStatusChangedAudited( workItem.getWorkItemId() ) ||
              WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals(workItem.getWorkItemType()) ) {
        // The snapshot taken before connectors ran is audited when present, and the current
        // collection otherwise.
        APDataCollection apData = (APDataCollection) controlData.get("APDATA_BEFORE_CONNECTORS");
        if (null == apData) {
          apData = apDataCollection;
        }
        AuditWorkItemEvent auditEvent = (AuditWorkItemEvent)AuditManager.getAuditEventFactory().createEvent( "DATA_MODIFIED", apData,  workItem.getWorkItemId() );
        // The creator and the primary group are taken from the security profile when one is set;
        // otherwise the event has neither.
        if (null != dataMgr.getSecurityProfile()) {
          auditEvent.setCreatedBy(dataMgr.getSecurityProfile().getSubject().getId().toString());
          IUserGroups userGrps = dataMgr.getSecurityProfile().getUserGroups();
          if (null != userGrps) {
            IUserGroup grp = userGrps.getPrimaryUserGroup(dataMgr.getSecurityProfile().getSubject().getPrincipal());
            if(null != grp) {
            auditEvent.setGroupId(grp.getId());
            auditEvent.setGroupName(grp.getName());
            }
          }          
        }
        if (null != page) {
          auditEvent.setPageId(page.getId());
          auditEvent.setDescription(page.getTitle());
        }
        auditManager.persist(auditEvent);
      }
      controlData.remove("DATA_CHANGED");
    }
  }

  /**
   * Returns domain 5 for account work items and 1 for all others, including requests without a
   * transaction.
   */
  private int resolveDomainType() {
    Transaction transaction = controlData.getTransaction();
    if (transaction != null) {
      WorkItemType workItemType = transaction.getWorkItemType();
      return resolveDomainType(workItemType);
    }
    return 1;
  }

  public static int resolveDomainType(WorkItemType workItemType) {
    if (workItemType.equals(WorkItemType.ACCOUNT_WORK_ITEM_TYPE)) {
      return 5;
    }
    return 1;
  }

//*************************************************************************************************
//
//    R E T R I E V E   F R O M   D A T A B A S E   L O G I C
//
//*************************************************************************************************

  /**
   * Retrieve the collection from the database.
   *
   * @param dbConnection The database connection to use to retrieve the collection.
   * 
   * @exception APException If any error occurs.
   */
  public void getFromDisk(Connection dbConnection) throws APException {
    // Loads the collection once per instance. It reuses the work item context's collection when
    // its id equals WORKITEMID, otherwise reads it from the database, and creates a new collection
    // when none exists. It then sets up id attribute maintenance and registers the collection,
    // work item and snippets in the context. The database manager is closed even on failure.
    if (apDataCollection != null) {
      return;
    }
    PerfObject perfObject = PerfObjectCollector.startNew( CollectionProcessor.class.getName()+".getFromDisk" );
    APDOMDBManager dbManager = null;
    try
    {
      int workItemId = controlData.getIntegerValue("WORKITEMID");
      WorkItemContext wiContext = WorkItemContextStore.get();
      apDataCollection = wiContext.getDataCollection();

      // A context collection belonging to another work item is not reused; the database is read
      // with this domain type and collection name instead.
      if(apDataCollection == null || apDataCollection.getId() != workItemId) {
        dbManager = getDBManager(dbConnection);
        apDataCollection = dbManager.get(workItemId,resolveDomainType(), dataCollectionName);
      }

      boolean brandNewCollection = false;
      if( apDataCollection == null ) {
        apDataCollection = APDOMFactory.createDataCollection(dataCollectionName);
        brandNewCollection = true;          
      }
      // In original document mode, id attributes are always auto-maintained. Otherwise that
      // depends on the owning transaction. Ids are only stamped on a collection just created here.
      if( apDataCollection.hasOriginalDocument() ) {   // Behavior specific to original document mode.
        apDataCollection.setAutoMaintainIDAttributes(true);
        if( brandNewCollection ) {
          apDataCollection.updateIdAttributes(null, null);
        }
      }
      else {   // Behavior without an original document.
        if (page != null) {
          Transaction tran = page.getOwningTransaction();
          if (tran != null) {
            // The transaction is placed in the context only on the path without an original
            // document.
            wiContext.setTransaction( tran);
            if (tran.shouldAutoMaintainIDAttributes()) {
              apDataCollection.setAutoMaintainIDAttributes(true);
              if( brandNewCollection ) {
                apDataCollection.updateIdAttributes(null, null);
              }
            }
          }
        }
      }

      IWorkItem workItem = controlData.getWorkItem();
      if ( workItem != null ) {
        workItem.setDataCollection(apDataCollection);
       wiContext.setWorkItem( workItem );
      }
      wiContext.setDataCollection( apDataCollection );

      // Snippets are fetched once per instance, and only when a work item exists.
      if (( snippetDataCollection == null ) && workItem != null) {
        SnippetDataManager snipMgr = new SnippetDataManager();
        snippetDataCollection = snipMgr.getSnippetDataCollection(workItem.getWorkItemId().intValue());
        wiContext.setSnippetData(snippetDataCollection);
      }
    }
    finally {
      if (null != dbManager) {
        dbManager.close();
      }
      perfObject.stop();
    }
  }

  /** Commits the collection. */
  public void commit() {
    // Requires a loaded collection; nothing here loads one.
    apDataCollection.commit();
  }

  /** Rollback the collection. */
  public void rollback() {
    apDataCollection.rollback();
  }

  /**
   * This method returns the internal APDataCollection object.
   *
   * @return The internal APDataCollection object.
   */
  public APDataCollection getAPDataCollection() {
    return getAPDataCollection(null);
  }
  
  /**
   * @param conn the connection to use for the retrieval the APData.
   * @return the APData wrapped by the CollectionProcessor instance.
   */  
  public APDataCollection getAPDataCollection(Connection conn) {
    // A load failure is only logged, so the caller receives whatever collection is held, possibly
    // null.
    try
    {
      getFromDisk(conn);
    }
    catch ( APException apEx ) {
      ExceptionLogger.log( apEx, getClass( ), "getAPDataCollection" );
    }
    return apDataCollection;
  }

  /**
   * This method returns the associated IndexManager.
   *
   * @return The associated IndexManager.
   */
  public IndexManager getIndexManager() {
    return indexMgr;
  }

  /**
   * This method sets the internal APDataCollection object and returns the previous one.
   *
   * @param apData The APDataCollection object to set.
   *
   * @return The previous APDataCollection object.
   */
  public APDataCollection setAPDataCollection(APDataCollection apData) {
    // Setting null makes the next getFromDisk reload, while a non-null value makes loading a no-op
    // and, for the execute methods, skips their change step.
    APDataCollection currentAp = apDataCollection;
    apDataCollection = apData;
    return currentAp;
  }

  /**
   * This method sets the internal APDataCollection object for the snippets and returns the previous one.
   *
   * @param snippetData The snippet APDataCollection object to set.
   *
   * @return The previous APDataCollection object.
   */
  public APDataCollection setSnippetDataCollection(APDataCollection snippetData) {
    APDataCollection currentAp = snippetDataCollection;
    snippetDataCollection = snippetData;
    return currentAp;
  }

  /**
   * This method gets the cached snippet data for the entire transaction.
   *
   * @return The snippet data.
   */
  public APDataCollection getSnippetDataCollection() {
    return snippetDataCollection;
  }

  /**
   * Sets the page instance on this CollectionProcessor.
   *
   * @param page The Page instance to use for the internal page instance of this CollectionProcessor instance.
   *
   */
  public void setPage(Page page) {
    this.page = page;
  }

  /**
   * The bucket list is final and never null, so this returns whether no bucket was loaded.
   */
  public boolean checkIfFieldsEmpty() {
    if(fields != null && fields.isEmpty() ) {
      return true;
    }
    return false;
  }
}
