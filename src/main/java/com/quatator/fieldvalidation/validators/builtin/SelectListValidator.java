package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodInvocationAndErrorInfo;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.ValidationElement;
import com.quatator.html.optionutils.IOptionListFilter;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.utils.AppProperties;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 *
 * This implementation of a SelectListValidatior verifies that the value associated with the ValidationElement is valid for the supplied list
 * which was previously found as a selected item in the associated presentation element.
 * Use this for select lists that may have been modified by custom coding.  If the lists are not modified, then this may
 * be turned off in the corresponding model element.
 *
 */
public class SelectListValidator extends BaseValidator {

	/**
	 * Creates an <code>IOptionListFilter<code> which will filter out the needed 
	 * option list targets. 
	 *
	 */
    private static final class ValidationSelectListFilter implements IOptionListFilter {
    	
    	private final Set<String> excludedTargets = new HashSet<String>();
    	
    	/**
    	 * Private constructor.
    	 */
    	private ValidationSelectListFilter() {
    		// selectOne and blank are always excluded, whatever the property holds; the configured
    		// targets only add to them.
    		excludedTargets.add( "selectOne" );
    		excludedTargets.add( "blank" );
        	// Read once: the filter is a static singleton, so a change to
        	// validation.list_to_exclude takes effect only when the class is loaded again.
        	List<String> excludedTargetsList = AppProperties.getAppProperties().getPropertyAsTokens("validation.list_to_exclude", null, false);
        	excludedTargets.addAll(excludedTargetsList);	    	
    	}
    	
    	/**
    	 * Rejects keys with at least 3 parts whose target is one of the excluded targets.
    	 * <code>null</code> keys and keys with less than 3 parts are accepted.
    	 * @param optionList The option list to check.
    	 * @return <code>true</code> if the target is not excluded from the validation process.
    	 * @see com.quatator.html.optionutils.IOptionListFilter#accept(com.quatator.html.optionutils.OptionList)
    	 */
    	@Override
		public boolean accept( OptionList optionList ) {
           	OptionList.Key key = optionList.getKey();
        	// A key with fewer than three parts has no target to test, so such lists, and lists
        	// with no key, always pass the filter.
        	if ( key != null && key.getPartCount() >= 3 ) {
		    	String targetName = key.getTarget(); 
		    	return ! excludedTargets.contains( targetName );
        	}
        	return true;
    	}
    }

    /**
     * designated filter instance.
     */
    private static final IOptionListFilter VALIDATION_OPTION_LIST_FILTER = new ValidationSelectListFilter();

    /** deafult template for the associated error message. */
	private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} value must match one of the drop down values";

	@Override
	protected boolean isValid(ValidationContext validationContext) {
		
		ValidationElement ve = validationContext.getValidationElement();
        // The validation element's own value switches this check; it defaults to true, so the
        // check runs unless the element says otherwise.
        boolean shouldRun = ve.getValueAsBoolean(true);
        if (!shouldRun){
        	return true;
        }
		String value = validationContext.getValue();
		// An empty value always passes here.
		if ( !isEmpty(value) ) {
	    	BaseElement baseElement = ve.getParent();
	    	// With no list element as parent there are no options to check against, so the value
	    	// passes.
	    	if ( baseElement instanceof BaseListElement ) {
	    		BaseListElement baseListElement = (BaseListElement)baseElement;
	    		OptionList optionList = OptionsMap.getOptionsList( baseListElement.getOptionListKeys(), baseElement, VALIDATION_OPTION_LIST_FILTER );
	    		// The submitted value must be a key of the filtered list's lookup map.
	    		return optionList.getLookupMap().containsKey(value);
	    	}
		}
		return true;
	}

	/**
	 * This method returns a Properties object in which the field_label variable is added.
	 */
	@Override
	protected Properties getVariableMapForErrorMessageTemplate(ValidationContext validationContext) {
		return createStartingMapWithFieldLabelVariable(validationContext);
	}

	/**
	 * This method returns the default error message template for this validator.
	 */
	@Override
	protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
		return DEFAULT_ERROR_MESSAGE_TEMPLATE;
	}

	@Override
	protected String getType() {
		return "verifyListSelection";
	}
	
    /**
     * Returning null keeps this check server side only; no client function is emitted for it.
     */
    @Override
    public JavaScriptMethodInvocationAndErrorInfo generateJavaScriptInfo(ValidationContext validationContext) {
        // we do not add this validation client side
        return null;
    }

    @Override
    protected void appendJavaScriptValidationBody(JavaScriptMethodBodyInfo jsmi) {    
        // we do not add this validation client side
    }

    @Override
    public JavaScriptMethodBodyInfo generateJavaScriptValidationMethod() {
        // we do not add this validation client side
        return null;
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_verifyListSelection";
    }

}
