package com.quatator.defaults;

import com.quatator.factory.GenericFactory;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleProperty;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.NameValuePair;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Factory class for default messages.
 */
public class DefaultsMessageFactory {

    /**
     * The prefix shared by all default message template IDs.
     */
    private static final String DEFAULT_MESSAGE_TEMPLATE_ID_PREFIX = "DEFAULTS_MSG_TEMPLATE_ID."; 

    
    /**
     * Each template ID is the shared prefix plus a suffix, e.g.
     * "DEFAULTS_MSG_TEMPLATE_ID.SaveToDefaults". A new ID also needs an entry in
     * initializeMessageTemplateRepository, or getMessage throws IllegalArgumentException for it.
     */
    public static final String SAVE_TO_DEFAULTS_MSG_TEMPLATE_ID = DEFAULT_MESSAGE_TEMPLATE_ID_PREFIX + "SaveToDefaults";
    
    public static final String DELETE_DEFAULTS_MSG_TEMPLATE_ID = DEFAULT_MESSAGE_TEMPLATE_ID_PREFIX + "DeleteDefaults";
    
    public static final String RENAME_DEFAULTS_MSG_TEMPLATE_ID = DEFAULT_MESSAGE_TEMPLATE_ID_PREFIX + "RenameDefaults";
    
    public static final String APPLY_DEFAULTS_MSG_TEMPLATE_ID = DEFAULT_MESSAGE_TEMPLATE_ID_PREFIX + "ApplyDefaults";
    
    public static final String CORRECTION_MESSAGE_TEXT_FOR_DEFAULT_APPLIED_NO_ERROR_MSG_TEMPLATE_ID = DEFAULT_MESSAGE_TEMPLATE_ID_PREFIX + "CorrectionMessageTextForDefaultAppliedNoError";
    
    public static final String VALIDATION_MESSAGE_TEXT_FOR_DEFAULT_APPLIED_NO_ERROR_MSG_TEMPLATE_ID = DEFAULT_MESSAGE_TEMPLATE_ID_PREFIX + "ValidationMessageTextForDefaultAppliedNoError";
    
    
    /**
     * Substitution variable names for the templates. getBasicSubstitutableVariables fills in only
     * DEFAULTS_ITEM_NAME. NEW_DEFAULTS_ITEM_NAME and CORRECTION_MSG must be passed by callers
     * through getMessage(String, Properties).
     */
    public static final String DEFAULTS_ITEM_NAME = "DEFAULTS_ITEM_NAME";
    
    public static final String NEW_DEFAULTS_ITEM_NAME = "NEW_DEFAULTS_ITEM_NAME";
    
    public static final String CORRECTION_MSG = "CORRECTION_MSG";


