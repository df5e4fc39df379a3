package com.quatator.pdf.core;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

/**
 * Conducts the operation to turn a main XML file into a PDF
 */
public class AcordPDFManager {

    /**
     * The application data collection.
     */
    protected APDataCollection apData;

    /**
     * The PDF document.
     */
    protected PdfDocument pdfDocument;
    
    /**
     * The form version.
     */
    protected String formVersion;
    
    /**
     * The layout version.
     */
    protected String layoutVersion;
    
    /**
     * The line of business.
     */
    protected String lineOfBusiness;
    
    /**
     * Instantiates an AcordPDFManager object.
     */
    public AcordPDFManager() {
    }
    
    /**
     * Instantiates an AcordPDFManager object.
     *
     * @param apData the application data collection.
     * @param pdfDocument the PDF document.
     */
    public AcordPDFManager(final APDataCollection apData, final PdfDocument pdfDocument) {
        this.apData = apData;
        this.pdfDocument = pdfDocument;
    }
    
    /**
     * Creates the PDF document.
     * 
     * @throws APException if a error happens during the process.
     */
    public void createPDF() throws APException {
        // addPDFpageSet must run first: it loads the root document and its page list, which
        // setLayoutPages and later page positioning rely on. Neither constructor sets formVersion
        // or layoutVersion, so they must be assigned before this call.
        this.pdfDocument.addPDFpageSet(this.formVersion);
        this.pdfDocument.setLayoutPages(this.layoutVersion);
    }
}
