package com.quatator.connect.conversion.shared;

import com.quatator.shared.APException;
import com.quatator.utils.TypeStringAssociation;

import java.io.Serializable;

/**
 * The AgencyConnectStatusMessage is used to contain messages from conversion steps to user interfaces.  This is a container that holds
 * the message, severity, category and the step.  The following are enumerated values.
 *
 *<br> Severity
 *<table border="1">
 *		<tr>
 *			<th>Name</th>
 *			<th>Value</th>
 *			<th>Description</th>
 *		</tr>
 *		<tr>
 *			<th>SEVERITY_INFORMATIONAL</th>
 *			<th>1</th>
 *			<th>Informational Messages</th>
 *		</tr>
 *		<tr>
 *			<th>SEVERITY_WARNING</th>
 *			<th>2</th>
 *			<th>Warning Messages</th>
 *		</tr>
 *		<tr>
 *			<th>SEVERITY_CRITICAL</th>
 *			<th>4</th>
 *			<th>Critical Messages</th>
 *		</tr>
 *		<tr>
 *			<th>ALL_SEVERITY_LEVELS</th>
 *			<th>-1</th>
 *			<th>All Severity Levels</th>
 *		</tr>
 *</table>
 *
 *<br> Category
 *<table border="1">
 *		<tr>
 *			<th>Name</th>
 *			<th>Value</th>
 *			<th>Description</th>
 *		</tr>
 *		<tr>
 *			<th>CATEGORY_SYSTEM</th>
 *			<th>1</th>
 *			<th>System Messages</th>
 *		</tr>
 *		<tr>
 *			<th>CATEGORY_BUSINESS</th>
 *			<th>2</th>
 *			<th>Business Messages</th>
 *		</tr> 
 *		<tr>
 *			<th>CATEGORY_SECURITY</th>
 *			<th>4</th>
 *			<th>Security Messages</th>
 *		</tr>
 *		<tr>
 *			<th>ALL_CATEGORIES</th>
 *			<th>-1</th>
 *			<th>All categories</th>
 *		</tr>
 *</table>
 *
 */
public class AgencyConnectStatusMessage implements Serializable {
	
	/**
	 * Class version identification number.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Constant that defines the Informational Message Severity.
	 * This represents an informational message, which is the least severe.
	 */
	public static final int SEVERITY_INFORMATIONAL = 1;
	
	/**
	 * Constant that defines the Warning Message Severity.
	 * This represents a warning message, which is a normal message.
	 */
	public static final int SEVERITY_WARNING = 2;
	
	/**
	 * Constant that defines the Critical Message Severity.
	 * This represents critical messages, and the most stringent message.
	 */
	public static final int SEVERITY_CRITICAL = 4;
	
	/**
	 * Constant that incorporates all severity levels.
	 */
	public static final int ALL_SEVERITY_LEVELS = -1;
	
	/**
	 * Constant that defines the System Message Category.
	 * This represents system messages, for issues related to software failures
	 * in the system.
	 */
	public static final int CATEGORY_SYSTEM = 1;
	
	/**
	 * Constant that defines the Business Message Category.
	 * This represents business related messages, such as validation errors.
	 */
	public static final int CATEGORY_BUSINESS = 2;
	
	/**
	 * Constant that defines the Security Message Category.
	 * This represents security messages, such as authentication messages.
	 */
	public static final int CATEGORY_SECURITY = 4;
	
	/**
	 * Constant that incorporates all category types.
	 */
	public static final int ALL_CATEGORIES = -1;
	
	/**
	 * Shares the value -1 with ALL_SEVERITY_LEVELS and ALL_CATEGORIES. Unrecognised descriptions
	 * parse to -1, and because -1 has every bit set, such a message matches any positive mask in
	 * the collection's filters: -1 & 2 = 2.
	 */
	private static final int UNKNOWN_VALUE = -1;
	
	/**
	 * These tag names define the XML layout written by getElement and read by the element
	 * constructor. Both must change together.
	 */
	private static final String SEVERITY_TAG_NAME = "Severity";
	private static final String CATEGORY_TAG_NAME = "Category";
	private static final String TEXT_TAG_NAME = "Text";
	private static final String STEP_NAME_TAG_NAME = "StepName";
	private static final String ID_TAG_NAME = "Id";
	private static final String MSG_ID_TAG_NAME = "MsgId";
	private static final String TYPE_TAG_NAME = "Type";
	
