package com.quatator.fieldvalidation.validators;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.ValidationError;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodInvocationAndErrorInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleProperty;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceRepository;
import com.quatator.utils.AppProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * 
 * An abstract base class for the {@link IValidator} interface.
 *
 */
public abstract class BaseValidator implements IValidator {

	/**
	 * Localized text that replaces field_label in client-side messages.
	 */
	private static final ResourceBundleProperty CLIENT_SIDE_FIELD_LABEL_PROPERTY = new ResourceBundleProperty(ILocaleConstants.VALIDATION_INFO_BUNDLE,"label.Error.Client.Field");
	
	/*
	 * Frequently used JavaScript strings. 
	 */
	protected static final String JAVA_SCRIPT_IS_EMPTY_TEST = "if (value.length == 0) return true;" ;
	/**
	 * Same text under a second name. Placed at the start of a body, it lets an empty value pass
	 * the check.
	 */
	protected static final String javaScriptIsEmptyTest = JAVA_SCRIPT_IS_EMPTY_TEST;
	
	
	/**
	 * Return the resource bundle property that is used to configure the default error message for a validation with the provided { @code validatorType }
	 * @param validatorType The type of validation ("required", "alpha", "numeric", etc...)
	 * @return A { @link ResourceBundleProperty } that is used to look up the properties for this type of validation
	 */
	protected static ResourceBundleProperty getDefaultErrorMessageTemplateResourceBundleProperty(String validatorType) {
		// For example, type required gives key message.Error.Default.required in the validation
		// info bundle.
		String propertyKeyValue = "message.Error.Default." + validatorType;
		return new ResourceBundleProperty(ILocaleConstants.VALIDATION_INFO_BUNDLE, propertyKeyValue);
	}

	/**
	 * Keyed by JavaScript method name, shared by all instances, and guarded by READ_WRITE_LOCK.
	 */
	private static final Map<String, JavaScriptMethodBodyInfo> CACHE_JAVA_SCRIPT_METHODS = new HashMap<String, JavaScriptMethodBodyInfo>();
		
	private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
	
	/**
	 * Class Constructor
	 */
	public BaseValidator() {
		
		ResourceRepository resourceRepository = ResourceRepository.getRepository();
		// Precomputing calls subclass methods such as getType and appendJavaScriptValidationBody
		// before the subclass constructor runs, so it is done only for stateless classes, which
		// have no instance fields left unset.
		if (!resourceRepository.supportsHotReloads() && isStateless()) {	
		    updateCacheEntry(generateJavaScriptValidationMethod());
		}
	}
	
	/**
	 * The {@link BaseValidator} is implemented in such a way as to have precalculated java script.
	 * This is best on if your class will not be reloaded and if it is stateless. Here we check if it is stateless.
	 * 
	 * @return True if every field in the class is static and false if any non static field exists.
	 */
	@Override
	public final boolean isStateless() {
		Class<?> thisClass = this.getClass();
		// Fields declared on the runtime class and on every superclass between it and
		// BaseValidator are checked. The warning is logged on every construction of a stateful
		// class.
		for (Class<?> c = thisClass; c != null && c != BaseValidator.class; c = c.getSuperclass()) {
		Field [] fields = c.getDeclaredFields();
	    for (int ij=0; ij < fields.length; ij++) {
	    	int modifiers  = fields[ij].getModifiers();
	        // A field without the static modifier makes the class stateful.
	    	if (!Modifier.isStatic(modifiers)) {
	    		Logger logger =
					LoggingManager.getLogger(BaseValidator.class.getPackage().getName());
				String classIsStatefulMessage =
					  "The class: " + "'" + thisClass.getName() + "'"
				    + " contains a stateful declaration: "
				    + "'" + fields[ij].toString() + "'." ;
				logger.warning(classIsStatefulMessage);
	    		return false;
	    	}
	    }
		}
	    return true;
    }
	

