package com.quatator.security.validation;

import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;

/**
 * Implementation of <code>IInputValidator</code> to test for valid page ids
 *
 */
public class PageValidator extends OneOfValidator {
    /**
     *
     * Constructor
     *
     * @param validValues the list of additionally accepted values
     */
    public PageValidator(final String validValues) {
        super(validValues);
    }

    /**
     * @param parameterName paramname
     * @param parameterValue pageName
     * @param request HttpServletRequest
     * @return TRUE if pageName is a valid page in the request's transaction
     *
     */
    @Override
    public boolean isValid(final String parameterName, final String parameterValue, final HttpServletRequest request) {
        /*
         * Verify page only if the transaction is known and valid
         */
        final String tranName = request.getParameter("TRANSACTION_NAME");
        // A request without TRANSACTION_NAME is rejected at once, because there is no transaction
        // to check the page against.
        if (StringUtilities.isEmpty(tranName)) {
            return false;
        }

        try {
            // An unknown transaction name surfaces here as a RuntimeException, which the outer
            // catch turns into false.
            final Transaction transaction = TransactionDefinitionManager.getTransaction(tranName);
            final Set<String> allPages = new HashSet<String>(transaction.getAllPageIds());
            // The value passes if the transaction defines it as a page, or if it is one of the
            // extra values given to the constructor.
            if (allPages.contains(parameterValue) || super.isValid(parameterName, parameterValue, request)) {
                return true;
            }

            /*
             * Determine command class of request and test for existence
             */

            RequestHelper requestHelper = new RequestHelper(request, false);

            // Determine the command class name from the request
            requestHelper.determineCommandClassName();

            String apCommandClassName = requestHelper.getCommandClassName();

            // See if the class name is remapped in the application properties
            apCommandClassName = AppProperties.getAppProperties().getStringProperty(apCommandClassName, apCommandClassName);

            // If both page checks fail, the value still passes when the request maps to a loadable
            // command class. The remapped name is tried first, then the APCommand-based name. A
            // second ClassNotFoundException reaches the outer catch and gives false.
            try {
                Class.forName(apCommandClassName);
            } catch (final ClassNotFoundException e) {
                // Try it with APCommand as the base class
                requestHelper.determineBaseAPCommandClassName();
                apCommandClassName = requestHelper.getCommandClassName();
                Class.forName(apCommandClassName);
            }

            // We found our class name
            return true;
        } catch (RuntimeException | IOException | FileUploadException | APException | ClassNotFoundException exception) {
            // not a valid transaction name or a valid command class
            return false;
        }
    }
}
