package com.quatator.connect.conversion.distributed;

import com.quatator.connect.conversion.shared.APHMTLMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.conversion.shared.Operation;
import com.quatator.connect.conversion.shared.XMLHelper;
import com.quatator.connect.logging.ILog;
import com.quatator.connect.logging.LoggerFactory;
import com.quatator.connect.logging.LoggingLevel;
import com.quatator.connect.multipart.Message;
import com.quatator.connect.security.UserCredentials;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.FileStreamHelper;
import com.quatator.utils.XMLUtilities;
import com.quatator.xml.JDOMFactory;
import com.quatator.xml.XMLOutputterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Data for one conversion step, parsed from and rebuilt as an AgencyConnectConversionStep XML
 * document. Only the fields read in parseAndValidate are written back by buildDOM. The security
 * profile, LOB code, upload URI, status code and description, attachments, redirect flag and
 * related messages are not written.
 */
public class AgencyConnectConversionStepData {
	/**
	 * The logger is named after the package, not the class; CLASSNAME is passed separately on each
	 * log call.
	 */
	private static final ILog LOGGER = LoggerFactory.getLogger(AgencyConnectConversionStepData.class.getPackage().getName());
	private static final String CLASSNAME = AgencyConnectConversionStepData.class.getName();
	private static final String ROOT_ELEMENT_TAG_NAME = "AgencyConnectConversionStep";
	private static final String ROOT_ELEMENT_NAME_ATTRIBUTE_TAG_NAME = "name";
	private static final String INPUT_STREAM_TAG_NAME = "InputStream";
	private static final String OUTPUT_STREAM_TAG_NAME = "OutputStream";
	private static final String CONVERSION_PROCESS_DESCRIPTOR_TAG_NAME = "ConversionProcessDescriptor";
	private static final String CONVERSION_GUID_TAG_NAME = "ConversionGUID";
	private static final String WEB_APP_LOGIN_URL_TAG_NAME = "WebAppLoginUrl";
	private static final String WEB_APP_EXISTING_SESSION_URL_TAG_NAME = "WebAppUrl";
	private static final String WEB_APP_SEARCH_TEXT_TAG_NAME = "WebAppSearchText";
	private static final String COMPANY_URL_TEXT_TAG_NAME = "CompanyURLText";
	// elements for HTML content, transaction control,  and custom data
	private static final String HTML_CONTENT_TAG_NAME = "HTMLContent";
	private static final String HTML_CONTENT_NAME = "Content";
	private static final String HTML_TYPE_ATTRIBUTE_NAME = "type";
	private static final String TRANSACTION_CONTROL_TAG_NAME = "BatchControlInfo";
	private static final String BATCH_ACTION_TAG_NAME = "BatchAction";
	private static final String BATCH_ID_TAG_NAME = "BatchId";
	private static final String TRANSACTIONS_COUNT_TAG_NAME = "TransactionsCount";
	private static final String TRANSACTION_COUNTER_TAG_NAME = "TransactionCounter";
	private static final String CUSTOM_DATA_WRAPPER_TAG_NAME = "CustomData";
	
	// The collection of AgencyConnectStatusMessages.
	private AgencyConnectStatusMessageCollection messageCollection = new AgencyConnectStatusMessageCollection();
	private String stepName;
	private String conversionGUID;
	private String conversionProcessDescriptor;
	private String inputStream;
	private String outputStream;	
	/**
	 * For these optional values, null means the element was absent and leads buildDOM to omit it.
	 */
	private String webAppLoginUrl = null;
	private String webAppExistingSessionUrl = null;
	private String webAppSearchText = null;
	private UserCredentials userCredentials = new UserCredentials();
	private String companyURLText = null;
	private String transactionsCount = null;
	private String transactionCounter = null;
	private String customData = null;
	private String batchAction = null;
	private String batchId = null;
	/**
	 * Stays null until parsing or setHtmlContentList assigns it.
	 */
	private List<APHMTLMessage> htmlContentArray = null;
	
	/**
	 * A transient member variable which contains the security profile associated with this step.
	 */
	private transient ISecurityProfile securityProfile;


	/**
	 * This member variable stands for the LOB code or the named service as represented by the insurer.
	 */
	private String lobCd="";
	
	/**
	 * This member variable stands for the file upload writer URI
	 */
	private String uploadWriterURI;
	