	/**
	 * Checks whether the value is null or empty.
	 *
	 * @param value
	 * @return True if the string value is empty
	 */
	protected boolean isEmpty(final String value) {
		return checkIsEmpty(value);
    }
	
	/**
	 * Static implementation of isEmpty method.
	 *
	 * @param value
	 * @return True if the string value is empty
	 */
	public static boolean checkIsEmpty(final String value) {
		// Both null and "" count as empty; whitespace does not.
		return (value == null || value.length() == 0);
	}


	/**
	 * The specific type of validator must implement this method in order to decide if the value contained in the current field is valid or not.
	 *
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 *
	 * @return true if the value is valid, false otherwise
	 */
	protected abstract boolean isValid(ValidationContext validationContext);
	
	/**
	 * The specific type of validator must implement this method to determine the list of variables to replace in the error message template (if any). The keys should be the variable names to replace, the values should be the replacement values.
	 *
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 *
	 * @return A map of variable names with replacement values
	 */
	protected abstract Properties getVariableMapForErrorMessageTemplate(ValidationContext validationContext);
	
	/**
	 * The specific type of validator must implement this method to return the default error message template for this type of validator. The variables in this template are supplied by the specific type of validator (see getVariableMapForErrorMessageTemplate()).
	 *
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 *
	 * @return The default error message template for this type of validator
	 */
	protected abstract String getDefaultErrorMessageTemplate(ValidationContext validationContext);
	
	/**
	 * This implementation method will return the default message template, resolved by looking up the resource bundle property associated with the 
	 * type of validator (provided by { @link #getType()} method call). 
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 * @return The localized default error message template.
	 */
	protected final String getLocalizedDefaultErrorMessageTemplate(ValidationContext validationContext) {
		// getType feeds the resource key, so a bundle entry overrides the subclass's own template.
		return getDefaultErrorMessageTemplate(validationContext,getDefaultErrorMessageTemplateResourceBundleProperty(getType()));
	}

	/**
	 * 
	 * This implementation method will return the default validation error message template associated with the 
	 * validation type.
	 * The default message is firstly checked from the resource bundle file associated with the given validation type
	 * property. If this isn't found then it returns the string returned from the getDefaultErrorMessageTemplate method
	 * 
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 * @param validationErrMsgTemplateProperty The resource bundle property that should be associated with the type of validation.
	 * @return The localized default error message template.
	 */
	protected final String getDefaultErrorMessageTemplate(final ValidationContext validationContext, final ResourceBundleProperty validationErrMsgTemplateProperty) {
		// The bundle value wins, and the subclass template is the fallback when the key is absent.
		return ResourceBundleManager.get().getString(validationErrMsgTemplateProperty,getDefaultErrorMessageTemplate(validationContext));
	}
	
	/**
	 * Method that should be implemented by the developer. The default behavior returns 0.
	 * @return the java script parameter information needed by the JavaScriptWriter class. 
	 */
	protected int getJavaScriptParameterInfo() {
		// NO_PARAMETER gives the header function m(value) and the call m(this.getValue()).
		return JavaScriptWriter.NO_PARAMETER;
	}
	
	/**
	 * Each validator implements this to name its type; the type is also part of the
	 * generated JavaScript method name.
	 * 
	 *@return Return a string representing the type of validator  
	 */
	protected abstract String getType();
	
	/**
	 * @return The client side JavaScript method name for this class.
	 */
	protected String getJavaScriptMethodName() {
		// For example, class a.b.RequiredValidator with type required gives
		// a_b_requiredvalidator_required. This is both the cache key and the function name, so
		// validators with the same class and type share one cached body.
		String processedClassName = this.getClass().getName().toLowerCase().replace('.','_');
        return String.format("%s_%s", processedClassName, getType());		
	}

