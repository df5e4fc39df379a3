package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compare validator used to verify if a date entered by the user is before or equal to and/or
 * after some date.
 *
 * Syntax of value attribute:
 * <code>[!][before|after](date expression[+|-amount[m|d|y]])</code>
 *
 * error message template: ${field_label} does not fall in the expected range
 */
public class DateCompareValidator extends BaseValidator {

    /**
     * Nested class to handle the parsing of compare-date expressions.  An example of such an
     * expression would be <code>after(#today-1d)</code> which reads:
     * <blockquote>The date entered by the user has to be after one day before today.</blockquote>
     * The class handles the parsing of the expression and providing the functionality to perform
     * the actual date comparison.  The instance is created with the
     * {@link ValidationContext ValidationContext} in the method
     * {@link DateCompareValidator#isValid(ValidationContext)}.
     * The instance of this class can then be used to compare a date value to the expression
     * compared against.
     *
     * The following constants or reference values are currently supported within the
     * expression.  The <code>apFieldId</code> refers to the ID of the field as defined in the
     * TDF XML and the application data.
     *
     * <ul>
     * <li> '#today'
     * <li> '#tomorrow'
     * <li> '#yesterday'
     * <li> date specified as a string representation that possibly matches one of the patterns
     *      supported by {@link APDate}.
     * <li> date-value reference to apFieldId
     * <li> date-value reference to apFieldId with +&lt;amount&gt;[m|d|y]
     * <li> data-value reference to apFieldId with -&lt;amount&gt;[m|d|y]
     * </ul>
     *
     * The supported amounts have the following meaning:
     * <ul>
     * <li> 'm' = months
     * <li> 'd' = days
     * <li> 'y' = years
     * </ul>
     *
     */
    private static final class DateExpressionParser {

        /**
         * The regular expression pattern used to parse the compare-date implementation format.
         * The pattern is split into segments to make it readable.
         */
        private static final Pattern COMPARATOR_PATTERN = Pattern.compile("\\s*" //$NON-NLS-1$
            + "(!)?" //$NON-NLS-1$
            + "((?:before|after))?" //$NON-NLS-1$
            + "\\s*" //$NON-NLS-1$
            + "(\\()" //$NON-NLS-1$
            + "\\s*" //$NON-NLS-1$
            + "((?:'.*'|#(?:today|tomorrow|yesterday)|(?:[\\w\\.]|\\[.+\\])+))" //$NON-NLS-1$
            + "\\s*" //$NON-NLS-1$
            + "([\\+-])?" //$NON-NLS-1$
            + "\\s*" //$NON-NLS-1$
            + "(\\d+[mdy])?" //$NON-NLS-1$
            + "(\\))" //$NON-NLS-1$
            + "\\s*" //$NON-NLS-1$
            ); // $NON-NLS-1$

        /**
         * Formatted with the offending value first and the pattern text second; %n gives platform
         * line breaks in the log.
         */
        private static final String INVALID_EXPRESSION_MSG = "compareDate validator in expression in TDF contains invalid syntax. "  //$NON-NLS-1$
            + "%nFound: %s %nExpected format: %s%n"; //$NON-NLS-1$  

        private APDate pointOfComparison;

        private boolean negation;

        /**
         * -1 for before, 1 for after, and 0 when neither keyword is given, which demands an equal
         * date.
         */
        private int expectedDateCompareValue;

        /**
         * Constructs an instance of the parser on an expression passed in the
         * {@link ValidationContext ValidationContext}.
         * @param validationContext the context
         * @throws ParseException if the expression can not be parsed.
         */
        public DateExpressionParser(final ValidationContext validationContext) throws ParseException  {
            // The order is required: setExpectedDateCompareValue reads the negation flag to strip
            // the leading '!', and setDateValue works on the whitespace-free form.
            final String comparisonExpression = extractExpression(validationContext.getValidationElement().getValue());
            setNegation(comparisonExpression);
            setExpectedDateCompareValue(comparisonExpression);
            setDateValue(comparisonExpression, validationContext);
        }

        /**
         * Verifies that the expression is according to the structure defined in
         * {@link DateExpressionParser#COMPARATOR_PATTERN}
         * If the expression is in accordance to the format, white spaces are stripped and
         * expression returned.
         * @param value from the TDF attribute 'value'
         * @return the expression minus the white spaces
         * @throws ParseException if the expression does not match the pattern of the syntax.
         */
        private static String extractExpression(final String value) throws ParseException  {
            // matches() must consume the whole value. Joining the captured groups drops the
            // whitespace between them, e.g. " !after ( #today - 1d ) " becomes
            // "!after(#today-1d)". Spaces inside a quoted date are kept because that group is
            // appended whole.
            final Matcher m = COMPARATOR_PATTERN.matcher(value);
            final StringBuilder noWhiteSpaceValue = new StringBuilder();

            if (m.matches()) {
                //Start at index = 1 as 0 is the entire string.
                for (int i=1; i <= m.groupCount(); i++) {
                    final String segment = m.group(i);
                    if (!StringUtilities.isEmpty(segment)) {
                        noWhiteSpaceValue.append(segment);
                    }
                }
                return noWhiteSpaceValue.toString();
            }
            else {
                final String errMsg = String.format(INVALID_EXPRESSION_MSG, value, COMPARATOR_PATTERN.toString() );
                LOGGER.severe(errMsg);
                // A non-matching expression is a configuration error; isValid turns it into an
                // IllegalArgumentException.
                throw new ParseException(errMsg, 0);
            }
        }

