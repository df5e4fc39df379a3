package com.quatator.fieldvalidation.validators.builtin;

import com.quatator.data.corrections.PhoneNumberNormalizer;
import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.javascript.JavaScriptMethodBodyInfo;
import com.quatator.fieldvalidation.javascript.JavaScriptWriter;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.ValidationElement;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * PhoneValidator rejects the entered content if it's not recognized as a telephone phone
 * number format. PhoneValidator also supports the idea of country specific phone number
 * configurations. Currently, PhoneValidator is configured for US and GLOBAL
 * formats. Example xml validation configuration for US:
 * </p>
 * 
 * <pre>
 * <validation_element mode="phone" control_type="text" value="US"/>
 * </pre>
 * 
 * and something like the following to normalize the phone numbers to a specific format.
 * 
 * <pre>
 * <correction_element mode="phoneCorrection" correctionScope="entry" value="US" />
 * </pre>
 * 
 * 
 */
public class PhoneValidator extends BaseValidator {

    /**
     * Provides the regular expression for validating US phones.
     */
    private static final String US_PHONE_PATTERN = "\\(?[2-9]\\d{2}\\)?-? ?\\d{3}-? ?\\d{4}(( |-|\\.)?[ext\\.]+ ?\\d+)?";

    /**
     * Provides the regular expressions for validating ACORD international phone numbers.
     * 
     * @see #GLOBAL
     */
    private static final String ACORD_INTERNATIONAL_PHONE_PATTERN = "\\+\\S+\\-\\S+\\-\\S+(\\+\\S+)?";

    /**
     * Configuration values for US.
     */
    private static final String US = "US";

    /**
     * Pairs a compiled pattern with an optional normalizer. A number is valid when the pattern is
     * found and, if a normalizer is present, the number is already in its normalized form.
     */
    public static final class Instructions {

        private final Pattern pattern;

        private final PhoneNumberNormalizer normalizer;

        protected Instructions(final String pattern, final PhoneNumberNormalizer normalizer) {
            // The pattern is compiled once per instance. A malformed pattern throws
            // PatternSyntaxException here.
            this.pattern = Pattern.compile(pattern);
            this.normalizer = normalizer;
        }

        public PhoneNumberNormalizer getNormalizer() {
            return this.normalizer;
        }

        public String normalize(final String phoneNumber) {
            return this.normalizer.format(phoneNumber);
        }

        public boolean isValid(final String phoneNumber) {
            final Matcher matcher = this.pattern.matcher(phoneNumber);
            // find() accepts a match anywhere in the text, so extra characters around a matching
            // number do not fail this step on their own.
            boolean isValid = matcher.find();
            if (isValid && this.normalizer != null) {
                // With a normalizer, the input must equal its own formatted form, so only numbers
                // already written in the normalized layout pass.
                isValid = phoneNumber.equals(this.normalizer.format(phoneNumber));
            }
            return isValid;
        }
    }

    /**
     * The list is wrapped as unmodifiable, so callers of getInstructions cannot alter the shared
     * static lists.
     */
    private static List<Instructions> createInstructions(final Instructions... instructionsSet) {
        final List<Instructions> instructionsList = new ArrayList<Instructions>();
        for (final Instructions instructions : instructionsSet) {
            instructionsList.add(instructions);
        }
        return Collections.unmodifiableList(instructionsList);
    }

    private static final List<Instructions> US_PATTERNS = createInstructions(new Instructions(US_PHONE_PATTERN,
            PhoneNumberNormalizer.US_PHONE_NUMBER_NORMALIZER));

    private static final String GLOBAL = "GLOBAL";

    private static final List<Instructions> GLOBAL_PATTERNS = createInstructions(new Instructions(ACORD_INTERNATIONAL_PHONE_PATTERN,
            PhoneNumberNormalizer.GLOBAL_PHONE_NUMBER_NORMALIZER));

    /**
     * Used when no country is configured. Either format is accepted, with no normalization check.
     */
    private static final List<Instructions> GOOD_PHONE_PATTERNS = createInstructions(new Instructions("^(?:" + US_PHONE_PATTERN + ")$",
            null), new Instructions("^(?:" + ACORD_INTERNATIONAL_PHONE_PATTERN + ")$", null));

