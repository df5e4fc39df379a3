package com.quatator.connector;

import com.quatator.connector.model.Instruction;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A connector rule result provides access to any and all information that is relevant to the outcome of the business
 * rule invocation. Regardless of whether the connector implementor provides all or none of the data; the outcome of the
 * connector rule invocation will provide the end-point caller or page all the information necessary to report the status
 * back to the user.
 *
 */
public class Message extends Result {

    private final String ruleName;

    private final String message;

    private final String messageClass;

    private final String ruleComment;

    private final String fieldId;

    private final String type;
    
    private final String cssStyleClass;
    
    private final String heading;
    
    private final boolean shouldEncode;
    
    /**
     * Only error, warning and info have entries, so a "system" or unknown type with no explicit
     * style class ends up with a null CSS class.
     */
    private static final Map<String, String> TYPE_2_CSS_STYLE_CLASS_MAP = loadType2CSSStyleClassMap();
    
    private static Map<String, String> loadType2CSSStyleClassMap() {
        final Map<String, String> map = new HashMap<>();
        map.put(IConnectorConstants.MESSAGE_ERROR_LITERAL,"alert-danger");
        map.put(IConnectorConstants.MESSAGE_WARNING_LITERAL,"alert-warning");
        map.put(IConnectorConstants.MESSAGE_INFO_LITERAL, "alert-info");
        return map;
    }
    
    /**
     * The only mutable field; every message starts at MEDIUM until setDisplayPriority is called.
     */
    private ResultPreValidationDisplayPriority displayPriority = ResultPreValidationDisplayPriority.DEFAULT;
    
    /**
     * Creates a Message object with the supplied parameters assigned without
     * regard for whether they are or are not set.
     * 
     * @param messageType
     *            The type of message (error, warning, info, etc.)
     * @param name
     *            The name of the rule tied to this result (optional)
     * @param comment
     *            The comment associated with the rule (optional)
     * @param messageText
     *            The displayable content of the rule result (optional)
     */
    public Message(final String messageType, final String name,
            final String comment, final String messageText) {
        // This form and the field-id form below default encode to true, unlike
        // MessageMap.addFieldRelatedMessage, which defaults it to false.
        this(messageType, name, comment, messageText, null, null, null, null, true);
    }

    /**
     * Constructs a validation result where the name of the field, either raw or decorated, is set to the fieldId
     * parameter.
     * 
     * @param messageType
     * @param fieldId
     * @param messageText
     */
    public Message(final String messageType, final String fieldId,
            final String messageText) {
        this(messageType, null, null, messageText, fieldId, null, null, null, true);
    }

    /**
     * Creates a message based on the specified user-initiated data synchronization instruction.
     *
     * @param instruction the instruction specifying the kind of message and content.
     */
    public Message(final Instruction instruction) {
        // Severity becomes the message type, the unique id the rule name and the title the rule
        // comment.
        this(instruction.getSeverity(), instruction.getUniqueId(), instruction
            .getTitle(), instruction.getValue());
    }

    /**
     * Creates a Message object with the supplied parameters assigned without
     * regard for whether they are or are not set.
     * 
     * @param messageType
     *            The type of message (error, warning, info, etc.)
     * @param ruleNameIn
     *            The name of the rule tied to this result (optional)
     * @param comment
     *            The comment associated with the rule (optional)
     * @param messageText
     *            The displayable content of the rule result (optional)
     * @param fieldIdIn
     *            The field id of the element in which this result is bound.
     * @param messageClassIn
     *            The tag assigned to the rule that produced the result (optional)
     * @param cssStyleClassIn
     *            the rendering style class for this message
     * @param headingIn
     *            the text to be portrayed as the message heading.
     * @param encode
     *            This parameter should only be set to 'false'
     *            for messages for which strict HTML is authorized to be rendered.
     * 
     */
    public Message(final String messageType, final String ruleNameIn,
            final String comment, final String messageText, final String fieldIdIn, 
            final String messageClassIn, final String cssStyleClassIn, final String headingIn,
            final boolean encode) {
        type = messageType;
        ruleName = ruleNameIn;
        message = messageText;
        ruleComment = comment;
        fieldId = fieldIdIn;
        messageClass = messageClassIn;
        
        // An empty style class falls back to the one implied by the type.
        if (BaseValidator.checkIsEmpty(cssStyleClassIn)) {
            cssStyleClass = TYPE_2_CSS_STYLE_CLASS_MAP.get(messageType);
        }
        else {
            cssStyleClass = cssStyleClassIn;
        }
        
        if (BaseValidator.checkIsEmpty(headingIn)) {
            // The key is derived from the type, for example "error" gives "alert.heading.error"; a
            // null type gives "alert.heading.null".
            final String rbkey = "alert.heading."+messageType;
            heading = ResourceBundleManager.get().getString(ILocaleConstants.CORE_PROMPTS_BUNDLE, rbkey, rbkey);
        }
        else {
            heading = headingIn;
        }
        
        shouldEncode = encode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Gets the rule comment associated with the rule.
     * 
     * @return the rule comment
     */
    public String getRuleComment() {
        return ruleComment;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Override
    public String getRuleName() {
        return ruleName;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getMessageClass() {
        return messageClass;
    }

    @Override
    public boolean shouldRetain(final String filter) {
        // An empty filter keeps every message. Otherwise a message with no class is dropped, and a
        // class must equal the filter exactly, including case.
        if (BaseValidator.checkIsEmpty(filter)) {
            return true;
        }
        
        if (BaseValidator.checkIsEmpty(messageClass)) {
            return false;
        }
        
        return filter.equals(messageClass);
    }

    @Override
    public String toString() {
        // Style class, heading, encode flag and display priority are left out of this text.
        final StringBuilder stateAsString = new StringBuilder(64);
                
        stateAsString.append("message type:");
        stateAsString.append(type);
        stateAsString.append(", text: ");
        stateAsString.append(message);
        stateAsString.append(", rule name: ");
        stateAsString.append(ruleName);
        stateAsString.append(", rule comment: ");
        stateAsString.append(ruleComment);
        stateAsString.append(", field id: ");
        stateAsString.append(fieldId);
        stateAsString.append(", message class: ");
        stateAsString.append(messageClass);
        
        return stateAsString.toString();
    }
    
    @Override 
    public ResultPreValidationDisplayPriority getDisplayPriority() {
        return displayPriority;
    }
    
    @Override
    public void setDisplayPriority(final ResultPreValidationDisplayPriority currentDisplayPriority) {
        displayPriority = currentDisplayPriority;
    }

    @Override
    public String getCSSStyleClass() {
        return cssStyleClass;
    }
    
    @Override
    public String getHeading() {
        return heading;
    }

    @Override
    public boolean shouldEncode() {
        return shouldEncode;
    }
}
