/*
 * Builds Solr XML update documents from account data, posts them over HTTP to the configured
 * update endpoint, and hands searches to a handler picked by request type. indexAccount builds an
 * "add" document with buildIndexDocument, checks it with validate, then posts it. deleteAccount
 * posts a delete-by-query document and then a separate commit document. postToSearchEngine is the
 * one outbound path: it writes the document, parses the XML reply, and throws APException on a
 * non-200 status or on transport or parse errors. Each operation is timed with a PerfObject
 * labelled with the runtime class name.
 */
package com.quatator.account.search;

import com.quatator.account.IAccountConstants.IndexField;
import com.quatator.account.model.IAccount;
import com.quatator.domXML.APDataCollection;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.xml.JDOMFactory;
import com.quatator.xml.XMLOutputterFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.json.JSONObject;

/**
 * Solr implementation of {@link IAccountIndexSearchProvider}  
 */
public class SolrIndexSearchProvider implements IAccountIndexSearchProvider {
    private static final String UTC_TIME_ZONE = "UTC";
    /**
     * Solr's date form with milliseconds and a literal 'Z'; the 'Z' is only correct because
     * getUTCDate sets the formatter's zone to UTC.
     */
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final Logger LOGGER = LoggingManager.getLogger( SolrIndexSearchProvider.class.getPackage()
            .getName());
    /**
     * Static final, so the base URL is read once when the class loads; if the property is unset it
     * falls back to a local Solr core.
     */
    private static final String PROVIDER_URL = AppProperties.getAppProperties().getStringProperty(
            "application.account.indexsearch.provider.baseurl", "http://localhost:8080/solr/account");

    private static final String UPDATE_URL = PROVIDER_URL + "/update";
    /**
     * Uses the runtime class, so a subclass's timers carry the subclass name rather than this
     * class's name.
     */
    protected final String derivedClassName = this.getClass().getName();

