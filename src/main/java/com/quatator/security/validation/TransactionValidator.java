package com.quatator.security.validation;

import com.quatator.trandef.TransactionDefinitionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of <code>IInputValidator</code> to test for valid transaction names
 *
 */
public class TransactionValidator implements IInputValidator {
    /**
     * @param parameterName paramName
     * @param parameterValue tranName
     * @param request Http request
     * @return <code>true</code> if tranName is a valid transaction name
     */
    @Override
    public boolean isValid(final String parameterName, final String parameterValue, final HttpServletRequest request) {
        // Only success of the lookup matters and the returned transaction is not inspected. Any
        // RuntimeException from it rejects the name.
        try {
            TransactionDefinitionManager.getTransaction(parameterValue);
            return true;
        } catch (final RuntimeException isException) {
            return false;
        }
    }
}
