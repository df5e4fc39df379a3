/*
 * Radio button group rendered with the RADIO template.
 */
package com.quatator.html.elements;

import com.quatator.html.optionutils.MultiElementOptionListPrinter;
import com.quatator.html.optionutils.OptionList;

public class RadioElement extends BaseListElement {

    public RadioElement() {
        templateName = getTemplateName("RADIO");
    }

    @Override
    protected String replaceVariableInHtmlTemplate(final String variable)

    {

        if (variable.equals("@options"))
        {
            OptionList optionlist = getOptionList();

            // The whole group comes from the multi-element printer, given the unique id twice, the
            // current value, the default and the option list. Other variables go to the base list
            // element.
            return MultiElementOptionListPrinter.print(IHTMLConstants.RADIO, getUniqueId(), getUniqueId(), value, defaultValue, optionlist);
        }
        return super.replaceVariableInHtmlTemplate(variable);
    }

    @Override
    protected void specialHandling()
    {
    }
}
