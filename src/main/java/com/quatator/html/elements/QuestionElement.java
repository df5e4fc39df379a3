/*
 * Renders a question through the QUESTION template. It fills in a localized question number and
 * the checked state of a yes/no input pair, and passes every other template variable to the base
 * element. The number is kept as a LocalizedValue and is both looked up and published under one
 * resource-bundle key, built from the element key and "@questionNumber". That way getEntries
 * exposes the same text that rendering uses.
 */
package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;

import java.util.List;

public class QuestionElement extends BaseElement {
    private LocalizedValue  questionNumber;

    public QuestionElement() {
        // set template name
        templateName = getTemplateName("QUESTION");
    }

    public void setQuestionNumber(final String questionNumber) {
        // The first call creates the LocalizedValue; later calls alter that same object rather
        // than replacing it.
        if (this.questionNumber == null) {
            this.questionNumber = new LocalizedValue(questionNumber, true);
        } else {
            this.questionNumber.alter(questionNumber);
        }
    }

    private String getQuestionNumber() {
        if (questionNumber != null) {
            return questionNumber
                    .getLocalizedValue(getQuestionNumberEntryKey(), getResourceBundleName());
        }
        // With no number set, the empty string makes @questionNumber render nothing and keeps the
        // entry out of getEntries.
        return "";
    }

    @Override
    protected String replaceVariableInHtmlTemplate(final String variable) {
        if (variable.equals("@questionNumber")) {
            String qNumber = getQuestionNumber();
            // Only a non-empty number gets a trailing period, so "3" renders as "3." while an
            // unset number renders as nothing.
            if (qNumber.length() > 0) {
                qNumber = qNumber + ".";
            }
            return qNumber;
        }

        if (variable.equals("@yes")) {
            // With no value, the default decides. A non-null value that matches none of the yes
            // forms does not return here; it falls through to the base replacement, and @no below
            // does the same.
            if (value == null) {
                if ((defaultValue != null) && (defaultValue.equalsIgnoreCase("yes"))) {
                    return "checked";
                }
                return "";
            } else if (value.equals("1") || value.equals("y") || value.equals("Y")
                    || value.equalsIgnoreCase("yes")) {
                return "checked";
            }

        }

        if (variable.equals("@no")) {
            if (value == null) {
                if ((defaultValue != null) && (defaultValue.equalsIgnoreCase("no"))) {
                    return "checked";
                }
                return "";
            } else if (value.equals("0") || value.equals("n") || value.equals("N")
                    || value.equalsIgnoreCase("no")) {
                return "checked";
            }
        }

        return super.replaceVariableInHtmlTemplate(variable);
    }

    @Override
    protected void specialHandling() {
        // nothing to do
    }

    @Override
    public List<ResourceBundleEntry> getEntries() {
        List<ResourceBundleEntry> entries = super.getEntries();
        if (!BaseValidator.checkIsEmpty(getQuestionNumber())) {
            entries.add(new ResourceBundleEntry(getQuestionNumberEntryKey(), getQuestionNumber(),
                    this));
        }
        return entries;
    }

    private ResourceBundleEntryKey getQuestionNumberEntryKey() {
        return ResourceBundleEntryKey
                .create(getKey(), RB_ENTRY_KEY_BASIS, "@questionNumber");
    }

}
