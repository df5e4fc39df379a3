/*
 * Text area rendered with the QUESTIONNAIRE_TEXTAREA template rather than the plain text-area one.
 */
package com.quatator.html.elements;

public class QuestionnaireTextAreaElement extends TextAreaElement {
    public QuestionnaireTextAreaElement() {
        templateName = getTemplateName("QUESTIONNAIRE_TEXTAREA");
    }

}
