/*
 * Holds one configured rule message: its localisable text, severity, message class, showMultiple
 * flag and the MessageContainer objects collected while rules run. When the resource bundle
 * assistant is locale aware, the constructor derives a bundle entry key from the rule name and
 * message id and registers the bundle of the enclosing rule file. getMessage resolves the text
 * through that bundle, and getEntries exposes it for the bundle. Steps add containers with
 * addCompletedMessageContainers; getMessages returns only the first of them when showMultiple is
 * off.
 */
package com.quatator.xarc.rule;

import com.quatator.locale.ResourceBundleName;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class Message implements IResourceBundleInfoProvider {

    /**
     * True when the element is null, has no text child, or its text normalises to empty;
     * hasMessageText returns the opposite.
     */
    private boolean noMessage;

    private boolean showMultipleMessages;

    private LocalizedValue messageText;

    private String messageClass;

    /**
     * Nothing in this class clears it, so containers accumulate for the lifetime of the instance.
     */
    private final List<MessageContainer> messages = new ArrayList<MessageContainer>(1);

    /**
     * Kept as the integer's canonical string, so "05" is stored as "5".
     */
    private String severity;

    private final ResourceBundleInfo resourceBundleInfo;

    private static final class ResourceBundleInfo {

        private final ResourceBundleName resourceBundleName;

        private final ResourceEntityKey resourceBundleNameKey;

        private final ResourceBundleEntryKey resourceBundleEntryKey;

        private ResourceBundleInfo(ResourceBundleName resourceBundleName,
                                   ResourceEntityKey resourceBundleNameKey,
                                   ResourceBundleEntryKey resourceBundleEntryKey) {
            this.resourceBundleName = resourceBundleName;
            this.resourceBundleNameKey = resourceBundleNameKey;
            this.resourceBundleEntryKey = resourceBundleEntryKey;
        }
    }

    Message(Element messageEl) throws RuleException {
        // Computed before the null check; it is null for a null element or when not locale aware.
        resourceBundleInfo = initializeResourceBundleInfo(messageEl);
        if (messageEl != null) {
            init(messageEl);
        } else {
            noMessage = true;
        }
    }

    /**
     * Returns a list of {@code Message} instances from the rule file
     */
    public static List<Message> getMessages(Element rootRuleElement) throws RuleException {
        // Treats each direct child of the root as a rule; rules without an action contribute
        // nothing, and messages come back in document order.
        List<Message> messageInstanceList = new ArrayList<Message>();
        List<?> rules = rootRuleElement.getChildren();
        for (Iterator<?> i = rules.iterator(); i.hasNext();) {
            Element ruleElement = (Element) i.next();
            Element actionElement = ruleElement.getChild("action");
            if (actionElement != null) {
                List<?> messageElements = actionElement.getChildren("message");
                for (Iterator<?> j = messageElements.iterator(); j.hasNext();) {
                    Element messageElement = (Element) j.next();
                    Message instance = new Message(messageElement);
                    messageInstanceList.add(instance);
                }
            }
        }
        return messageInstanceList;

    }

    /**
     * Expects the message element to sit under action, rule and rule-file elements. The entry key
     * is the rule name, the key delimiter and the message id, and the bundle is keyed by the rule
     * file's name attribute.
     */
    private ResourceBundleInfo initializeResourceBundleInfo(Element messageElement) {
        if (messageElement != null && ResourceBundleAssistant.isLocaleAware()) {
            ResourceBundleAssistant rba = ResourceBundleAssistant.getInstance();
            Element actionElement = messageElement.getParentElement();
            Element ruleElement = actionElement.getParentElement();
            Element ruleFileElement = ruleElement.getParentElement();
            String ruleFileName = ruleFileElement.getAttributeValue("name");
            String ruleName = ruleElement.getAttributeValue("name");
            String messageId = messageElement.getAttributeValue("id");
            String delimiter = ResourceBundleEntryKey.getNullKey().getDelimiter();
            StringBuilder keyParts = new StringBuilder(ruleName);
            keyParts.append(delimiter);
            keyParts.append(messageId);
            ResourceBundleEntryKey resourceBundleEntryKey = ResourceBundleEntryKey.create(keyParts.toString());
            ResourceEntityKey resourceBundleNameKey = rba.createResourceBundleNameKey(ResourceType.XARC_RULE, ruleFileName);
            ResourceBundleName resourceBundleName = rba.register(resourceBundleNameKey);
            return new ResourceBundleInfo(resourceBundleName, resourceBundleNameKey, resourceBundleEntryKey);
        }
        return null;
    }

    public String getSeverity() {
        return this.severity;
    }

    public void addCompletedMessageContainers(List<MessageContainer> messageContainerList) {
        this.messages.addAll(messageContainerList);
    }

    public List<MessageContainer> getMessages() {
        // Example: with three containers and showMultiple off, a new one-element list holding the
        // first container is returned; otherwise the internal list itself is returned.
        if (!showMultipleMessages && messages.size() > 0) {
            List<MessageContainer> out = new ArrayList<MessageContainer>(1);
            MessageContainer mc = messages.get(0);
            out.add(mc);
            return out;
        } else {
            return messages;
        }
    }

    private void init(Element messageEl) throws RuleException {
        String multi = messageEl.getAttributeValue("showMultiple");
        if (multi != null) {
            // The comparison ignores case; any other value turns multiple messages off.
            if (multi.equalsIgnoreCase("true")) {
                showMultipleMessages = true;
            } else {
                showMultipleMessages = false;
            }
        } else {
            // Default the show multiple to true
            showMultipleMessages = true;
        }

        Element textEl = messageEl.getChild("text");
        String msgText = null;
        if (textEl != null) {
            msgText = textEl.getTextNormalize();
            // getTextNormalize collapses whitespace, so whitespace-only text also counts as no
            // message.
            if (msgText.length() == 0) {
                noMessage = true;
            }
        } else {
            noMessage = true;
        }
        // The second argument is true exactly when there is no text child.
        messageText = new LocalizedValue(msgText, (msgText == null));
        String severityLevel = messageEl.getAttributeValue("severity");
        // Severity is required even for messages without text, and surrounding whitespace makes
        // parsing fail.
        if(StringUtilities.isEmptyOnTrim(severityLevel)) {
    		throw new RuleException("Message severity required by not configured.");
    	}
    	try {
    		severity = Integer.parseInt(severityLevel) + "";
    	} catch(NumberFormatException nfe) {
    		throw new RuleException("Invalid message severity. Should be integer", nfe);
    	}
        messageClass = messageEl.getAttributeValue("messageClass");
    }

    public String getMessage() {
        if (messageText == null) {
            return null;
        }
        // Entry key and bundle name are both null when the message is not locale aware.
        return messageText.getLocalizedValue(getResourceBundleEntryKey(), getResourceBundleName());
    }

    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * Restores the default message flags.
     */
    public void resetDefaults() {
        // Text, severity and collected containers are left untouched; only the two flags are
        // reset.
        noMessage = false;
        showMultipleMessages = true;
    }

    public boolean hasMessageText() {
        return !noMessage;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    private ResourceBundleEntryKey getResourceBundleEntryKey() {
        if(resourceBundleInfo != null) {
            return resourceBundleInfo.resourceBundleEntryKey;
        }
        return null;
    }

    @Override
    public List<ResourceBundleEntry> getEntries() {
        List<ResourceBundleEntry> entries = new ArrayList<ResourceBundleEntry>(1);
        // An entry is produced only for locale-aware messages whose text is not immutable.
        if(resourceBundleInfo != null && !messageText.isImmutable()) {
            entries.add(new ResourceBundleEntry(getResourceBundleEntryKey(), getMessage(), this));
        }
        return entries;
    }

    @Override
    public ResourceBundleName getResourceBundleName() {
        if(resourceBundleInfo != null) {
            return resourceBundleInfo.resourceBundleName;
        }
        return null;
    }

    @Override
    public ResourceEntityKey getResourceBundleNameKey() {
        if(resourceBundleInfo != null) {
            return resourceBundleInfo.resourceBundleNameKey;
        }
        return null;
    }
}
