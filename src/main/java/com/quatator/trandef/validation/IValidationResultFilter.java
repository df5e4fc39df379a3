package com.quatator.trandef.validation;

/**
 * ValidationResultFilter provides a filter facility to determine if a
 * validation result should be considered when applied to some business logic.
 * 
 * 
 */
public interface IValidationResultFilter {

    /**
     * Filter returns true if validation result is to be considered for a particular business logic, false
     * otherwise.
     * 
     * @param validationResult
     * @return true if the validationResult is included in business logic, false otherwise
     */
    public boolean accept(ValidationResult validationResult);
}
