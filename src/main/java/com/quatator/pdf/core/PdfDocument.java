package com.quatator.pdf.core;

import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Adds servlet output to the base document; loading and writing are inherited.
 */
public class PdfDocument extends BasePDFDocument {
    
    /**
     * Create a blank PDF document 
     */
    public PdfDocument() {
        
    }

    /**
     * Create a PDDocument from an existing PDF template.
     * @param pdfResource
     */
    public PdfDocument(Resource pdfResource) throws ResourceException {
        super(pdfResource);
    }

    /**
     * Create a PDDocument from an existing PDF template.
     * @param pdfInputStream
     */
    public PdfDocument(final InputStream pdfInputStream) throws IOException {
        super(pdfInputStream);
    }

    /**
     * This method can be used to replace the rendering method to redirect the
     * output to the provided servlet response stream.
     * 
     * @param response
     */
    public void writeOutputToHTTP(HttpServletResponse response) throws APException {
        // The content type must be set before the body is written to the response stream.
        response.setContentType("application/pdf");
        try {
            writeOutputToStream(response.getOutputStream());
        }
        catch(IOException ioe) {
            // I/O failures are wrapped so callers deal with a single exception type.
            throw new APException(CLASS_NAME +  ": unable to render: " + ioe.getMessage(), ioe);
        }
    }
}
