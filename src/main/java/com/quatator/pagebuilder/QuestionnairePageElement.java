/*
 * Builds the questionnaire page element. createElementObject maps each field's metadata to a text
 * area, question, hidden or message element according to the type that determinePageElementType
 * reports. Template substitution fills the yes and no prompts with localized text and hands every
 * other token to the base class.
 */
package com.quatator.pagebuilder;

import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.html.elements.IHTMLConstants;
import com.quatator.html.elements.MessageElement;
import com.quatator.html.elements.QuestionElement;
import com.quatator.html.elements.QuestionnaireTextAreaElement;
import com.quatator.logging.LoggingManager;

import java.util.logging.Logger;

import org.jdom2.Element;

public class QuestionnairePageElement extends BasePageElement {
    private static final Logger LOGGER = LoggingManager.getLogger(QuestionnairePageElement.class.getPackage().getName());

    public QuestionnairePageElement(final Element pageElementMetaData, final Page owningPage) {
        super(pageElementMetaData, owningPage);
        templateName = getTemplateName("QUESTIONNAIRE");
    }

    @Override
    protected BaseElement createElementObject(final Element fieldElement) {
        // Text area, question and hidden elements first get the shared initializeElement setup.
        // Text areas and questions then receive their type-specific setup.
        switch (determinePageElementType(fieldElement)) {
        case IHTMLConstants.TEXTAREA: // questionnaire text area
            LOGGER.finest("processing a QUESTIONNAIRE_TEXTAREA fieldElement");
            final QuestionnaireTextAreaElement questionnaireTextAreaElement = new QuestionnaireTextAreaElement();
            initializeElement(questionnaireTextAreaElement, fieldElement);
            initializeTextAreaElement(questionnaireTextAreaElement, fieldElement);
            return questionnaireTextAreaElement;

        case IHTMLConstants.QUESTION: // question
            LOGGER.finest("processing a QUESTION fieldElement");
            final QuestionElement questionElement = new QuestionElement();
            initializeElement(questionElement, fieldElement);
            initializeQuestionElement(questionElement, fieldElement);
            return questionElement;
        case IHTMLConstants.HIDDEN: // hidden
            LOGGER.finest("processing a HIDDEN fieldElement");
            final HiddenElement hiddenElement = new HiddenElement();
            initializeElement(hiddenElement, fieldElement);
            return hiddenElement;
        case IHTMLConstants.MESSAGE: // message
            LOGGER.finest("processing a MESSAGE fieldElement");
            // Message elements skip initializeElement and are set up only through
            // initializeMessageElement.
            final MessageElement messageElement = new MessageElement();
            initializeMessageElement(messageElement, fieldElement);
            return messageElement;
        }
        // Any type outside the four handled cases yields null.
        return null;
    }

    /**
     * @param questionElement
     * @param fieldElement
     */
    private void initializeQuestionElement(final QuestionElement questionElement, final Element fieldElement) {
        // The question number is copied only when the attribute is present; otherwise the element
        // keeps whatever value it already had.
        final String questionNumber = fieldElement.getAttributeValue("questionNumber");
        if (questionNumber != null) {
            questionElement.setQuestionNumber(questionNumber);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.pagebuilder.BasePageElement#substituteTokenWithData(java.lang.String, int)
     */
    @Override
    protected void substituteTokenWithData(final String token, final int index) {

        // The yes and no prompts are resolved through the localized UI prompt variables @Yes and
        // @No.
        if (token.equals("@yesprompt")) {
            templateLines.set(index, BaseElement.replaceLocalizedUIPromptVariable("@Yes", true));
        }
        else if (token.equals("@noprompt")) {
            templateLines.set(index, BaseElement.replaceLocalizedUIPromptVariable("@No", true));
        }
        else {
            // Tokens other than the two prompts, such as style class, are substituted by the base
            // class.
            super.substituteTokenWithData(token, index);
        }
    }

}