    /** The default error message template */
    private static final String DEFAULT_ERROR_MESSAGE_TEMPLATE = "${field_label} is not a recognized phone format";

    @Override
    protected String getDefaultErrorMessageTemplate(final ValidationContext validationContext) {
        return DEFAULT_ERROR_MESSAGE_TEMPLATE;
    }

    @Override
    protected Properties getVariableMapForErrorMessageTemplate(final ValidationContext validationContext) {
        return createStartingMapWithFieldLabelVariable(validationContext);
    }

    @Override
    protected boolean isValid(final ValidationContext validationContext) {
        final String value = validationContext.getValue();
        if (!isEmpty(value)) {

            final List<Instructions> instructionsList = getInstructions(validationContext.getValidationElement());
            // Instructions are tried in list order, and the first one that accepts the value wins.
            for (final Instructions instructions : instructionsList) {
                if (instructions.isValid(value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static List<Instructions> getInstructions(final ValidationElement validationElement)
    {
        // Matching is exact and case-sensitive. "US" and "GLOBAL" select fixed sets, "us" falls
        // through to the custom pattern, and a blank value selects both built-in patterns.
        final String value = validationElement.getValue();
        if (StringUtilities.isEmptyOnTrim(value)) {
            return GOOD_PHONE_PATTERNS;
        }
        if (US.equals(value)) {
            return US_PATTERNS;
        }
        if (GLOBAL.equals(value)) {
            return GLOBAL_PATTERNS;
        }

        // Any other configured value is treated as a custom regular expression.
        final List<Instructions> controlInfoArray = new ArrayList<Instructions>();
        // A new list and a newly compiled pattern are created on every call.
        controlInfoArray.add(new Instructions(value, null));
        return Collections.unmodifiableList(controlInfoArray);
    }

    @Override
    protected String getType() {
        return "phone";
    }

    @Override
    protected int getJavaScriptParameterInfo() {
        return JavaScriptWriter.CUSTOM_STRING_PARAMETER;
    }

    @Override
    protected String getCustomParameterValue(final ValidationContext validationContext) {
        // The configured value is the script's parm, with a blank value passed as "".
        final String value = validationContext.getValidationElement().getValue();
        return StringUtilities.isEmptyOnTrim(value) ? "" : value;
    }

    @Override
    protected void appendJavaScriptValidationBody(final JavaScriptMethodBodyInfo jsmi) {

        final JavaScriptWriter jsw = jsmi.getMethodBodyWriter();

        jsw.beginLine(1);
        jsw.addContent("if (value.length == 0) return true;");
        jsw.endLine();

        // As in getInstructions, parm "US" and "GLOBAL" select their patterns, any other non-blank
        // parm is the custom pattern, and a blank one selects GOOD_PHONE_PATTERNS. The script has
        // no normalization step, which the server still checks for US and GLOBAL.
        jsw.beginLine(1);
        jsw.addContent("if (parm == \"" + US + "\") return value.search(/" + US_PATTERNS.get(0).pattern + "/) > -1;");
        jsw.endLine();
        jsw.beginLine(1);
        jsw.addContent("if (parm == \"" + GLOBAL + "\") return value.search(/" + GLOBAL_PATTERNS.get(0).pattern + "/) > -1;");
        jsw.endLine();
        jsw.beginLine(1);
        jsw.addContent("if (parm.length > 0) return value.search(parm) > -1;");
        jsw.endLine();
        for (final Instructions instructions : GOOD_PHONE_PATTERNS) {
            jsw.beginLine(1);
            jsw.addContent("if (value.search(/");
            // The Java pattern text is placed between slashes as a JavaScript regex literal, so it
            // has to be valid in both regex syntaxes.
            jsw.addContent(instructions.pattern.toString());
            jsw.addContent("/) > -1) return true;");
            jsw.endLine();
        }

        jsw.beginLine(1);
        jsw.addContent("return false;");
        jsw.endLine();
    }

    @Override
    protected String getJavaScriptMethodName() {
        return "validation_phone";
    }
}
