package com.quatator.html.elements;

/**
 * The FileElement represents an HTML form/file element.
 * 
 *
 */
public class FileElement extends BaseElement
{
    /**
     * Simple constructor that sets the template name to a file element.
     */
    public FileElement()
    {
        super();
        // Selects the FILE template; this element needs no special handling.
        this.templateName = "FILE"; //$NON-NLS-1$
    }
    protected void specialHandling()
    {
        // currently nothing to do.
    }
}
