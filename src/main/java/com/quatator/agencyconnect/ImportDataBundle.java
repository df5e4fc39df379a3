package com.quatator.agencyconnect;

import com.quatator.connect.security.UserCredentials;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.upload.UploadDataConverterInvocationMode;
import com.quatator.upload.UploadDataManager;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holder for data that needs to be communicated to different modules within
 * AgencyConnect. This bundle is intended to provide a persistent <key, value>
 * storage for various objects as they evolve through the import pipeline.
 */
public class ImportDataBundle {
    /**
     * The runtime database identifier for the object obtained as a result of
     * this AgencyConnect transaction.
     */
    protected int id = -1;


    /**
     * The APDataCollection instance corresponding to this import object
     */
    protected APDataCollection apData;


    /**
     * The GUID that identifies the object that is being imported.
     */
    protected String guid;


    /**
     * A place for holding known substitutable values for information related
     * to, but not contained within, the import stream.
     */
    protected Properties otherSubstitutableValues = new Properties();


    /**
     * The AMS application id object for this imported object
     */
    protected AgencyManagementSystemId amsId;


    /**
     * The Upload data manager being used for this import stream
     */
    protected UploadDataManager uploadDataManager;


    /**
     * The policy number
     */
    protected String policyNumber;


    /**
     * The container for incoming user identification for this import
     */
    protected UserCredentials userCredentials;


    /**
     * The object containing JDBC access to the AP runtime database.
     */
    protected DatabaseResourceAgent databaseResourceAgent;


    /**
     * The generic, holder map for this and any other data
     */
    private Map< String, Object > data = new HashMap< String , Object >();


    /**
     * Holder for the invocation mode of the import to allow the importers (section and transaction) to behave
     * accordingly
     */
    private UploadDataConverterInvocationMode invocationMode;


    /**
     * Holder for the snippet data
     */
    private APDataCollection snippetData;



    
    /**
     * Returns the snippet data
     * @return APDataCollection containing data collected from snippets
     */
    public APDataCollection getSnippetData() {
        // Kept separately from apData; neither setter touches the other.
        return this.snippetData;
    }


    /**
     * Sets the snippet data
     * @param snippetData APDataCollection containing collected data
     */
    public void setSnippetData(APDataCollection snippetData) {
        this.snippetData = snippetData;
    }
    

    /**
     * Get the identifier for this imported object.
     *
     * @return The identifier for this imported object.
     */
    public int getId() {
        // This is -1 until setId is called.
        return this.id;
    }


    /**
     * Set the identifier for this imported object.
     *
     * @param id The identifier for this imported object.
     */
    public void setId( int id ) {
        this.id = id;
    }


    /**
     * Get the APDataCollection associated with this import bundle.
     *
     * @return the APDataCollection associated with this import bundle.
     */
    public APDataCollection getApData() {
        return this.apData;
    }


    /**
     * Set the APDataCollection associated with this import bundle.
     *
     * @param apData The APDataCollection transacted during this import.
     */
    public void setApData( APDataCollection apData ) {
        this.apData = apData;
    }


    /**
     * Return the identifier of the object being imported.
     *
     * @return the identifier of the object being imported.
     */
    public String getGuid() {
        return this.guid;
    }


    /**
     * Set the identifier of the object being imported.
     *
     * @param guid The identifier of the object being imported.
     */
    public void setGuid( String guid ) {
        this.guid = guid;
    }


    /**
     * Return the identifier of the specific AMS being communicated with
     * during this import.
     *
     * @return the identifier of the specific AMS being communicated with
     * during this import.
     */
    public AgencyManagementSystemId getAmsId() {
        return this.amsId;
    }


    /**
     * Set the identifier of the specific AMS being communicated with
     * during this import.
     *
     * @param amsId The identifier of the specific AMS being communicated with
     * during this import.
     */
    public void setAmsId( AgencyManagementSystemId amsId ) {
        this.amsId = amsId;
    }


    /**
     * Get the instance of UploadDataManager associated with this bundle.
     *
     * @return The instance of <code>UploadDataManager</code>.
     */
    public UploadDataManager getUploadDataManager() {
        return this.uploadDataManager;
    }


    /**
     * Set the instance of UploadDataManager associated with this bundle.
     *
     * @param uploadDataManager The underlying instance of
     * <code>UploadDataManager</code> that has been initialized for this
     * particular import stream.
     */
    public void setUploadDataManager( UploadDataManager uploadDataManager ) {
        this.uploadDataManager = uploadDataManager;
    }


    /**
     * Get all of the other known substitutable values.
     *
     * @return all of the other known substitutable values.
     */
    public Properties getOtherSubstitutableValues() {
        // Returns the live Properties object. There is no setter, so callers add values to it
        // directly.
        return this.otherSubstitutableValues;
    }


