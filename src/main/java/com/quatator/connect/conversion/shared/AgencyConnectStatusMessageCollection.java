package com.quatator.connect.conversion.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Contains a collection of status messages.  This class is used to manage
 * collections of them.
 *
 */
public class AgencyConnectStatusMessageCollection implements java.io.Serializable, Cloneable {

	/**
	 * Serial version ID for this class.
	 */
	private static final long serialVersionUID = 5485491937604938197L;
	
	//Collection of status messages
	private List<AgencyConnectStatusMessage> msgCollection = new java.util.ArrayList<AgencyConnectStatusMessage>();
	
	private static final String MESSAGES_TAG_NAME = "Messages";
		
	/**
	 * Orders by descending severity, so Critical (4) precedes Warning (2): compare(critical,
	 * warning) = 2 - 4 = -2. The subtraction cannot overflow for these small codes, and unknown
	 * severity -1 sorts last.
	 */
	private static final class AgencyConnectStatusMessageComparator implements Comparator<AgencyConnectStatusMessage> {

		@Override
		public int compare(AgencyConnectStatusMessage o1, AgencyConnectStatusMessage o2) {
			return o2.getSeverity() - o1.getSeverity();
		}
		
	}
	
	private static final AgencyConnectStatusMessageComparator AGENCY_CONNECT_STATUS_MESSAGE_COMPARATOR = new AgencyConnectStatusMessageComparator();
	
	/**
     * Default Constructor Used for reflection.
     */
    public AgencyConnectStatusMessageCollection () {

    }
    
    /**
     * Constructor that accepts a list of status messages to add to the collection.
     * @param msgs list of status messages to add.
     */
    public AgencyConnectStatusMessageCollection (List<AgencyConnectStatusMessage> msgs) {
        // Copies the given list, so later changes to it do not affect this collection. The message
        // objects themselves are shared.
        msgCollection = new ArrayList<AgencyConnectStatusMessage>(msgs);
    }

   
    /**
     * Constructor that accepts XML Element. It builds collection
     * of status messages by parsing input XML Element.
     * @param parent parent XML element.
     */public AgencyConnectStatusMessageCollection (org.jdom2.Element parent) throws com.quatator.shared.APException {
         initialize (parent);

    }

   /**
    * Replaces rather than appends. If a message element fails to parse, the exception leaves the
    * messages read before it in place.
    */
   public void initialize (org.jdom2.Element parent) throws com.quatator.shared.APException {

       org.jdom2.Element msgsElement; 
       java.util.List<org.jdom2.Element> msgElements;
       AgencyConnectStatusMessage message;
       
       // Clear any existing messages
       msgCollection.clear();
       
       // Get the messages Element. This element may not exist, in which case
       // the collection is setup to an empty list of messages.
       msgsElement =parent.getChild(MESSAGES_TAG_NAME);
       
       if(null == msgsElement) { // No messages defined
           return;
       }
       
       // Read each of the message Elements and store away the individual
       // messages
       msgElements = msgsElement.getChildren(AgencyConnectStatusMessage.MESSAGE_TAG_NAME);
       
       // Only Message elements directly under Messages are read. Other children are ignored.
       for(org.jdom2.Element msgElement:msgElements) {
           message=new AgencyConnectStatusMessage (msgElement);
           msgCollection.add(message);           
       }
       
       
   }
   
    public void add(String textIn,int severityIn,int categoryIn,String stepNameIn) {
        this.add(new AgencyConnectStatusMessage(textIn,severityIn,categoryIn,stepNameIn));
    }
    
    public void add(AgencyConnectStatusMessageCollection coll) {
        // Adds the same message objects, so they become shared between both collections.
        this.msgCollection.addAll(coll.getMsgCollection());
    }
    
    public void addSystemError(String textIn,String stepName) {
        this.add(new AgencyConnectStatusMessage(textIn,AgencyConnectStatusMessage.SEVERITY_CRITICAL,AgencyConnectStatusMessage.CATEGORY_SYSTEM,stepName));
    }
    
    public void add(AgencyConnectStatusMessage msg) {
        msgCollection.add(msg);
    }
    
    /**
     * Sorts the messages on the most severe first.
     */
    public void sort() {
    	// Collections.sort is stable, so messages of equal severity keep their insertion order.
    	Collections.sort(this.msgCollection, AGENCY_CONNECT_STATUS_MESSAGE_COMPARATOR);
    }
    
    /**
     * Builds the XML version of the status messages and merges the message element
     * into the end of the parent element.
     * @param parent parent XML element.
     */
    public void buildXML (org.jdom2.Element parent) {
        
        org.jdom2.Element msgsElement; 
        AgencyConnectStatusMessage msg;
        
        // If there are no messages then don't do anything
        if(msgCollection.isEmpty() ) {
            return;
        }
        
        msgsElement=new org.jdom2.Element ("Messages");
        parent.addContent(msgsElement);
        
        for(int ix = 0;ix<msgCollection.size();ix++) {
            msg=msgCollection.get(ix);
            msgsElement.addContent(msg.getElement());
        }
                
        
    }