	//
	// IValidator implementation methods
	//

	
    /**
	 * 
	 * Return a validation error with the error message to be displayed for the invalid field value.
	 */
	private ValidationError renderValidationError(final ValidationContext validationContext) {
		
		// Grab the error message associated with the field (or the default message if none is set)
		String errorMessageTemplate = resolveErrorMessage(validationContext);

		// get the list of variables that should be dynamically replaced in the error message if it contains them
		Properties variables = getVariableMapForErrorMessageTemplate(validationContext);
		
		return new ValidationError(AppProperties.checkForSubstitutions(errorMessageTemplate,variables),this,validationContext);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.fieldvalidation.validators.IValidator#validate(com.quatator.fieldvalidation.ValidationContext)
	 */
	@Override
	public final ValidationError validate(final ValidationContext validationContext) {
		// A null return means the value is valid.
		if (!isValid(validationContext)) {
			// The value is not valid, so now create a validation error object to return
			return renderValidationError(validationContext);
		}
		return null;
	}
	
	/**
	 * Create a base map where the key is field_label and the value is the label supplied for this field validation
	 *
	 * @param validationContext The context that contains the value to be validated (the context also contains the {@link ValidationElement} that is being validated)
	 *
	 * @return A map where the key is field_label and the value is the label supplied for this field validation
	 */
	static protected Properties createStartingMapWithFieldLabelVariable(final ValidationContext validationContext) {
		// Properties is a Hashtable, so a null field label throws on put.
		Properties map = new Properties();

		// we will replace $field_label with this field's label in the end in all cases
		map.put("field_label",validationContext.getValidationElement().getFieldLabel());
		return map;
	}

    /**
     * Subclasses should override if custom parameters are to be put in the java script.
     * These parameters get inlined during the client-side validation process.
     * @return The custom parmeter's value.
     */
	protected String getCustomParameterValue(ValidationContext validationContext) {
		// Read only when getJavaScriptParameterInfo includes CUSTOM_PARAMETER.
		return null;
	}

	private String resolveErrorMessage(ValidationContext validationContext) {
		// Only null falls back to the default template; an empty template is used as is.
		String errorMessageTemplate = validationContext.getValidationElement().getErrorMessageTemplate();
		// If there is a custom error message for this field grab that, otherwise use the default error message template
		if (errorMessageTemplate == null) {
			errorMessageTemplate = getLocalizedDefaultErrorMessageTemplate(validationContext);
		}
		return errorMessageTemplate;
	}
	
	
	/**
	 * 
	 * Return a {@link JavaScriptMethodInvocationAndErrorInfo} instance containing the JavaScript invocation and error message
	 * used when this validation is performed on the client.
	 * 
	 * @see com.quatator.fieldvalidation.validators.IValidator#generateJavaScriptInfo(ValidationContext)
	 */
	@Override
	public JavaScriptMethodInvocationAndErrorInfo generateJavaScriptInfo(ValidationContext validationContext) {
		
		// Grab the error message associated with the field (or the default message if none is set)
		String errorMessageTemplate = resolveErrorMessage(validationContext);

		// get the list of variables that should be dynamically replaced in the error message if it contains them
		Properties variables = getVariableMapForErrorMessageTemplate(validationContext);
		
		// On the client the field label is replaced by a generic localized label
		variables.put("field_label",ResourceBundleManager.get().getString(CLIENT_SIDE_FIELD_LABEL_PROPERTY,"This field"));
		
		// The map from getVariableMapForErrorMessageTemplate is written to above, so it must be
		// non-null and mutable. The client label replaces any field_label it held.
		String errorMessage = AppProperties.checkForSubstitutions(errorMessageTemplate,variables);
		
		JavaScriptMethodInvocationAndErrorInfo jsValidationInfo = new JavaScriptMethodInvocationAndErrorInfo();

		jsValidationInfo.setErrorMessage(errorMessage);
		
		// build the invocation of the java script method that corresponds to this type of validation
		String javaScriptMethodInvocationHook = JavaScriptMethodInvocationAndErrorInfo.generateConformantJavaScriptMethodInvocationHook(
				validationContext.getValidationElement(), getJavaScriptMethodName(), getJavaScriptParameterInfo(),
				getCustomParameterValue(validationContext));
		jsValidationInfo.setJavaScriptMethodHook(javaScriptMethodInvocationHook);
		
		// Never null here, so every element handled through this method adds an addValidation
		// line.
		return jsValidationInfo;
	}
	
	
	/**
	 * Appends the body of this validator's JavaScript method. See the documentation on JavaScriptWriter
	 * for more information.
	 * 
	 * @see com.quatator.fieldvalidation.javascript.JavaScriptWriter#toString
	 * 
	 * @param javaScriptMethod An instance of the JavaScriptMethodBodyInfo class that will be appended to.
	 */
	protected abstract void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo javaScriptMethod);