	/** XML tag name for serialized messages. */
	public static final String MESSAGE_TAG_NAME = "Message";
	
	/**
	 * Severity and category codes are distinct powers of two so callers can OR them into masks.
	 * For example, SEVERITY_WARNING | SEVERITY_CRITICAL = 6 selects both.
	 */
	private static final TypeStringAssociation SEVERITY_TYPES[] = 
		{
		new TypeStringAssociation(SEVERITY_INFORMATIONAL,"Informational"),
		new TypeStringAssociation(SEVERITY_WARNING,"Warning"),
		new TypeStringAssociation(SEVERITY_CRITICAL,"Critical")
		};
	
	/**
	 * Descriptions parse case-insensitively. An unmapped code is written as "Unknown", which
	 * parses back to -1.
	 */
	private static final TypeCode2StringTranslator SEVERITY_TYPE_CODE_TRANSLATOR = 
		new TypeCode2StringTranslator(SEVERITY_TYPES,UNKNOWN_VALUE,"Unknown");
	
	private static final TypeStringAssociation CATEGORY_TYPES[] = 
		{
		new TypeStringAssociation(CATEGORY_SYSTEM,"System"),
		new TypeStringAssociation(CATEGORY_BUSINESS,"Business"),
		new TypeStringAssociation(CATEGORY_SECURITY,"Security")
		};
	
	private static final TypeCode2StringTranslator CATEGORY_TYPE_CODE_TRANSLATOR = 
		new TypeCode2StringTranslator(CATEGORY_TYPES,UNKNOWN_VALUE,"Unknown");
	private int severity;
	private int category;
	private String stepName;
	private String text;
	private String id;
	private String msgId;

    /**
     * The default constructor, allowing bean creation through
     * reflection.
     */
    public AgencyConnectStatusMessage () {

    }

    /**
	 * Returns message id used to identify a message within a controlled vocabulary.
	 * @return message id 
    */
	public String getMsgId() {
		return msgId;
	}

	 /**
     * Sets the message id
     * @param msgId the msgId to set
     */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * Returns a unique identifier for this instance.
	 * @return id unique  id for this instance
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the identifier.
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Enumeration used to categorize status messages allowing the server to handle different types of messages in different ways.
	 */
	public enum Type { 
	    /**
	     * Indicates that there is missing data in an instance of a conversion step.
	     */
	    VALIDATION_DATA_MISSING, 
	    
	    /**
	     * Indicates that there is invalid data in an instance of a conversion step.
	     */
	    VALIDATION_DATA_INVALID,
	    
	    /**
	     * Indicates that a correction has been removed as a result of a conversion process. 
	     */
	    CORRECTION_DATA_REMOVED,
	    
	    /**
	     * Indicates that a correction has been altered as a result of a conversion process. 
	     */
	    CORRECTION_DATA_ALTERED, 
	    
	    /**
	     * Reserved for all other messages.
	     */
	    GENERAL 
	};
	
	/**
	 * Default type is GENERAL
	 */
	private Type type = Type.GENERAL;

	/**
	 * Constructor that accepts message data.
	 * @param textIn
	 * @param severityIn
	 * @param categoryIn
	 * @param stepNameIn
	 */
    public AgencyConnectStatusMessage (String textIn,int severityIn,int categoryIn,String stepNameIn) {
        
        severity = severityIn;
        category = categoryIn;
        text = textIn;
        
        // A null step name becomes a single space here. The XML constructor does not do this, so a
        // parsed message may have a null step name.
        if(null == stepNameIn) {
        	stepName = " ";
        }
        else {
            stepName =  stepNameIn;
        }
        
        
    }

    
    /**
     * Constructor that initializes object with XML data.
     * @param statusMessageElement
     * @throws APException
     */
    public AgencyConnectStatusMessage (org.jdom2.Element statusMessageElement) throws APException {

    	// A missing Severity defaults to Critical and a missing Category to System. Text that
    	// matches no entry yields -1.
    	severity=SEVERITY_TYPE_CODE_TRANSLATOR.convertTypeDescriptionToType(XMLHelper.getElementValue(statusMessageElement, SEVERITY_TAG_NAME, false, "Critical"));
		category=CATEGORY_TYPE_CODE_TRANSLATOR.convertTypeDescriptionToType(XMLHelper.getElementValue(statusMessageElement, CATEGORY_TAG_NAME, false, "System"));
		text=XMLHelper.getElementValue(statusMessageElement, TEXT_TAG_NAME, true, null);
		stepName=XMLHelper.getElementValue(statusMessageElement, STEP_NAME_TAG_NAME, false, null);
		id=XMLHelper.getElementValue(statusMessageElement, ID_TAG_NAME, false, null);
		msgId=XMLHelper.getElementValue(statusMessageElement, MSG_ID_TAG_NAME, false, null);		
		String validationTypeValue = XMLHelper.getElementValue(statusMessageElement, TYPE_TAG_NAME, false, Type.GENERAL.name());
		// valueOf is case-sensitive and throws IllegalArgumentException for any name not in Type.
		type = Type.valueOf(validationTypeValue);

    }