    /**
     * Fast access repository that maps the template ID to a resource bundle property.
     */
    protected static final Map<String, ResourceBundleProperty> MESSAGE_TEMPLATE_REPOSITORY = initializeMessageTemplateRepository();
    
    
    /**
     * Initializes the map of default message template IDs to resource bundle properties.
     *  
     * @return the populated repository of default message template IDs.
     */
    private static Map<String, ResourceBundleProperty> initializeMessageTemplateRepository() {
        // Each pair maps a template ID to its key in the defaults message bundle.
        NameValuePair<String, String> [] defaultMessageTemplates = new NameValuePair [] {
                new NameValuePair<String, String>(SAVE_TO_DEFAULTS_MSG_TEMPLATE_ID, "message.Saved"),
                new NameValuePair<String, String>(DELETE_DEFAULTS_MSG_TEMPLATE_ID, "message.Deleted"),
                new NameValuePair<String, String>(RENAME_DEFAULTS_MSG_TEMPLATE_ID, "message.Renamed"),
                new NameValuePair<String, String>(APPLY_DEFAULTS_MSG_TEMPLATE_ID, "message.AppliedTo"),
                new NameValuePair<String, String>(CORRECTION_MESSAGE_TEXT_FOR_DEFAULT_APPLIED_NO_ERROR_MSG_TEMPLATE_ID, "message.ValueDefaulted"),
                new NameValuePair<String, String>(VALIDATION_MESSAGE_TEXT_FOR_DEFAULT_APPLIED_NO_ERROR_MSG_TEMPLATE_ID, "message.FieldMissing") 
        };
        
        // Built once during class initialization, before any getMessage call can read it.
        Map<String, ResourceBundleProperty> repository = new HashMap<String, ResourceBundleProperty>(defaultMessageTemplates.length);
        
        for (int ix = 0; ix < defaultMessageTemplates.length; ix++) {
            
            NameValuePair<String, String> defaultMsgTemplate = defaultMessageTemplates[ix];
            repository.put(defaultMsgTemplate.getName(), new ResourceBundleProperty(ILocaleConstants.DEFAULTS_MSGS_BUNDLE, defaultMsgTemplate.getValue()));
        }
        
        return repository;
    }
    
    
    /**
     * Create the configured defaults message factory using the system property, <code>defaults_message_factory_class_name</code>
     * to determine the class name of the factory to create.
     *
     * @return the configured defaults message factory.
     * @throws IllegalArgumentException In case of a problem initializing the factory.
     */
    public static DefaultsMessageFactory create() {
        try {
            // The configured class must be DefaultsMessageFactory or a subclass, otherwise this
            // cast throws ClassCastException.
            return (DefaultsMessageFactory)GenericFactory.create("defaults_message_factory_class_name", DefaultsMessageFactory.class.getName());
        }
        catch (APException apException) {
            // Rethrown unchecked so callers of create need not declare APException.
            throw new IllegalArgumentException(apException);
        }
    }
    
    
    /**
     * Initializes the set of defaults related basic substitutable variables.
     * 
     * @param defaultsItem contains the basic substitutable variables.
     * @param context The populated defaults context.
     */
    public Properties getBasicSubstitutableVariables(DefaultsItem defaultsItem, DefaultsContext context) {
        
        Properties variables = new Properties();
        // Properties rejects null values, so a defaults item without a name throws
        // NullPointerException here. Subclasses can override this method to add variables.
        variables.put(DEFAULTS_ITEM_NAME, defaultsItem.getDefaultsName());
        
        return variables;
    }
    
    
    /**
     * Gets the message text associated with the specified message template ID. This is a BASIC defaults message factory
     * which only supports basic substitutable variables. Use the {@link #getMessage(String, Properties)} method directly
     * to support more substitutable variables.  
     * 
     * @param messageTemplateId is the name of the message to get.
     * @param defaultsItem contains the basic substitutable variables.
     * @param context The populated defaults context.
     */
    public String getMessage(String messageTemplateId, DefaultsItem defaultsItem, DefaultsContext context) {
        // Goes through the overridable getBasicSubstitutableVariables so any variables a subclass
        // adds are applied.
        return getMessage(messageTemplateId, getBasicSubstitutableVariables(defaultsItem, context));
    }
    
    
    /**
     * Gets the message text associated with the specified message template ID and the passed substitutable variables.
     * 
     * @param messageTemplateId The message template ID to get. One of the standard defaults template IDs are expected.
     * @param variables The substitutable variables needed to complete the message template.
     * 
     * @return The populated message text. If the template message is not recognized then an IllegalArgumentException is thrown. 
     */
    public String getMessage(String messageTemplateId, Properties variables) {
        
        ResourceBundleProperty messageProperty = MESSAGE_TEMPLATE_REPOSITORY.get(messageTemplateId);
        
        if (messageProperty == null) {
            throw new IllegalArgumentException("No default message template found for message template id: '" + messageTemplateId +"'");
        }
        
        String message = ResourceBundleManager.get().getString(messageProperty, messageProperty.getKey());
        
        // With no variables, the template is returned with its placeholders unreplaced.
        if (variables != null) {
            return AppProperties.checkForSubstitutions(message, variables);
        }
        else {
            return message;
        }
    }
}
