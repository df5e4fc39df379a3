/*
 * Text input that renders optional size, maxlength and disabled attributes, each of which renders
 * as nothing when unset.
 */
package com.quatator.html.elements;

public class TextElement extends BaseTextElement {

    protected int     size     = -1;
    private boolean   disabled;

    public TextElement() {
        // set template name
        templateName = getTemplateName("TEXT");
    }

    public void setSize(final int s) {
        size = s;
    }

    public void setDisabled(final boolean isDisabled) {
        this.disabled = isDisabled;
    }
    @Override
    protected String replaceVariableInHtmlTemplate(final String variable)
    {
        // check for known variable replacement, and do it here
        // otherwise, pass it back to the base level
        if (variable.equals("@size"))
        {
            if (size != -1)
            {
                return "size='" + Integer.toString(size) + "'";
            } else
            {
                return "";
            }
        }

        if (variable.equals("@maxlength"))
        {
            // NOT_INITIALIZED from the base text element marks an unset max length.
            if (maxLength != BaseTextElement.NOT_INITIALIZED)
            {
                return "maxlength='" + Integer.toString(maxLength) + "'";
            } else
            {
                return "";
            }
        }
        if (variable.equals("@disabled"))
        {
            if (disabled)
            {
                return " disabled='disabled' ";
            } else
            {
                return "";
            }
        }

        return super.replaceVariableInHtmlTemplate(variable);
    }

    @Override
    public void setMaxLength(final int i) {
        super.setMaxLength(i);
        // A max length also becomes the size when no size is set yet. setMaxLength(20) on a fresh
        // element renders size='20' maxlength='20', whereas calling setSize(30) first keeps size
        // 30; a later setSize still overrides.
        if ((i != -1) && (size == -1)) {
            this.setSize(i);
        }
    }

    public int getSize() {
        return size;
    }
}