    /**
     * Returns XML Element object that can be used to merge message into another element.
     * @return the message element
     */
	public org.jdom2.Element getElement () {
		
		org.jdom2.Element statusMessageElement;
        String description;
        
		// Child order is Id, Severity, Category, Text, StepName, MsgId, Type. Id, StepName and
		// MsgId are written only when non-null.
		statusMessageElement=new org.jdom2.Element (MESSAGE_TAG_NAME);

		if (id != null) {
			statusMessageElement.addContent(XMLHelper.addNode(ID_TAG_NAME, id));			
		}
		
		description=SEVERITY_TYPE_CODE_TRANSLATOR.convertTypeToDescription(severity);
		statusMessageElement.addContent(XMLHelper.addNode(SEVERITY_TAG_NAME,description));

		description=CATEGORY_TYPE_CODE_TRANSLATOR.convertTypeToDescription(category);
		statusMessageElement.addContent(XMLHelper.addNode(CATEGORY_TAG_NAME,description));
		statusMessageElement.addContent(XMLHelper.addNode(TEXT_TAG_NAME,text));
		
		if (null != stepName) {
			statusMessageElement.addContent(XMLHelper.addNode(STEP_NAME_TAG_NAME,stepName));
		}
		
		if (null != msgId) {
			statusMessageElement.addContent(XMLHelper.addNode(MSG_ID_TAG_NAME,msgId));
		}
		
		statusMessageElement.addContent(XMLHelper.addNode(TYPE_TAG_NAME,type.name()));
		
		return statusMessageElement;
		
    }

	/**
	 * @return the category
	 */
	public int getCategory() {
		return category;
	}


	/**
	 * @return the severity
	 */
	public int getSeverity() {
		return severity;
	}
	
	
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * @return the name of the step that created this message.
	 */
	public String getStepName() {
		return stepName;
	}


	/**
	 * @param category the category to set
	 */
	public void setCategory(int category) {
		this.category = category;
	}


	/**
	 * @param severity the severity to set
	 */
	public void setSeverity(int severity) {
		this.severity = severity;
	}


	/**
	 * @param stepName the step name to set
	 */
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}


	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the id text associated with the type. 
	 * @return the text associated  with Category type ID
	 */
	public String getCategoryText( ) {
		
		return CATEGORY_TYPE_CODE_TRANSLATOR.convertTypeToDescription(category);
		
	}
	
	/**
	 * Returns the id text associated with the type. 
	 * @return the text associated  with Severity type ID
	 */
	public String getSeverityText( ) {
		
		return SEVERITY_TYPE_CODE_TRANSLATOR.convertTypeToDescription(severity);
		
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}
	
	@Override
	public String toString(){
		
		// Null fields print as "null", and the output ends with a trailing separator.
		StringBuilder temp = new StringBuilder();
		
		temp.append("message: ");
		temp.append(getText());
		temp.append(", ");
		
		temp.append("type: ");
		temp.append(getType().name());
		temp.append(", ");

		temp.append("severity: ");
		temp.append(getSeverityText());
		temp.append(", ");
		
		temp.append("category: ");
		temp.append(getCategoryText());
		temp.append(", ");
		
		temp.append("step name: ");
		temp.append(getStepName());
		temp.append(", ");
		
		temp.append("id: ");
		temp.append(getId());
		temp.append(", ");
		
		temp.append("msg id: ");
		temp.append(getMsgId());
		temp.append(", ");
		
		return temp.toString();
	}

	

	
}
