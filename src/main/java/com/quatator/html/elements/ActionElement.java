package com.quatator.html.elements;

import com.quatator.pagebuilder.Page;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.csrf.ICSRFGuard;

import org.jdom2.Element;

/**
 * This class represents the ACTION HTML element that allows the user to take action on an item from either a section or page.
 *
 */
public class ActionElement extends BaseElement {

    private Page page;
    private int workItemId;
    private String unqualifiedSourceName;
    private String path;
    private String rawTDFTemplateName;

    /**
     * Returns the name of the raw TDF template referenced by this element.
     */
    public String getRawTDFTemplateName() {
        return this.rawTDFTemplateName;
    }

    /**
     * Constructs an <code>ActionElement</code>
     *
     * @param templateNm
     *            The name of the template
     */
    public ActionElement(String templateNm) {
        super();
        this.rawTDFTemplateName = templateNm;
        // Only these six names map to a template. Any other name keeps the templateName left by
        // the superclass constructor. A null name throws NullPointerException.
        if (templateNm.equals("edit")) {
            this.templateName = "ACTION_EDIT";
        }
        else if (templateNm.equals("delete")) {
            this.templateName = "ACTION_DELETE";
        }
        else if (templateNm.equals("copy")) {
            this.templateName = "ACTION_COPY";
        }
        else if (templateNm.equals("recover")) {
            this.templateName = "ACTION_RECOVER";
        }
        else if (templateNm.equals("viewFile")) {
            this.templateName = "ACTION_VIEW_FILE";
        }
        else if (templateNm.equals("view")) {
            this.templateName = "ACTION_VIEW";
        }
    }

    /**
     * Sets the page this action belongs to.
     */
    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Sets the work item id.
     */
    public void setWorkItemId(int workItemId) {
        this.workItemId = workItemId;
    }

    /**
     * Sets the unqualified source name.
     */
    public void setUnqualifiedSourceName(String unqualifiedSourceName) {
        this.unqualifiedSourceName = unqualifiedSourceName;
    }

    /**
     * Sets the path.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the value for a variable in the HTML template
     *
     * @param variable
     *            - The variable being requested
     * @return The string representing the value of the variable
     */
    @Override
    protected String replaceVariableInHtmlTemplate(String variable) {

        // "@pageId" and "@tranId" require setPage to have been called first. While page is null
        // they throw.
        if (variable.equals("@pageId")) {
            return page.getId();
        }
        else if (variable.equals("@tranId")) {
            return page.getOwningTransaction().getId();
        }
        else if (variable.equals("@workItemId")) {
            // An unset work item id renders as "0".
            return Integer.toString(workItemId);
        }
        else if (variable.equals("@unqualifiedSourceName")) {
            // An unset source name or path is returned as null.
            return unqualifiedSourceName;
        }
        else if (variable.equals("@path")) {
            return path;
        }
        else if (variable.equals("@csrfToken")) {
            ICSRFGuard guard = CSRFHelper.getCSRFGuard();
            // Without a CSRF guard, "@csrfToken" falls through to the localized prompt lookup
            // below instead of returning a token.
            if (guard != null) {
                return guard.getCurrentCSRFToken();
            }
        }

        return replaceLocalizedUIPromptVariable(variable, true);
    }

    /**
     * Override for {@link BaseElement#specialHandling()}
     */
    @Override
    protected void specialHandling() {
        // No op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element renderSelfAsXML() {
        Element jdomActionElement = new Element("action");
        // The XML keeps the raw TDF name, such as "edit", not the mapped template name.
        jdomActionElement.setAttribute("type", rawTDFTemplateName);
        return jdomActionElement;
    }

    /**
     * Checks if the action classification based on the template is that of the
     * actionClassification passed in.
     * @param actionClassification Classification of the action.
     * @return True if actionClassification matches the template, else false.
     */
    public boolean isActionClassification(String actionClassification) {
        // Compares against the mapped name, e.g. "ACTION_EDIT" for "edit", never against the raw
        // TDF name.
        return this.templateName.equals(actionClassification);
    }
}