    /**
     * Return the policy number associated with this import transaction.
     *
     * @return the policy number associated with this import transaction.
     */
    public String getPolicyNumber() {
        return this.policyNumber;
    }


    /**
     * Set the policy number used for this transaction if known.
     *
     * @param policyNumber the policy number used for this transaction if known.
     */
    public void setPolicyNumber( String policyNumber ) {
        this.policyNumber = policyNumber;
    }


    /**
     * Get the user identification container for this import transaction.
     *
     * @return the user identification container for this import transaction.
     */
    public UserCredentials getUserCredentials() {
        return this.userCredentials;
    }


    /**
     * Set the user identification container the import transaction.
     *
     * @param userCredentials The user identification container the import transaction.
     */
    public void setUserCredentials( UserCredentials userCredentials ) {
        // May be null; getUserId falls back to a default in that case.
        this.userCredentials = userCredentials;
    }


    /**
     * Return the origins user identifier or the default identifier to be used
     * when the creator of this transaction is unknown.
     *
     * @return the origins user identifier or the default identifier.
     */
    public String getUserId() {
        // Falls back when there are no credentials or when BaseValidator.checkIsEmpty reports the
        // user id empty.
        if ( this.userCredentials != null && !BaseValidator.checkIsEmpty( this.userCredentials.getUserId() ) ) {
            return this.userCredentials.getUserId();
        }

        // Fixed creator id used for unidentified imports; changing it changes the creator recorded
        // for them.
        return "ImportBaseServlet";
    }


    /**
     * Return the database resource agent object used for this import.
     *
     * @return the database resource agent object used for this import.
     */
    public DatabaseResourceAgent getDatabaseResourceAgent() {
        return this.databaseResourceAgent;
    }


    /**
     * Set the database resource agent object for this import.
     *
     * @param databaseResourceAgent The database resource agent object for this import.
     */
    public void setDatabaseResourceAgent( DatabaseResourceAgent databaseResourceAgent ) {
        this.databaseResourceAgent = databaseResourceAgent;
    }


    /**
     * Sets an arbitrary value for the given key.
     *
     * @param name The name of the key to set.
     * @param value The value of the key to set.
     */
    public void setPropertyValue( String name, Object value ) {
        // The map is a plain HashMap with no synchronization and accepts null keys and values. An
        // existing key is overwritten, including the keys used by setWorkItem and
        // setWorkItemCreateInfo.
        this.data.put( name, value );
    }


    /**
     * Gets the arbitrary value for the given key.
     *
     * @param name The name of the key whose value will be returned.
     * @return The value of the key that was requested.
     */
    public Object getPropertyValue( String name ) {
        // Returns null both for a missing key and for a key stored with null.
        return this.data.get( name );
    }


    /**
     * Wrapper method to set the work item to be used for import purposes.
     *
     * @param workItem The work item to use for import purposes.
     */
    public void setWorkItem( IWorkItem workItem ) {
        // Stored in the shared map under "WORKITEM", so setPropertyValue with that key replaces
        // it.
        this.setPropertyValue( "WORKITEM", workItem );
    }


    /**
     * Wrapper method to return the currently active work item associated
     * with the import.
     *
     * @return the work item to use for import purposes.
     */
    public IWorkItem getWorkItem() {
        // Returns null when nothing is stored. Throws ClassCastException if a non-IWorkItem was
        // stored under "WORKITEM" through setPropertyValue.
        return (IWorkItem) this.getPropertyValue( "WORKITEM" );
    }


    /**
     * Wrapper method to store info for creating work item
     */
    public void setWorkItemCreateInfo( WorkItemCreateInfo workItemCreatorInfo ) {
        // Stored in the shared map under "WORKITEMCREATORINFO".
        this.setPropertyValue( "WORKITEMCREATORINFO", workItemCreatorInfo );
    }


    /**
     * Wrapper method to return the work item creation info associated with the import.
     */
    public WorkItemCreateInfo getWorkItemCreateInfo() {
        // Returns null when nothing is stored. Throws ClassCastException if another type was
        // stored under this key.
        return (WorkItemCreateInfo) this.getPropertyValue( "WORKITEMCREATORINFO" );
    }


    /**
     * Get the invocation mode of the import.
     *
     * @return the mode enumeration
     */
    public UploadDataConverterInvocationMode getInvocationMode() {
        return this.invocationMode;
    }


    /**
     * Set the invocation mode of the import.
     *
     * @param invocationMode the mode enumeration
     */
    public void setInvocationMode( UploadDataConverterInvocationMode invocationMode ) {
        this.invocationMode = invocationMode;
    }
}