	/**
	 * This member variables is used to identify if after a transaction the entity streamlined should redirect back
	 * to the client app..
	 * 
	 */
	private boolean shouldRedirectClientExistingAppURL = false;
	
	@Deprecated
	private ArrayList<Message> relatedMessages = new ArrayList<Message>();

	
	/**
	 * This member variable is used generically to maintain a status code
	 * on the result of the business transaction attempting to be processed
	 * on the insurer Web site.
	 */
	private String transactionStatusCode = "";
	
	/**
	 * This member variable is used generically to maintain a status description
	 * on the result of the business transaction attempting to be processed
	 * on the insurer Web site.
	 */	
	private String transactionStatusDesc = "";
	
	
	/**
	 * A list of inbound file attachments to be sent to the VRM.
	 */
	private final List<SecureFileAttachmentInfo> inBoundFileAttachments = new ArrayList<SecureFileAttachmentInfo>();
	
	/**
	 * A list of out bound file attachments received from the VRM for further processing.
	 */	
	private final List<SecureFileAttachmentInfo> outBoundFileAttachments = new ArrayList<SecureFileAttachmentInfo>();
	
	/**
	 * The operation read from the step's Operation element.
	 */
	private Operation operation = new Operation();

	private static final String OPERATION_TAG_NAME = "Operation";

	/**
	 * Empty Constructor.
	 */
	public AgencyConnectConversionStepData() {
		
	}
	
	/**
	 * Constructor instantiating an AgencyConnectConversionStepData from an InputStream of data.
	 * @param inputStream from which to obtain data.
	 */
	public AgencyConnectConversionStepData(InputStream inputStream) throws APException{
		// Used only as the method name in log records.
		String funcName = "ctor";
		SAXBuilder builder = JDOMFactory.get().reserveSAXBuilder();
		try { 		
			// Builder and I/O failures are both logged at SEVERE and rethrown as APException
			// carrying the original cause.
			Document agencyConnectConversionStepData = builder.build(inputStream);
			parseAndValidate(agencyConnectConversionStepData);
		}
		catch( JDOMException jdomException) {
			LOGGER.logp(LoggingLevel.SEVERE, CLASSNAME, funcName, "Encountered an XML parsing error=" + jdomException.getMessage(), jdomException);
			throw new APException( jdomException.getMessage(), jdomException);
		}
		catch( IOException ioException){
			LOGGER.logp(LoggingLevel.SEVERE, CLASSNAME, funcName, "Encountered an XML parsing error=" + ioException.getMessage(), ioException);
			throw new APException( ioException.getMessage(), ioException);
		}
		finally{
			// The builder comes from a shared pool, so it is handed back in finally on success,
			// parse failure and I/O failure alike.
			JDOMFactory.get().unreserveSAXBuilder(builder);
		}
	}	
	