    /**
     * Returns only messages that satisfy a category and severity level.  This method
     * can use the ALL_CATEGORIES and ALL_SEVERITY LEVELS constants to get all messages for a
     * category level or for a severity level.
     * @param categoryIn Constant that identifies the type of messages
     * @param severityIn Severity level for messages.
     * @return List of message
     */
    public List<AgencyConnectStatusMessage> getMessages (int categoryIn,int severityIn) {
        
        // With both wildcards the live internal list is returned, so changes to it alter this
        // collection. Otherwise a new list is returned.
        if(AgencyConnectStatusMessage.ALL_CATEGORIES == categoryIn && AgencyConnectStatusMessage.ALL_SEVERITY_LEVELS == severityIn) {
            return msgCollection;
        }
        
        List<AgencyConnectStatusMessage> filteredList = new ArrayList<AgencyConnectStatusMessage>();
        
        for(AgencyConnectStatusMessage msg:msgCollection) {
            // Bitwise mask test: category 2 with mask CATEGORY_SYSTEM | CATEGORY_BUSINESS = 3
            // gives 2 & 3 = 2, so it matches. A severity or category of 0 never matches.
            if(0<(msg.getCategory()&categoryIn) && 0<(msg.getSeverity()&severityIn)) {
                filteredList.add(msg);
            }
        }
        
        
        return filteredList;
        
    }

    /**
     * Returns only messages that satisfy a category and severity level and have the given type.  This method
     * can use the ALL_CATEGORIES and ALL_SEVERITY LEVELS constants to get all messages for a
     * category level or for a severity level; when both are used, all messages are returned regardless of type.
     * @param categoryIn Constant that identifies the type of messages
     * @param severityIn Severity level for messages.
     * @param type the message type
     * @return List of message
     */
    public List<AgencyConnectStatusMessage> getMessages (int categoryIn,int severityIn, final AgencyConnectStatusMessage.Type type) {
        
        // With both wildcards the type is ignored and the live list is returned. In every other
        // case type must be non-null.
        if(AgencyConnectStatusMessage.ALL_CATEGORIES == categoryIn && AgencyConnectStatusMessage.ALL_SEVERITY_LEVELS == severityIn) {
            return msgCollection;
        }
        
        List<AgencyConnectStatusMessage> filteredList = new ArrayList<AgencyConnectStatusMessage>();
        
        for(AgencyConnectStatusMessage msg:msgCollection) {
            if(0<(msg.getCategory()&categoryIn) && 0<(msg.getSeverity()&severityIn) && type.equals(msg.getType())) {
                filteredList.add(msg);
            }
        }
        
        
        return filteredList;
        
    }

    /**
     * Returns only messages that have a type within a set of types provided as a parameter.
     * 
     * @param filter
     *            the filter, which is a set of {@link AgencyConnectStatusMessage.Type}
     * @return List of {@link AgencyConnectStatusMessage} whose type is included in <code>filter</code>
     */
    public List<AgencyConnectStatusMessage> getMessages (final Set<AgencyConnectStatusMessage.Type> filter) {
        
        List<AgencyConnectStatusMessage> filteredList = new ArrayList<AgencyConnectStatusMessage>();
        
        for(AgencyConnectStatusMessage msg:msgCollection) {
            
        	// An empty filter yields an empty list.
        	if (filter.contains(msg.getType())) {
                filteredList.add(msg);     		
        	}
        	
        }
        
        return filteredList;
        
    }

    /**
     * Returns the number of messages in this collection
     * @return the count
     */
    public int getCount() {
        return msgCollection.size();
    }
    
    /**
     * Returns the live list, so callers that modify it modify this collection.
     */
    public List<AgencyConnectStatusMessage> getMsgCollection() {
        return this.msgCollection;
    }

    /**
     * Stores the given list by reference without copying.
     */
    public void setMsgCollection(List<AgencyConnectStatusMessage> msgCollection) {
        this.msgCollection = msgCollection;
    }
    
    /**
     * Deletes all messages that have a severity level that matches the one supplied
     * @param severityIn severity level
     */
    public void deleteMessageBySeverity(int severityIn) {
        
    	Iterator<AgencyConnectStatusMessage> it = this.msgCollection.iterator();
    	
    	while(it.hasNext()) {
    		
    		AgencyConnectStatusMessage message = it.next();
    		
    		// A message with unknown severity -1 is removed by any positive mask, since -1 & 2 =
    		// 2. A mask of -1 does not remove it, because -1 & -1 is negative.
    		if(0<(message.getSeverity()&severityIn)) {    		
        		it.remove();
    		}
    	}
    	
    }

    /**
     * Deletes all messages that have a category that matches the one supplied
     * @param categoryIn category type
     */
    public void deleteMessageByCategory(int categoryIn) {
    	
    	Iterator<AgencyConnectStatusMessage> it = this.msgCollection.iterator();
    	
    	while(it.hasNext()) {
    		
    		AgencyConnectStatusMessage message = it.next();
    		
    		if(0<(message.getCategory()&categoryIn)) {    		
        		it.remove();
    		}
    	}
    	
    }
    
    /**
     * Deletes a message from the collection
     * @param message the message to be deleted
     */
    public void deleteMessage(AgencyConnectStatusMessage message) {
    	   List<AgencyConnectStatusMessage> allMessages = this.getMsgCollection();
    	   // The message class does not override equals, so removal is by identity and drops only
    	   // the first occurrence.
    	   allMessages.remove(message);
    }
  
	@Override
	public Object clone() throws CloneNotSupportedException {
		AgencyConnectStatusMessageCollection copy = (AgencyConnectStatusMessageCollection) super.clone();
		// Shallow copy: the list is new so adds and removes stay separate, but both collections
		// hold the same message objects.
		copy.msgCollection = new ArrayList<AgencyConnectStatusMessage>(this.msgCollection);
		return copy;
	}    

	@Override
	public String toString(){		
		return this.msgCollection.toString();		
	}
	
    
}
