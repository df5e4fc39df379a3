package com.quatator.data.corrections;

import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.trandef.validation.ValidationResult;

/**
 * Dynamic correction elements can indicate that more than one correction element should be available for a given piece of data.
 * If a correction element has a child dynamic correction element provider, then validation logic should call this method to retrieve
 * the list of potential adjustments that should be available on a given screen. They should not be directly retrieved from an instance
 * of {@link InputElement}. This approach will ensure that a root input field can be linked to all of the appropriate access methods and
 * can automatically be maintained. Every correction method must decide whether they need a multi-component UI or whether they can do 
 * their work with the existing UI.
 * 
 * 
 */
public interface IDynamicCorrectionElementProvider {

	
	/**
	 * @param validationSourceElement
	 *            The source element that is being validated (Could be an element
	 *            without an explicit validator.)
	 * @param parentValidationResult
	 *            The validation result that must be remediated.
	 * @return An array of instances of {@link CorrectionElement}.
	 */
	public CorrectionElement[] getCorrectionMethods(
		BaseElement validationSourceElement,
		ValidationResult parentValidationResult);


}