	/**
	 * Constructor instantiating an AgencyConnectConversionStepData from a Document.
	 * @param xmlBasedConversionStepData Document from which to obtain data.
	 */	
	public AgencyConnectConversionStepData(Document xmlBasedConversionStepData)  throws APException{
		parseAndValidate(xmlBasedConversionStepData);
	}
	
	
	/**
	 * Parse and Validate from an initialized Document object.
	 * @param agencyConnectConversionStep Document from which to obtain data.
	 * @return Void
	 */
	@SuppressWarnings("unchecked")
	private void parseAndValidate(Document agencyConnectConversionStep) throws APException {
		Element rootElement = agencyConnectConversionStep.getRootElement();
		// Any other root name is rejected before any field is assigned, and the message names the
		// element that was found.
		if (false == rootElement.getName().equals(AgencyConnectConversionStepData.ROOT_ELEMENT_TAG_NAME)){
			throw new  APException("Root element must be '" + AgencyConnectConversionStepData.ROOT_ELEMENT_TAG_NAME + "' found '" +rootElement.getName() +"' instead");
		}
		
		stepName = rootElement.getAttributeValue(AgencyConnectConversionStepData.ROOT_ELEMENT_NAME_ATTRIBUTE_TAG_NAME);
		// Only the descriptor and GUID pass true as the third argument; every other element is
		// read with false and a null default.
		conversionProcessDescriptor =XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.CONVERSION_PROCESS_DESCRIPTOR_TAG_NAME, true, null);
		conversionGUID = XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.CONVERSION_GUID_TAG_NAME, true, null);		
		inputStream = XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.INPUT_STREAM_TAG_NAME, false, null);
		outputStream = XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.OUTPUT_STREAM_TAG_NAME, false, null );
		// Currently if these values are not present, we just set them to null. If this form of specification changes, such that we need to throw
		// an exception WHEN they are not present...then we would do that here.
		webAppLoginUrl = XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.WEB_APP_LOGIN_URL_TAG_NAME, false, null);
		// The element name is WebAppUrl even though the field is called the existing session URL.
		webAppExistingSessionUrl = XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.WEB_APP_EXISTING_SESSION_URL_TAG_NAME, false, null);
		webAppSearchText = XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.WEB_APP_SEARCH_TEXT_TAG_NAME, false, null);		
		companyURLText = XMLHelper.getElementValue(rootElement, AgencyConnectConversionStepData.COMPANY_URL_TEXT_TAG_NAME, false, null);
		
		setHTMLContent(rootElement);
		
		// now, the transaction related content        
        Element txControl = rootElement.getChild(AgencyConnectConversionStepData.TRANSACTION_CONTROL_TAG_NAME);
        
        // now assign the transaction information if applicable.
        if (null != txControl) {
            // These fields stay null when BatchControlInfo is absent, and each one stays null when
            // its own child is absent.
            batchId = XMLHelper.getElementValue(txControl, AgencyConnectConversionStepData.BATCH_ID_TAG_NAME, false, null);
        	batchAction = XMLHelper.getElementValue(txControl, AgencyConnectConversionStepData.BATCH_ACTION_TAG_NAME, false, null);
        	transactionsCount = XMLHelper.getElementValue(txControl, AgencyConnectConversionStepData.TRANSACTIONS_COUNT_TAG_NAME, false, null);
        	transactionCounter = XMLHelper.getElementValue(txControl, AgencyConnectConversionStepData.TRANSACTION_COUNTER_TAG_NAME, false, null);
        }
    
        // streamline the custom data all out...
        Element customWrapper = rootElement.getChild(AgencyConnectConversionStepData.CUSTOM_DATA_WRAPPER_TAG_NAME);
        if (null != customWrapper) {
	        // The serialized string includes the CustomData wrapper element itself, not just its
	        // children; addCustomData relies on this to avoid wrapping it twice on rebuild.
	        XMLOutputter xmlOutputter = XMLOutputterFactory.create("", true);
	        customData = xmlOutputter.outputString(customWrapper);
        }

        // extract any messages
		messageCollection.initialize(rootElement);
        // init the user credentials now.
        userCredentials.init(rootElement);
        // if inbound or outbound operations dictate addtional processing for file attachments.
        operation.init(rootElement.getChild(OPERATION_TAG_NAME));
	}
	
	
	private void setHTMLContent(Element rootElement) throws APException {
		List<Element> htmlContentList = rootElement.getChildren(AgencyConnectConversionStepData.HTML_CONTENT_TAG_NAME);
		// JDOM returns an empty list rather than null when no HTMLContent children exist, so after
		// parsing htmlContentArray is always non-null, possibly empty.
		if (htmlContentList == null) { 
			return;
		}
		
		htmlContentArray  = new ArrayList<APHMTLMessage>();
		Iterator<Element> itrContentList = htmlContentList.iterator();
				
		while(itrContentList.hasNext()){
			Element htmlCotentElement  = itrContentList.next();
			String content = XMLHelper.getElementValue(htmlCotentElement, AgencyConnectConversionStepData.HTML_CONTENT_NAME, false, "");
			String type = htmlCotentElement.getAttributeValue(AgencyConnectConversionStepData.HTML_TYPE_ATTRIBUTE_NAME);
			
			// Entries with a missing or empty type attribute are dropped. Content defaults to an
			// empty string when the Content child is absent.
			if((type != null) && !"".equals(type)){
				htmlContentArray.add(new APHMTLMessage(type, content)); 
			}
		}
	}
	
	
	/**
	 * Getter for the AgencyConnectConversionStep's ConversionGUID
	 * @return the ConversionGUID for an AgencyConnectConversionStep
	 */
	public String getConversionGUID() {
		return conversionGUID;
	}
	
	/**
	 * Getter for the AgencyConnectConversionStep's ConversionProcessDescriptor
	 * @return the ConversionProcessDescriptor for the conversion.
	 */
	public String getConversionProcessDescriptor() {
		return conversionProcessDescriptor;
	}
	
	/**
	 * Getter for the AgencyConnectConversionStep's InputStream
	 * @return the input stream to be used as input for the AgencyConnectConversionStep's conversion operation, not
	 * all conversions will have input streams.
	 */
	public String getInputStream() {
		return inputStream;
	}

	/**
	 * Gets the document of the inputstream given the fact that it is an XML based stream.
	 * @return The document of the inputstream given the fact that it is an XML based stream.
	 * @throws APException If this step's inputstream is NULL.
	 */
	public Document getXMLBasedInputStream() throws APException{
		// Fails fast when no input stream was parsed or set, rather than handing null to the XML
		// loader.
		String xmlString = getInputStream();
		if (null == xmlString ){
			throw new APException("Input stream on this conversion step in null!");
		}
		
		return XMLHelper.loadDOMFromXMLString(xmlString);
		
	}	
	
	/**
	 * Getter for the AgencyConnectConversionStep's the AgencyConnectConversionStep.
	 * @return the output stream from the AgencyConnectConversionStep operation, not all conversions
	 * will yield an output stream.
	 */	
	public String getOutputStream() {
		return outputStream;
	}

	/**
	 * Getter for the Step's name.
	 * @return the name, label, designator by which this step should be recognized.
	 */
	public String getStepName()
	{
		return this.stepName;
	}	
	
	
	/**
	 * Setter for the conversionGUID to be applied to this AgencyConnectConversionStep.
	 * @param conversionGUIDIn - the GUID to be set for this AgencyConnectConversionStep
	 * @return Void
	 */
	public void setConversionGUID(String conversionGUIDIn){
		conversionGUID = conversionGUIDIn;
	}
	
	/**
	 * Setter for the conversionProcessDescriptor to be applied to this AgencyConnectConversionStep. 
	 * @param conversionProcessDescriptorIn - the conversion process to be identified by this AgencyConnectConversionStep.
	 * @return Void
	 */
	public void setConversionProcessDescriptor(String conversionProcessDescriptorIn) {
		conversionProcessDescriptor = conversionProcessDescriptorIn;
	}
	
	/**
	 * Setter for the inputStream to be applied to this AgencyConnectConversionStep.
	 * @param inputStreamIn - the InputStream to be used for the conversion.
	 * @return Void
	 */	
	public void setInputStream(String inputStreamIn) {
		inputStream = inputStreamIn;
	}	
	
	/**
	 * Setter for the inputStream to be applied to this AgencyConnectConversionStep.
	 * @param inputStreamIn - the InputStream to be used for the conversion.
	 * @throws APException 
	 * @return Void
	 */	
	public void setInputStream(InputStream inputStreamIn) throws APException {
		try{
			inputStream = new String(FileStreamHelper.readAll(inputStreamIn));
		}
		catch(IOException ioException){
			String msg = "setInputStream() - IOException THROWN - " + ioException.getMessage();
			throw new APException(msg, ioException);
		}
	}
	
	/**
	 * Setter for the outputStream to be applied to this AgencyConnectConversionStep.
	 * @param outputStreamIn - the resulting output stream
	 * @return Void
	 */	
	public void setOutputStream(String outputStreamIn) {
		outputStream = outputStreamIn;
	}
	
	/**
	 * Setter for the name, label, designator of this Step. 
	 * @param stepNameIn - the name through which this step's results can be recognized.
	 * @return Void
	 */
	public void setStepName(String stepNameIn)
	{
		stepName = stepNameIn;
	}
	
    /**
     * Add all the custom values to the DOM being built.
     * @param root - The The root element of the document.
     * @throws APException
     */
	private void addCustomData(Element root) throws APException {
        // now, these control values...that pertain to transactions
        if (null != batchAction) {
        	Element transactionInfo = new Element(AgencyConnectConversionStepData.TRANSACTION_CONTROL_TAG_NAME);
        	transactionInfo.addContent(XMLHelper.addNode(AgencyConnectConversionStepData.BATCH_ID_TAG_NAME, batchId));
        	transactionInfo.addContent(XMLHelper.addNode(AgencyConnectConversionStepData.BATCH_ACTION_TAG_NAME, batchAction));
        	// The count and counter elements are written only for the PROCESS_DATA action; for
        	// other actions they are left out even when they hold values.
        	if ("PROCESS_DATA".equals(batchAction)) {
        		if (transactionsCount != null) {
        			transactionInfo.addContent(XMLHelper.addNode(AgencyConnectConversionStepData.TRANSACTIONS_COUNT_TAG_NAME, transactionsCount));
        		}
        		if (transactionCounter != null) {
        			transactionInfo.addContent(XMLHelper.addNode(AgencyConnectConversionStepData.TRANSACTION_COUNTER_TAG_NAME, transactionCounter));
        		}
        	}
        	root.addContent(transactionInfo);  
        }
        // now these elements that can have free form and that pertain to the web application.
        if (null != customData) {
            // Custom data is held as an XML string, so it is parsed again on every build. A value
            // that is not well-formed XML makes this throw, and buildDOM then fails.
            Document customDoc = XMLUtilities.createDocumentFromByteArray(customData.getBytes(StandardCharsets.UTF_8));
            // The root is cloned because a JDOM element that still belongs to customDoc cannot be
            // added to another parent.
            Element customElement = customDoc.getRootElement().clone();
            // Strings set through setCustomData may have any root; only a root that is not already
            // CustomData gets wrapped, so both forms end up as a single CustomData element.
            if (!customElement.getName().equals(CUSTOM_DATA_WRAPPER_TAG_NAME)) {
            	Element customWrapper = new Element(CUSTOM_DATA_WRAPPER_TAG_NAME);
            	customWrapper.addContent(customElement);
            	root.addContent(customWrapper);
            }
            else {
      			root.addContent(customElement); 
            }
        }	
	}
	
    /**
     * Add the web app URL values to the DOM being built.
     * @param root - The The root element of the document.
     */
	private void addURLs(Element root) {
        // Each URL element is written only when its value is non-null, mirroring parsing, where an
        // absent element yields null.
        if (null != webAppLoginUrl)
			root.addContent(XMLHelper.addNode(WEB_APP_LOGIN_URL_TAG_NAME,webAppLoginUrl));
        if (null != webAppExistingSessionUrl)
        	root.addContent(XMLHelper.addNode(WEB_APP_EXISTING_SESSION_URL_TAG_NAME,webAppExistingSessionUrl));
        if (null != webAppSearchText)
        	root.addContent(XMLHelper.addNode(WEB_APP_SEARCH_TEXT_TAG_NAME,webAppSearchText));
        if (null != companyURLText)
         	root.addContent(XMLHelper.addNode(COMPANY_URL_TEXT_TAG_NAME,companyURLText));
	}
	

	/**
	 * Build a DOM from the AgencyConnectConversionStep's data.
	 * @return a Document equiavlent to the AgencyConnectConversionStepData
	 * @throws IllegalStateException if the custom data cannot be added
	 */
	public Document buildDOM()
	{
		String funcName= "buildDOM";
		Element root= new Element(ROOT_ELEMENT_TAG_NAME);
		CDATA inputStreamDataNode = null;
		CDATA outputStreamDataNode = null;
		
		try{
			root.setAttribute(AgencyConnectConversionStepData.ROOT_ELEMENT_NAME_ATTRIBUTE_TAG_NAME, stepName );
			// The streams are written as CDATA so XML carried inside them stays text rather than
			// becoming child elements. A null stream is left out, which parses back as null.
			if(null != inputStream){
				inputStreamDataNode = new CDATA(inputStream);
                // Now build the top level element and then add the node to the store xml document.
                Element inputStreamNodeElement = new Element(INPUT_STREAM_TAG_NAME);
                inputStreamNodeElement.addContent(inputStreamDataNode);
				
				root.addContent(inputStreamNodeElement);
			}
				
	
			if(null != outputStream){
				outputStreamDataNode = new CDATA(outputStream);
                // Now build the out put stream element and then add the node to the store xml document.
                Element outputStreamNodeElement = new Element(OUTPUT_STREAM_TAG_NAME);
                outputStreamNodeElement.addContent(outputStreamDataNode);
                
				root.addContent(outputStreamNodeElement);	
			}
	
	
			// Descriptor and GUID are written unconditionally, matching the parse side, where only
			// these two are passed true.
			root.addContent(XMLHelper.addNode(CONVERSION_PROCESS_DESCRIPTOR_TAG_NAME, conversionProcessDescriptor));
			root.addContent(XMLHelper.addNode(CONVERSION_GUID_TAG_NAME, conversionGUID));
			
			/**
			 * When there are more than 100 status messages, drop the ones that have the exact same
			 * message string.
			 */
			if(messageCollection.getCount() > 0){
				// A warning is logged whenever more than one message is stored.
				if(messageCollection.getCount() > 1){
					// Log that more than one status message is going to be processed.
					LOGGER.logp(LoggingLevel.WARNING, CLASSNAME, funcName, "Storing " + messageCollection.getCount() + " messages...");				
					
					if(messageCollection.getCount() > 100){
						Map<String, AgencyConnectStatusMessage> msgMap = new HashMap<String, AgencyConnectStatusMessage>(); 
						List<AgencyConnectStatusMessage> uniqMsgList;
						List<AgencyConnectStatusMessage> msgList = messageCollection.getMsgCollection();			

						for(AgencyConnectStatusMessage msg : msgList){
							String msgText = msg.getText();
							// The first message seen for each text is kept and later duplicates
							// are dropped, even if their other fields differ.
							if(msgMap.get(msgText) == null){
								msgMap.put(msg.getText(), msg);
							}
						}
						
						uniqMsgList = new ArrayList<AgencyConnectStatusMessage>();
						
						// HashMap iteration order is arbitrary, so the kept messages lose their
						// original order here; the sort below is what fixes the final order.
						Set<String> msgKeySet = msgMap.keySet();			
						Iterator<String> it = msgKeySet.iterator(); 
						
						while(it.hasNext()){
							AgencyConnectStatusMessage msg = msgMap.get(it.next());
							uniqMsgList.add(msg);
						}
						
						messageCollection.setMsgCollection(uniqMsgList);
						
						LOGGER.logp(LoggingLevel.WARNING, CLASSNAME, funcName, "Filtered " + messageCollection.getCount() + " unique messages...");						
					}//End if - greater than 100
				}
				
				// Failures while sorting or writing messages are logged and swallowed, so the
				// document is still built, without some or all status messages.
				try
				{	
					messageCollection.sort();
					messageCollection.buildXML(root);
				}//end try			
				catch( Exception ex){
					LOGGER.logp(LoggingLevel.SEVERE, CLASSNAME, funcName, ex.getMessage());
				}//end catch			
			}//End if - MessageCollection.Size() > 0
			
			// Child order in the output is: streams, descriptor, GUID, messages, URLs, HTML
			// content, credentials, custom data.
			addURLs(root);
			
			// do the HMTL elements...
			List<Element> htmlContentElementList = getHTMLContentElements();
			if (null != htmlContentElementList) {
				Iterator<Element> itrContentList = htmlContentElementList.iterator();
				while(itrContentList.hasNext()){
					Element htmlContentElement  = itrContentList.next();
					root.addContent(htmlContentElement);		
				}
			}

	        // An APException from addCustomData is logged and thrown on as an
	        // IllegalStateException, so no partial document is returned.
	        userCredentials.appendXML(root, true);
	        addCustomData(root);
		}//end try
		catch( APException apEx){
			// There was an error building the xml, so log it.
			LOGGER.severe(apEx.getMessage());
			throw new IllegalStateException(apEx.getMessage(), apEx);
		}//end catch

		return new Document(root);
	}
	
	/**
	 * This method is to get all the HTMLContent elements from the HTMLContent Array list . 
	 * @return List of <HTMLContent> elements, or null if no HTML content has been set. 
	 */
	private List<Element> getHTMLContentElements(){
		
		
		// Null means no HTML content was ever parsed or set; buildDOM then writes no HTMLContent
		// elements.
		if(null == htmlContentArray ){
			return null;
		}
		
				
		List<Element> htmlContentList = new ArrayList<Element>();
		
		Iterator<APHMTLMessage> itrContentList = htmlContentArray.iterator();
		
		while(itrContentList.hasNext()){
			APHMTLMessage currHTMLMsg = itrContentList.next();
			String content = currHTMLMsg.getHtmlString();
			String type = currHTMLMsg.getTypeID();
			Element htmlContentElement  = new Element(AgencyConnectConversionStepData.HTML_CONTENT_TAG_NAME);
			
			// An empty type or empty content is left out of the element. Because parsing drops
			// entries without a type, such entries do not survive a build and parse round trip.
			if((type != null) && !"".equals(type)) {
				htmlContentElement.setAttribute(AgencyConnectConversionStepData.HTML_TYPE_ATTRIBUTE_NAME, type);
			}
			
			if((content != null) && !"".equals(content)){
				Element contentElement = new Element(AgencyConnectConversionStepData.HTML_CONTENT_NAME);
				contentElement.setText(content);
				htmlContentElement.addContent(contentElement);
			}
			
			htmlContentList.add(htmlContentElement);
		}
		
		return htmlContentList;
 	}
	
	
	/**
	 * This method will set the latest instance of the AgencyConnectStatusMessageCollection.  This collection of 
	 * messages can be used outside of this class.
	 * 
	 * @param messageCollection - The AgencyConnectStatusMessageCollection to use within the entire PCV
	 * @return Void
	 */
	public void setStatusMessageCollection(AgencyConnectStatusMessageCollection messageCollection)
	{
		// This replaces the collection that buildDOM will deduplicate and write.
		this.messageCollection = messageCollection;
	}
	
	/**
	 * This method will get the latest instance of the AgencyConnectStatusMessageCollection.  This collection of 
	 * messages can be used outside of this class.
	 * @return AgencyConnectStatusMessageCollection - The AgencyConnectStatusMessageCollection been used within the entire PCV
	 */	
	public AgencyConnectStatusMessageCollection getStatusMessageCollections()
	{
		return messageCollection;
	}	
	
	/**
	 * Getter for the AgencyConnectConversionStep's webAppExistingSessionUrl
	 * @return the webAppExistingSessionUrl for the conversion.
	 */
	public String getWebAppExistingSessionUrl() {
		return webAppExistingSessionUrl;
	}
	
	/**
	 * Getter for the AgencyConnectConversionStep's webAppLoginUrl
	 * @return the webAppLoginUrl for the conversion.
	 */
	public String getWebAppLoginUrl() {
		return webAppLoginUrl;
	}

	/**
	 * Getter for the AgencyConnectConversionStep's webAppSearchText
	 * @return the WebAppSearchText for the conversion.
	 */
	public String getWebAppSearchText() {
		return webAppSearchText;
	}
	
	public void setWebAppExistingSessionUrl(String webAppExistingSessionUrlIn) {
		this.webAppExistingSessionUrl = webAppExistingSessionUrlIn;
	}

	public void setWebAppLoginUrl(String webAppLoginUrlIn) {
		this.webAppLoginUrl = webAppLoginUrlIn;
	}

	public void setWebAppSearchText(String webAppSearchTextIn) {
		this.webAppSearchText = webAppSearchTextIn;
	}
	/**
	 * @return the userCredentials
	 */
	public UserCredentials getUserCredentials() {
		return userCredentials;
	}

	/**
	 * @param userCredentials the userCredentials to set
	 */
	public void setUserCredentials(UserCredentials userCredentials) {
		// The existing credentials instance is kept and initialized from the argument rather than
		// replaced by it.
		this.userCredentials.init(userCredentials);
	}

	/**
	 * @param companyURLText the companyURLText to set
	 */
	public void setCompanyURLText(String companyURLText) {
		this.companyURLText = companyURLText;
	}

	/**
	 * @return the companyURLText
	 */
	public String getCompanyURLText() {
		return companyURLText;
	}
	
	/**
	 * @param transactionsCount the transactionsCount to set
	 */
	public void setTransactionsCount(String transactionsCount) {
		this.transactionsCount = transactionsCount;
	}	
	
	/**
	 * @return the transactionsCount
	 */
	public String getTransactionsCount() {
		return transactionsCount;
	}
	
	/**
	 * @return the transactionsCount as an int value
	 */
	public int getTransactionsCountValue() {
		// Integer.valueOf throws NumberFormatException when transactionsCount is null or not a
		// decimal integer, which happens when no count was parsed or set.
		return Integer.valueOf(transactionsCount).intValue();
	}

	/**
	 * @param transactionCounter the transactionCounter to set
	 */
	public void setTransactionCounter(String transactionCounter) {
		this.transactionCounter = transactionCounter;
	}
	
	/**
	 * @return the transactionCounter
	 */
	public String getTransactionCounter() {
		return transactionCounter;
	}

	/**
	 * @return the transactionCounter as an int value
	 */
	public int getTransactionCounterValue() {
		// Throws NumberFormatException when transactionCounter is null or not a decimal integer.
		return Integer.valueOf(transactionCounter).intValue();
	}
	
	
	/**
	 * @param customData the customData to set
	 */
	public void setCustomData(String customData) {
		this.customData = customData;
	}

	/**
	 * @return the customData
	 */
	public String getCustomData() {
		return customData;
	}

	/**
	 * @param batchAction the batchAction to set
	 */
	public void setBatchAction(String batchAction) {
		this.batchAction = batchAction;
	}

	/**
	 * @return the batchAction
	 */
	public String getBatchAction() {
		return batchAction;
	}

	/**
	 * @param batchId the batchId to set
	 */
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	/**
	 * @return the batchId
	 */
	public String getBatchId() {
		return batchId;
	}
	
	/**
	 * @param htmlContentArray the htmlContentList to set
	 */
	public void setHtmlContentList(List<APHMTLMessage> htmlContentArray) {
		this.htmlContentArray = htmlContentArray;
	}

	/**
	 * @return the htmlContentlist
	 */
	public List<APHMTLMessage> getHtmlContentList() {
		return htmlContentArray;
	}
	
	/**
	 * @return the securityProfile
	 */
	public ISecurityProfile getSecurityProfile() {
		return securityProfile;
	}

	/**
	 * @param securityProfile the securityProfile to set
	 */
	public void setSecurityProfile(ISecurityProfile securityProfile) {
		this.securityProfile = securityProfile;
	}

	/**
	 * @param relatedMessages the relatedMessages to set
	 */
	@Deprecated
	public void setRelatedMessages(ArrayList<Message> relatedMessages) {
		this.relatedMessages = relatedMessages;
	}

	/**
	 * @return the relatedMessages
	 */
	@Deprecated
	public ArrayList<Message> getRelatedMessages() {
		return relatedMessages;
	}
	
	/**
	 * @param transactionStatusCode the transactionStatusCode to set
	 */
	public void setTransactionStatusCode(String transactionStatusCode) {
		this.transactionStatusCode = transactionStatusCode;
	}

	/**
	 * @return the transactionStatusCode
	 */
	public String getTransactionStatusCode() {
		return transactionStatusCode;
	}
	
	/**
	 * @param transactionStatusDesc the transactionStatusDesc to set
	 */
	public void setTransactionStatusDesc(String transactionStatusDesc) {
		this.transactionStatusDesc = transactionStatusDesc;
	}

	/**
	 * @return the transactionStatusDesc
	 */
	public String getTransactionStatusDesc() {
		return transactionStatusDesc;
	}

	/**
	 * @param shouldRedirectClientExistingAppURL on this instantiation of the AgencyConnectConversionStepData.
	 */
	public void setShouldRedirectClientExistingAppURL(boolean shouldRedirectClientExistingAppURL) {
		this.shouldRedirectClientExistingAppURL = shouldRedirectClientExistingAppURL;
	}

	/**
	 * @return the shouldRedirectClientExistingAppURL back from the entity streamlined app.
	 */
	public boolean getShouldRedirectClientExistingAppURL() {
		return shouldRedirectClientExistingAppURL;
	}

	public void setLobCd(String lobCd) {
		this.lobCd = lobCd;
	}

	public String getLobCd() {
		return lobCd;
	}

	public String getUploadWriterURI() {
		return uploadWriterURI;
	}

	public void setUploadWriterURI(String uploadWriterURI) {
		this.uploadWriterURI = uploadWriterURI;
	}

	/**
	 * @return A list of inbound file attachments to be sent to the VRM.
	 */
	public List<SecureFileAttachmentInfo> getInBoundFileAttachments()
	{
		return inBoundFileAttachments;
	}	
	
	/**
	 * @return A list of out bound file attachments received from the VRM for further processing.
	 */
	public List<SecureFileAttachmentInfo> getOutBoundFileAttachments()
	{
		return outBoundFileAttachments;
	}	
	
	/**
	 * The operation is read from the Operation element during parsing but is not written back by
	 * buildDOM.
	 */
	public Operation getOperation() {
		return operation;
	}
	
}//ENd class