    /**
     * Index the account data using <i>connection</i> and <i>account</i>
     * 
     * @param connection -
     * @param account -
     * @throws APException - Exception
     * @see IAccountIndexSearchProvider#indexAccount(java.sql.Connection, com.quatator.account.model.IAccount)
     */
    @Override
    public void indexAccount( Connection connection, IAccount account) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew( this.derivedClassName + ".indexAccount");
        // buildIndexDocument returns null when the account has no data collection. validate
        // returns true for null, so only the null check in the condition keeps a null document
        // from being posted.
        Document doc = this.buildIndexDocument(connection, account);
        if (validate(doc) && null != doc) {
            this.postToSearchEngine( doc);
        }
        perfObject.stop();
    }

    /**
     * Validates the Solr document before posting to Solr. Returns true if the document is valid. <i> When overriding the
     * method, ensure to call super.validate(doc) to call this implementation prior to implementing custom
     * validations.</i>
     *
     * @param doc - Document
     * @return validationResult-
     */
    protected boolean validate(Document doc) {
        // Starts as true, so a null document counts as valid. Only a blank value in the field
        // whose name attribute is "name" makes it invalid.
        boolean validationResult = true;
        if (null != doc) {
            Element root = doc.getRootElement();
            // Looks under the single "doc" element that buildIndexDocument places inside the "add"
            // root.
            Element docEl = root.getChild("doc");
            Element nameEl = this.getElementByAttr( docEl, "name");
            if (BaseValidator.checkIsEmpty( nameEl.getText())) {
                validationResult = false;
            }
        }
        return validationResult;
    }

    /**
     * Process the search request.
     * 
     * @param parameters -
     * @param requestType -
     * @return JSONObject
     */
    @Override
    public JSONObject searchAccounts( Map<String, String[]> parameters, String requestType)
           throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew( this.derivedClassName + ".searchAccounts");
        try {
            // The factory picks the handler from requestType. The finally block stops the timer
            // even when the handler throws.
            AbstractSearchHandler handler = AbstractSearchHandler.createHandler(requestType);
            return handler.processRequest( parameters);
        } finally {
            perfObject.stop();
        }

    }

    /**
     * @param connection -
     * @param accountId -
     * @throws APException -Exception
     * @see IAccountIndexSearchProvider#deleteAccount(java.sql.Connection, java.lang.String)
     */
    @Override
    public void deleteAccount( Connection connection, String accountId) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew( this.derivedClassName + ".deleteAccount");
        try {
            // The first post sends <delete><query><id>accountId</id></query></delete>; the second
            // post sends a bare <commit/> so the deletion takes effect.
            Document doc = new Document();

            Element root = new Element("delete");
            doc.addContent( root);

            Element docEl = new Element("query");
            root.addContent( docEl);

            Element idEl = new Element("id");

            idEl.addContent( accountId);

            docEl.addContent( idEl);
            this.postToSearchEngine( doc);

            // A JDOM Document can hold only one root element, so the delete root must be removed
            // before the commit element is added to the same Document.
            doc.removeContent( root);

            doc.addContent( new Element("commit"));

            this.postToSearchEngine( doc);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Single place for all the posting of the data to the search engine. Allows extending class to override/modify this
     * behavior.
     * 
     * @param doc - Document
     * @throws APException 
     */
    protected void postToSearchEngine( Document doc) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew( this.derivedClassName + ".postToSearchEngine");
        XMLOutputter outputter = XMLOutputterFactory.create( XMLOutputterFactory.getBaseFormat());
        // The full outgoing XML is logged at info level on every post.
        LOGGER.info( outputter.outputString( doc));
        SAXBuilder builder = null;
        HttpURLConnection indexSrvConnection = null;
        try {
            URL url = new URL(SolrIndexSearchProvider.UPDATE_URL);
            indexSrvConnection = (HttpURLConnection) url.openConnection();
            LOGGER.info( "Connection established to processor at url: " + SolrIndexSearchProvider.UPDATE_URL);
            indexSrvConnection.setRequestMethod( "POST");
            indexSrvConnection.setDoOutput( true);
            indexSrvConnection.setDoInput( true);
            indexSrvConnection.setAllowUserInteraction( false);

            indexSrvConnection.setRequestProperty( "Content-Type", "text/xml");
            outputter.output( doc, indexSrvConnection.getOutputStream());
            int responsecode = indexSrvConnection.getResponseCode();
            // The builder is borrowed from a shared pool and returned in the finally block, so
            // every exit path gives it back.
            builder = JDOMFactory.get().reserveSAXBuilder();
            if (responsecode != 200) {
                // On a non-200 status the reply is read from the error stream. If that body is not
                // well-formed XML, a JDOMException is raised and wrapped below.
                Document resDoc = builder.build( indexSrvConnection.getErrorStream());
                LOGGER.severe( "Received error status code from solr : " + responsecode);
                LOGGER.severe( "Received error status code from solr : " + indexSrvConnection.getResponseMessage());
                LOGGER.fine( outputter.outputString( resDoc));

                // Solr's XML reply tags elements by a name attribute, for example a child named
                // "error" holding a child named "msg". The lookup can return null, and the next
                // lookup then also returns null.
                Element errEl = this.getElementByAttr( resDoc.getRootElement(), "error");
                Element msgEl = this.getElementByAttr( errEl, "msg");
                if (msgEl != null) {
                    throw new APException("Error indexing the document with search engine " + msgEl.getText());
                } else {
                    throw new APException("Error indexing the document with search engine " + indexSrvConnection
                            .getResponseMessage());
                }
            } else {
                Document resDoc = builder.build( indexSrvConnection.getInputStream());
                LOGGER.info( outputter.outputString( resDoc));
                Element rootEl = resDoc.getRootElement();

                Element resHeader = this.getElementByAttr( rootEl, "responseHeader");
                Element statusEl = this.getElementByAttr( resHeader, "status");
                String status = statusEl.getTextTrim();
                // A 200 reply whose header status is not "0" is only logged; no exception is
                // thrown on this path.
                if (!status.equals( "0")) {
                    Element errorEl = this.getElementByAttr( rootEl, "error");
                    LOGGER.severe( "Received error status code from solr : " + status);
                    Element msgEl = this.getElementByAttr( errorEl, "msg");
                    if (msgEl != null) {
                        LOGGER.severe( "Received error message  : " + msgEl.getValue());
                    }
                }
            }
        } catch (JDOMException e) {
            LOGGER.severe( "Error indexing the account data");
            throw new APException(e);
        } catch (MalformedURLException e) {
            LOGGER.severe( "Error indexing the account data");
            throw new APException(e);
        } catch (IOException e) {
            LOGGER.severe( "Error indexing the account data");
            throw new APException(e);
        } finally {
            if (indexSrvConnection != null) {
                indexSrvConnection.disconnect();
            }
            JDOMFactory.get().unreserveSAXBuilder( builder);
            perfObject.stop();
        }

    }

    /**
     * Builds the account document for search engine.
     * 
     * @param connection -
     * @param account -
     * @returns Document
     * @throws APException - Exception
     */
    protected Document buildIndexDocument( Connection connection, IAccount account) throws APException {
        // Returns null when the account has no data collection; otherwise it returns an <add><doc>
        // document of <field name=...> entries.
        APDataCollection apData = account.getDataCollection();
        Document doc = null;
        if (null != apData) {

            doc = new Document();
            Element root = new Element("add");
            doc.addContent( root);

            Element docEl = new Element("doc");
            root.addContent( docEl);
            String accountNumber = account.getAccountNumber();

            // All name and address paths select the MiscParty whose role code is AccountHolder;
            // each value defaults to "" when absent.
            String xPathPrefix = "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.NameInfo";
            String firstName = apData.getFieldValue(
                    xPathPrefix + "[NameTypeCd='P'].PersonName.GivenName", "");
            String lastName = apData.getFieldValue(
                    xPathPrefix + "[NameTypeCd='P'].PersonName.Surname", "");
            String companyName = apData.getFieldValue(
                    xPathPrefix + "[NameTypeCd='C'].CommlName.CommercialName", "");

            String accountType = apData.getFieldValue("BroadLOBCd","");
            String streetAddr1 = apData.getFieldValue( "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.Addr1","");
            String streetAddr2 = apData.getFieldValue( "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.Addr2","");
            String city = apData.getFieldValue( "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.City","");
            String state = apData.getFieldValue( "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.StateProvCd","");
            String zip = apData.getFieldValue( "MiscParty[MiscPartyInfo.MiscPartyRoleCd='AccountHolder'].GeneralPartyInfo.Addr.PostalCode","");

            this.addFieldElement( docEl, "id", account.getWorkItemId().toString());
            this.addFieldElement( docEl, "userGroupId", account.getUserGroupId().toString());
            // Example: "Ann" and "Lee" give "Ann Lee"; a surname alone gives " Lee" with a leading
            // space; any non-blank company name replaces both, so "Example Co" wins over "Ann
            // Lee".
            String name = "";
            if (!BaseValidator.checkIsEmpty( firstName)) {
                name = firstName;
            }
            if (!BaseValidator.checkIsEmpty( lastName)) {
                name += " " + lastName;
            }
            if (!BaseValidator.checkIsEmpty( companyName)) {
                name = companyName;
            }
            
            // The tax-id path has no role filter and is read by index for every MiscParty. Each
            // party that has a tax id adds one more tax-id field, so this field can repeat.
            int miscCnt = apData.getCount("MiscParty");
            for(int i = 0; i < miscCnt; i++) {
                String taxid = apData.getFieldValue("MiscParty.GeneralPartyInfo.NameInfo.TaxIdentity.TaxId", i, (String)null);
                if (taxid != null) {
                    this.addFieldElement( docEl, IndexField.TAXID_FIELD.getSolrField(), taxid);
                }
            }

            this.addFieldElement( docEl, IndexField.ACCOUNT_NUMBER_FIELD.getSolrField(), accountNumber);
            this.addFieldElement( docEl, IndexField.ACCOUNT_ENTITY_NAME_FIELD.getSolrField(), name);
            this.addFieldElement( docEl, IndexField.ACCOUNT_FIRSTNAME.getSolrField(), firstName);
            this.addFieldElement( docEl, IndexField.ACCOUNT_LASTNAME.getSolrField(), lastName);
            this.addFieldElement( docEl, IndexField.ACCOUNT_COMPANYNAME.getSolrField(), companyName);
            this.addFieldElement( docEl, IndexField.ACCOUNT_TYPE.getSolrField(), accountType);
            this.addFieldElement( docEl, IndexField.CITY_FIELD.getSolrField(), city);
            this.addFieldElement( docEl, IndexField.STATE_FIELD.getSolrField(), state);
            this.addFieldElement( docEl, IndexField.ZIP_FIELD.getSolrField(), zip);
            this.addFieldElement( docEl, IndexField.ADDRESS_FIELD.getSolrField(), this.toAddress( streetAddr1,streetAddr2,city,state,zip));
            this.addFieldElement( docEl, IndexField.USERGROUP_FIELD.getSolrField(), account.getUserGroupId().toString());
            this.addFieldElement( docEl, IndexField.CREATEDDATE_FIELD.getSolrField(),
                    this.getUTCDate( account.getCreationTime()));
            //lastUpdated timestamp NOT maintained via DB.
            this.addFieldElement( docEl, IndexField.LASTUPDATED_FIELD.getSolrField(),
                    this.getUTCDate( null));
        }
        return doc;
    }



    /**
     * Example: "1 Main St", "", "Springfield", "IL", "62701" gives "1 Main St, Springfield, IL
     * 62701". With a second line "Apt 2" the result is "1 Main St Apt 2, Springfield, IL 62701".
     */
    private String toAddress( String streetAddr1, String streetAddr2, String city, String state, String zip){
        final StringBuffer address = new StringBuffer();
        address.append( streetAddr1);
        address.append( " ");
        if (streetAddr2.length()>0){
            address.append( streetAddr2);
        }else {
            // Removes the space appended after the first street line, so no double space appears
            // before the comma when there is no second line.
            address.deleteCharAt( address.length()-1);
        }
        address.append( ", ");
        address.append( city);
        address.append( ", ");
        address.append( state);
        address.append( " ");
        address.append( zip);
        return address.toString();
    }
    /**
     * Appends one <field name="fieldName">value</field> child. Repeated calls with the same name
     * add separate elements rather than replacing the first.
     */
    protected void addFieldElement( Element parent, String fieldName, String childValue) {
        Element field = new Element("field");
        field.setAttribute( "name", fieldName);
        field.addContent( childValue);
        parent.addContent( field);
    }

    /**
     * Returns the first direct child whose "name" attribute equals childAttrName, or null. A null
     * parent gives null, which lets lookups be chained without checks in between.
     */
    protected Element getElementByAttr( Element parent, String childAttrName) {
        if (parent == null) {
            return null;
        }

        List<Element> children = parent.getChildren();

        Iterator<Element> iter = children.iterator();
        while (iter.hasNext()) {
            Element child = iter.next();
            String attr = child.getAttributeValue( "name");
            if (attr.equals( childAttrName)) {
                return child;
            }
        }
        return null;
    }

    public String getUTCDate(Timestamp time) throws APException {
        try{
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe
            // and must not be shared across threads. Any failure is wrapped in APException.
            SimpleDateFormat df = new SimpleDateFormat(SolrIndexSearchProvider.UTC_DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone(SolrIndexSearchProvider.UTC_TIME_ZONE));
            return df.format((time==null)? new APDate().getUtilDate():time);
        } catch (Exception e){
            throw new APException(e);
        }
    }

}
