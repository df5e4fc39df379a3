/*
 * Parses an action element into its messages, a numeric severity level and optional name/value
 * custom data, and finds the update child on request. Engine reads the messages, severity and
 * custom data after a rule runs, while steps use getMessagesForProcessing to fill each Message
 * with containers.
 */
package com.quatator.xarc.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class Action {

	private Element actionElement;
    private Element updateElement;
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Recomputed for each message, so it ends up as the severity of the last message, falling back
     * to the action's severity child when that message has none. It stays 0 when there are no
     * messages.
     */
    private int severityLevel;
    /**
     * Stays null, rather than becoming an empty map, when the action has no customData children.
     */
    private Map<String, String> customData;

    public Action(Element actionElement) throws RuleException {
        this.actionElement = actionElement;
        List<?> messagesEL = actionElement.getChildren("message");
        for (Iterator<?> mIt = messagesEL.iterator(); mIt.hasNext();) {
            Element messageEl = (Element)mIt.next();
            Message msg = new Message(messageEl);
            messages.add(msg);
            // Validate severity
            String severity = msg.getSeverity();
            if (severity == null) {
                Element severityEl = actionElement.getChild("severity");
                if (severityEl != null) {
                    severity = severityEl.getTextTrim();
                }
            }
            setSeverityLevel(severity);
        }
        setCustomData();
    }

    /**
     * Each Message applies its own showMultiple rule, so one with showMultiple off contributes at
     * most one container.
     */
    public List<MessageContainer> getMessages() {
        List<MessageContainer> msgContainers = new ArrayList<MessageContainer>();
        for (Iterator<Message> mIt = messages.iterator(); mIt.hasNext();) {
            Message message = mIt.next();
            msgContainers.addAll(message.getMessages());
        }
        return msgContainers;
    }

    /**
     * Returns the internal list itself, so steps work on the same Message objects that getMessages
     * later reads.
     */
    public List<Message> getMessagesForProcessing() {
        return messages;
    }

    public int getSeverityLevel() {
        return this.severityLevel;
    }

    /**
     * A null severity gives 0; text that is not an integer is rejected with a RuleException.
     */
    private void setSeverityLevel(String severity) throws RuleException {
        if (severity != null) {
            try {
                severityLevel = Integer.parseInt(severity);
            } catch(NumberFormatException nfe) {
                throw new RuleException("Action: the <action>, <severity> element must be numeric. Have: " + severity, nfe);
            }
        } else {
            severityLevel = 0;
        }
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    /**
     * When two entries share a name, the later one overwrites the earlier.
     */
    private void setCustomData() throws RuleException {
        List<?>customs = actionElement.getChildren("customData");
        int size = customs.size();
        if (size == 0) {
            return;
        }
        customData = new HashMap<String, String>();
        for (Iterator<?> it = customs.iterator(); it.hasNext();) {
            Element customElement = (Element) it.next();
            String name = customElement.getAttributeValue("name");
            if (name == null) {
                throw new RuleException("Action: the <action>, <customData> element is missing the 'name' attribute.");
            }
            String value = customElement.getAttributeValue("value");
            if (value == null) {
                throw new RuleException("Action: the <action>, <customData> element is missing the 'value' attribute.");
            }
            customData.put(name, value);
        }
    }

    /**
     * Also stores the update child, so getUpdateElement returns null until hasUpdate has been
     * called.
     */
    public boolean hasUpdate() {
        updateElement = actionElement.getChild("update");
        if (updateElement == null) {
            return false;
        } else {
            return true;
        }
    }

    public Element getUpdateElement() {
        return this.updateElement;
    }
}