	/**
	 * This method renders the java script method.
	 * @return A JavaScriptMethodBodyInfo instance
	 */
	protected JavaScriptMethodBodyInfo generateJavaScriptValidationMethod() {
		int parameterInfo = getJavaScriptParameterInfo();
		String methodName = getJavaScriptMethodName();
		// Header, subclass body, then closing brace, so appendJavaScriptValidationBody must not
		// close the function itself.
		JavaScriptMethodBodyInfo jsmi = new JavaScriptMethodBodyInfo(methodName, parameterInfo);
		appendJavaScriptValidationBody(jsmi);
		jsmi.getMethodBodyWriter().endJavaScriptMethod();
		return jsmi;
	}
	
	
	/**
	 * A {@link IValidator} may elect to render itself in JavaScript.
	 * 
	 * @return If the method determines that it can be implemented in JavaScript - the default behavior is true.
	 * 
	 * @see com.quatator.fieldvalidation.validators.IValidator#hasJavaScriptImplementation()
	 */
	@Override
	public boolean hasJavaScriptImplementation() {
		return true;
	}
	
	/**
     * @return The cached JavaScript method for this validator, generated if not cached.
	 * @see com.quatator.fieldvalidation.validators.IValidator#getJavaScriptMethodInfo()
	 */
	@Override
	public JavaScriptMethodBodyInfo getJavaScriptMethodInfo() {
		return getCacheEntry();
	}
	
	/**
	 * Place the JavaScriptMethodBodyInfo that represents this method.
	 * 
	 * @param javaScriptMethod A JavaScriptMethodBodyInfo representation of the corresponding class.
	 */
	private void updateCacheEntry(JavaScriptMethodBodyInfo javaScriptMethod) {
		String methodName = getJavaScriptMethodName();
		try {
		    READ_WRITE_LOCK.readLock().lock();
		
		    // If the name is already cached, the new body is discarded.
		    if (CACHE_JAVA_SCRIPT_METHODS.containsKey(methodName)) {
		    	return;
		    }
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
		// element is not cached - lets write lock.
		try {
		    // The read lock is released before this, since a ReentrantReadWriteLock read holder
		    // cannot upgrade to the write lock.
		    READ_WRITE_LOCK.writeLock().lock();
		    
    	    CACHE_JAVA_SCRIPT_METHODS.put(methodName, javaScriptMethod);
		} finally {
			READ_WRITE_LOCK.writeLock().unlock();
		}
	}
	
	/**
	 * Looks up the cached JavaScript method for this validator, generating it if it is not cached.
	 * 
	 * @return The JavaScript method body info.
	 */
	private JavaScriptMethodBodyInfo getCacheEntry() {

		String methodName = getJavaScriptMethodName();
	
		// does the element exist - if it exists let the caller process it
		JavaScriptMethodBodyInfo jsMethodBodyInfo = null;
		try {
			READ_WRITE_LOCK.readLock().lock();
			jsMethodBodyInfo = CACHE_JAVA_SCRIPT_METHODS.get(methodName);
		} finally {
			READ_WRITE_LOCK.readLock().unlock();
		}
		// A miss is not stored, so validators not cached in the constructor rebuild their body on
		// every call.
		if (jsMethodBodyInfo == null) {
		    jsMethodBodyInfo = generateJavaScriptValidationMethod();
		}
		return jsMethodBodyInfo;
	}
	
	

	
}