        private void setNegation(final String comparisonExpression) {
            negation = comparisonExpression.startsWith("!"); //$NON-NLS-1$
        }

        private void setExpectedDateCompareValue(final String compareExpression) {
            String comparisonExpression = compareExpression;
            if (negation) {
                //Strip off leading '!'.
                comparisonExpression = comparisonExpression.substring(1);
            }

            // Checked after the '!' is removed, so "!before(...)" still yields -1.
            if (comparisonExpression.startsWith("before")) { //$NON-NLS-1$
                expectedDateCompareValue = -1;
            }
            else if (comparisonExpression.startsWith("after")) { //$NON-NLS-1$
                expectedDateCompareValue = 1;
            }
            else {
                expectedDateCompareValue = 0;
            }
        }

        private static APDate getToday() throws ParseException {
            //Have to normalize the date and time by re-creating it from its string form
            final APDate today = new APDate();
            return new APDate(today.getStringDate());
        }

        private static APDate getTomorrow() throws ParseException {
            final APDate tomorrow = getToday();
            tomorrow.get().add(Calendar.DATE, 1);
            return tomorrow;
        }

        private static APDate getYesterday() throws ParseException {
            final APDate yesterday = getToday();
            yesterday.get().add(Calendar.DATE, -1);
            return yesterday;
        }

        /**
         * Sets the date value to use for doing the date comparison.
         * @param comparisonExpression normalized expression
         * @param validationContext for the validator
         * @throws ParseException if the current date cannot be normalized
         */
        private void setDateValue(final String comparisonExpression, final ValidationContext validationContext) throws ParseException {
            // The first '(' and the last ')' are the delimiters the pattern requires, so
            // parentheses inside a quoted date or bracketed reference stay in the extracted text.
            final int leftParenPos = comparisonExpression.indexOf('(');
            final int rightParenPos = comparisonExpression.lastIndexOf(')');

            final String dateValueExpression = comparisonExpression.substring(leftParenPos + 1, rightParenPos);

            //First try and determine if the value expression is in the form of a static date
            final int quoteStartPos = dateValueExpression.indexOf('\'');
            final int quoteEndPos = dateValueExpression.lastIndexOf('\'');
            boolean isStaticDate = false;

            // If the quoted text does not parse as a date, the whole expression, quotes included,
            // falls through to the keyword and field lookup below.
            if ((quoteStartPos > -1) && (quoteEndPos > -1)) {
                try {
                    pointOfComparison = new APDate(dateValueExpression.substring(quoteStartPos + 1, quoteEndPos));
                    isStaticDate = true;
                }
                catch (final ParseException pe) {
                    //We will have to assume that the expression is not a static date.
                }
            }

            // Arithmetic is only applied in this branch, so a quoted static date ignores any +/-
            // suffix.
            if (!isStaticDate) {
                int multiplier = 1;
                //If we couldn't get a static date, then we should be looking at one based
                //on some arithmetic.
                int arithmeticOperationPos = dateValueExpression.indexOf('-');

                //No subtraction, so look for an addition.
                if (arithmeticOperationPos == -1) {
                    arithmeticOperationPos = dateValueExpression.indexOf('+');
                }
                else {
                    //A '-' means the amount is subtracted.
                    multiplier = -1;
                }

                final String lowerDateValueExpression = dateValueExpression.toLowerCase();

                // startsWith is used because an arithmetic suffix may follow the keyword, as in
                // "#today-1d".
                if (lowerDateValueExpression.startsWith("#today")) { //$NON-NLS-1$
                    pointOfComparison = getToday();
                }
                else if (lowerDateValueExpression.startsWith("#tomorrow")) { //$NON-NLS-1$
                    pointOfComparison = getTomorrow();
                }
                else if (lowerDateValueExpression.startsWith("#yesterday")) { //$NON-NLS-1$
                    pointOfComparison = getYesterday();
                }
                else {
                    // The field id is the text before the operator, e.g. "effDate+1y" gives
                    // "effDate" with the amount "1y".
                    String apFieldId = dateValueExpression;
                    if (arithmeticOperationPos > -1) {
                        apFieldId = dateValueExpression.substring(0, arithmeticOperationPos);
                    }

                    // Submitted request data wins over stored application data; the null default
                    // marks a value as absent.
                    String requestDataValue = validationContext.getHtmlDataContainer().getStringValue(apFieldId, null);
                    if (requestDataValue == null) {
                        requestDataValue = validationContext.getApData().getFieldValue(apFieldId, null);
                    }

                    if (requestDataValue != null) {
                        try {
                            pointOfComparison = new APDate(requestDataValue);
                        }
                        catch (final ParseException pe) {
                            //If the point of comparison is not a parsable date in this case,
                            //then we will default to 'now'.
                        }
                    }

                }


                // This fallback is the current moment and is not passed through getToday's
                // normalization.
                if (pointOfComparison == null) {
                    //We couldn't find evidence to know for sure any point of comparison
                    //so we default to 'now'.
                    pointOfComparison = new APDate();
                }

                //Determine an arithmetic operation.
                if (arithmeticOperationPos > -1) {
                    final Calendar calendar = pointOfComparison.get();

                    final String alterAmount = dateValueExpression.substring(arithmeticOperationPos + 1);
                    int units = Calendar.YEAR;
                    int amount = 1;
                    // The last character is dropped as the unit; with no recognised unit the whole
                    // string is the amount and units stay at years.
                    int endAmountPos = alterAmount.length() - 1;
                    if (alterAmount.endsWith("m")) { //$NON-NLS-1$
                        units = Calendar.MONTH;
                    }
                    else if (alterAmount.endsWith("d")) { //$NON-NLS-1$
                        units = Calendar.DAY_OF_MONTH;
                    }
                    else if (alterAmount.endsWith("y")) { //$NON-NLS-1$
                        units = Calendar.YEAR;
                    }
                    else {
                        endAmountPos = alterAmount.length();
                    }

                    // Example: "-1d" leaves alterAmount "1d", amount 1, multiplier -1, so one day
                    // is subtracted.
                    amount = Integer.parseInt(alterAmount.substring(0, endAmountPos));
                    amount = amount * multiplier;
                    calendar.add(units, amount);
                }
            }
        }

        /**
         * Compares the date against the date expression.
         * @param userEnteredValue date value entered by the user.
         * @return true if the user entered value matches the expression.
         */
        public boolean matches(final APDate userEnteredValue) {
            // A positive result means the user's date is later than the point of comparison.
            final long comparison = APDate.compare(userEnteredValue, pointOfComparison);

            boolean matches = false;
            // before and after are strict: after(#today) rejects today itself, while
            // !before(#today) accepts today and later.
            if (comparison > 0 && expectedDateCompareValue > 0) {
                //The user entered value is after the point of comparison.
                matches = true;
            }
            else if (comparison < 0 && expectedDateCompareValue < 0) {
                matches = true;
            }
            else if (comparison == 0 && expectedDateCompareValue == 0) {
                matches = true;
            }

            // Negation inverts the whole result, including the equality case: "!(date)" accepts
            // any date except that one.
            if (!negation) {
                return matches;
            }

            return !matches;

        }
    }

    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} does not fall in the expected range";

    /**
     * Also used by the nested parser when an expression fails to match.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(DateCompareValidator.class.getPackage().getName());

    @Override
    protected void appendJavaScriptValidationBody(JavaScriptMethodBodyInfo jsmi) {
        //No client-side date compare; the generated method always passes.
        final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();
        jsw.beginLine(1);
        jsw.addContent("return true;");
        jsw.endLine();
    }

    @Override
    protected String getDefaultErrorMessageTemplate(ValidationContext validationContext) {
        return DEFAULT_ERROR_MESSAGE_TEMPLATE;
    }

    @Override
    protected String getType() {
        return "dateCompare";
    }

    @Override
    protected Properties getVariableMapForErrorMessageTemplate(final ValidationContext validationContext) {
        return createStartingMapWithFieldLabelVariable(validationContext);
    }

    @Override
    protected boolean isValid(final ValidationContext validationContext) {
        final String value = validationContext.getValue();

        // Empty values pass; only entered values are compared.
        if ( isEmpty(value) ) {
            return true;
        }

        APDate valueAsDate = null;
        try {
            // A value that is not a date fails as normal user input rather than raising an
            // exception.
            valueAsDate = new APDate(value);
        }
        catch(final ParseException notADateException) {
            return false;
        }

        try {
            // Built on every call, so #today and field references reflect the current date and the
            // current request data.
            final DateExpressionParser dateExpressionParser = new DateExpressionParser (validationContext);
            return dateExpressionParser.matches(valueAsDate);
        }
        catch (final Exception exception) {
            ExceptionLogger.log(exception, getClass(), "isValid"); //$NON-NLS-1$
            LOGGER.severe("Unable to correctly parse date compare validation : " + validationContext.getValidationElement().toString()); //$NON-NLS-1$
            throw new IllegalArgumentException (exception);
        }
    }

    /**
     * Since this returns false, the always-true script body above does not enforce the comparison
     * in the browser.
     */
    @Override
    public boolean hasJavaScriptImplementation() {
        return false;
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_dateCompare";
    }

}
