package com.quatator.pdf.core;

import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * base class for creating pdf documents.
 * 
 */
public class BasePDFDocument {

    /** The name of this class. */
    protected static final String CLASS_NAME = BasePDFDocument.class.getName();

    /**
     * Logger object for this class.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(BasePDFDocument.class.getPackage().getName());

    /** The PDF document. */
    private PDDocument pdfDocument;

    /** List of temporary loaded PDFs. */
    private final List<PDDocument> loadedPDDocuments = new ArrayList<PDDocument>();

    /** Pdf Pages */
    private List<PDPage> pdfPages;

    /** The current PDF page that is loaded into memory. */
    private PDPage currentPDFpage;

    /**
     * Layout pages composed of definitions of all the fields with X Y size
     * location etc
     */
    private Map<Integer, PageLayout> layoutPages;

    /**
     * The current PDF Layout page that is loaded into memory from the
     * definitions file.
     */
    private PageLayout currentLayoutPage;

    /** Ths name of the layout file. */
    private String layoutPagesName;

    /**
     * Constructor
     * 
     * @param pdfResource
     *            - the resource containing the pdf file.
     * 
     * @throws ResourceException
     */
    public BasePDFDocument(Resource pdfResource) throws ResourceException {
        pdfDocument = PDFResourceProvider.createPDF(pdfResource);
        pdfPages = pdfDocument.getDocumentCatalog().getAllPages();
    }

    /**
     * Constructor
     * 
     * @param pdfInputStream
     *            - the inputstream containing the pdf file.
     * 
     * @throws IOException
     */
    public BasePDFDocument(InputStream pdfInputStream) throws IOException {
        pdfDocument = PDDocument.load(pdfInputStream);
        pdfPages = pdfDocument.getDocumentCatalog().getAllPages();
    }

    /** constructor. */
    public BasePDFDocument() {

    }

    /**
     * To add all pages of a PDF. The first PDF added becomes the root
     * document; the pages of later ones are appended to it.
     * 
     * @param pdfTitle
     *            The config title of the PDF for lookup in the properties File.
     * @throws ResourceException
     */
    public void addPDFpageSet(String pdfTitle) throws ResourceException {
        PDDocument thisPDF = PDFResourceProvider.getPDF(pdfTitle);
        List<PDPage> thesePDFPages = thisPDF.getDocumentCatalog().getAllPages();
        // The first call makes the loaded PDF the root document. After a write has nulled
        // pdfDocument, the next call starts a fresh root and replaces pdfPages.
        if (pdfDocument == null) {
            pdfDocument = thisPDF;
            pdfPages = thesePDFPages;
        } else {
            // Each page goes both into pdfPages, so positionPdfOnPage can reach it by number, and
            // into the root document, so saving includes it.
            for (PDPage pdfPage : thesePDFPages) {
                pdfPages.add(pdfPage);
                pdfDocument.addPage(pdfPage);
            }
            // Appended pages still refer to data in thisPDF, so it stays open until the output is
            // written. closeLoadedPDDocumnts closes it then.
            loadedPDDocuments.add(thisPDF);
        }
    }

    /**
     * To add a single page of another PDF to the page list.
     * 
     * @param pdfFileName
     *            The file name of the PDF.
     * @param pageNo
     *            The 1-based number of the page to add.
     * @throws APException
     */
    private void addMorePDFpages(String pdfFileName, int pageNo) throws APException {
        PDDocument temp = PDFResourceProvider.getPDF(pdfFileName);
        List<PDPage> tempList = temp.getDocumentCatalog().getAllPages();
        // pageNo is 1-based. 0, or a number past the source's page count, throws
        // IndexOutOfBoundsException.
        PDPage page = tempList.get(pageNo - 1);
        pdfPages.add(page);
        pdfDocument.addPage(page);
        loadedPDDocuments.add(temp);
    }

    /**
     * To add a single page of another PDF; the root document must exist.
     * 
     * @param pdfFileName
     *            The file name of the PDF.
     * @param pageNo
     *            The 1-based number of the page to add.
     * @throws APException
     */
    public void addPDFpageSet(String pdfFileName, int pageNo) throws APException {
        // addMorePDFpages appends to pdfPages, which is only set once a root document has been
        // loaded.
        if (pdfDocument == null) {
            throw new APException("Root document does not exist.");
        }
        addMorePDFpages(pdfFileName, pageNo);
    }

    /**
     * To Establish the layout pages from the definitions file
     * 
     * @param layoutName
     *            The name of the layout file.
     */
    public void setLayoutPages(String layoutName) {
        layoutPages = LayoutDefinitionManager.getPageLayouts(layoutName);
        layoutPagesName = layoutName;
    }

    /**
     * To set the current page, you must do this before starting to add data to
     * a page
     * 
     * @param pageNum
     *            The PDF page number to position to.
     * 
     */
    public void positionPdfOnPage(int pageNum) {
        // Page numbers are 1-based: page 1 is pdfPages.get(0).
        if (pageNum < 1 || pageNum > pdfPages.size()) {
            throw new IllegalArgumentException(CLASS_NAME + ": invalid PDF page " + "number. This PDF contains pages "
                    + "1 thru " + pdfPages.size());
        }
        currentPDFpage = pdfPages.get(pageNum - 1);
    }

    /**
     * To set the current page, you must do this before starting to add data to
     * a page
     * 
     * @param pageNum
     *            The Layout page number to position to.
     * 
     */
    public void positionLayoutOnPage(int pageNum) {
        // Layout pages are keyed by their page number. A page missing from the layout file throws
        // rather than leaving a stale current page.
        currentLayoutPage = layoutPages.get(Integer.valueOf(pageNum));
        if (currentLayoutPage == null) {
            throw new IllegalArgumentException(CLASS_NAME + ": no such Layout page: " + pageNum + " in layout file: "
                    + layoutPagesName);
        }

        if (currentPDFpage != null) {
            // The origin is not applied; the PDF must keep its own at 0,0.
            currentLayoutPage.getUnitOfMeasure().getValue();
            currentLayoutPage.getOrigin().getValue();
        }

    }

    /**
     * Applies the font to every field on every layout page, so setLayoutPages must have been
     * called first. Only each field's style changes; its font size and font height are kept.
     */
    public void setFont(String fontName) {
        for (Map.Entry<Integer, PageLayout> entry : layoutPages.entrySet()) {
            PageLayout layout = entry.getValue();
            Iterator<FieldDefinition> fieldsOnPage = layout.getFieldDefinitions();
            while (fieldsOnPage.hasNext()) {
                FieldDefinition fieldDefinition = fieldsOnPage.next();
                fieldDefinition.setFont(fontName);
            }
        }
    }

    /**
     * to print all of the boxes that are auto fillable on the current page
     * getting the data from the data collection
     * 
     * @param data
     *            DOM with the data in Acord format
     * @throws APException
     */
    public void printAutoFillableFields(APDataCollection data) throws APException {
        PdfField pdfField;

        // positionPdfOnPage and positionLayoutOnPage must both have been called. Only AUTO_FILL
        // fields are printed here; manual fields go through printField or getBox.
        Iterator<FieldDefinition> fieldsOnPage = currentLayoutPage.getFieldDefinitions();
        while (fieldsOnPage.hasNext()) {
            FieldDefinition fieldDefinition = fieldsOnPage.next();
            if (fieldDefinition.getType() == FieldDefinition.AUTO_FILL) {
                pdfField = new PdfField(pdfDocument, currentPDFpage, fieldDefinition);

                pdfField.setTransformationMatrixScale(currentLayoutPage.getTransformationMatrixScale());

                String pathName = fieldDefinition.getName();

                LOGGER.log(Level.FINE, CLASS_NAME + ": autofill: " + pathName);

                // A name with '|' is split into the element name and numeric indexes, e.g.
                // "Foo|2|1" gives "Foo" plus the path {2, 1}. A name without '|' is looked up
                // whole.
                String fieldName = checkName(pathName);
                if (fieldName == null) {
                    pdfField.setData(data.getElementText(pathName));
                } else {
                    int[] path = getPath(pathName);
                    pdfField.setData(data.getElementText(fieldName, path));
                }
                pdfField.print();
            }
        }
    }

    /**
     * To print data to a particular field.
     * 
     * @param data
     *            The data to be placed in the data field.
     * @param fieldDefinitionName
     *            The name of the field definition
     */
    public void printField(String data, String fieldDefinitionName) {
        PdfField pdfField = new PdfField(pdfDocument, currentPDFpage, getFieldDefinition(fieldDefinitionName));
        pdfField.setData(data);
        pdfField.setTransformationMatrixScale(currentLayoutPage.getTransformationMatrixScale());
        pdfField.print();
    }

    /**
     * To get a field definition on the layout requested by name.
     * 
     * @param fieldDefinitionName
     *            Name of the field definition to retrieve
     * @return the field definition requested
     * 
     */
    public FieldDefinition getFieldDefinition(String fieldDefinitionName) {
        return currentLayoutPage.getFieldDefinition(fieldDefinitionName);
    }

    /**
     * To create a PDF text box object
     * 
     * @param pdfDocument
     *            The PDF document for fonts, etc
     * @param pdfPage
     *            The current page we are printing upon
     * @param fieldDefinition
     *            The definition of the box
     * @param transformationMatrixScale
     *            The matrix used to alter the location on the pdfbox.
     * @return a pdfbox created in as per the settings in the definition object.
     * @throws APException
     */
    public static PdfBox cratePdfBox(PDDocument pdfDocument, PDPage pdfPage, FieldDefinition fieldDefinition,
            float transformationMatrixScale) throws APException {
        // The box class is read from the "pdf_box_class_name" setting and defaults to PdfBox. Any
        // replacement class needs a constructor taking (PDDocument, PDPage, FieldDefinition,
        // Float), so the scale is boxed here.
        return (PdfBox) GenericFactory.create("pdf_box_class_name", PdfBox.class.getName(), new Object[] { pdfDocument,
                pdfPage, fieldDefinition, Float.valueOf(transformationMatrixScale) });
    }

    /**
     * To return the pdf box that encloses the requested named box
     * 
     * @param fieldDefinitionName
     *            the name of the field definition requested.
     * @return the box enclosing the box requested, or null if it cannot be
     *         created.
     * 
     */
    public PdfBox getBox(String fieldDefinitionName) {
        // Returns null when the box class cannot be created, so callers must check the result.
        try {
            return cratePdfBox(pdfDocument, currentPDFpage, currentLayoutPage.getFieldDefinition(fieldDefinitionName),
                    currentLayoutPage.getTransformationMatrixScale());
        } catch (APException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    public PageLayout getCurrentLayoutPage() {
        return currentLayoutPage;
    }

    protected float getTransformationMatrixScale() {
        return currentLayoutPage.getTransformationMatrixScale();
    }

    protected float getUnitOfMeasure() {
        return currentLayoutPage.getUnitOfMeasure().getValue();
    }

    /**
     * To retrieve the current PDPage that is loaded into memory.
     * 
     * @return the current PDPage loaded into memory.
     */
    public PDPage getPDFPage() {
        return currentPDFpage;
    }

    /**
     * To add layout details to the current page, boxes and/or text depending on
     * the type set for the field definition
     * 
     * @param rectControl
     *            controls how the layout rectangles are shown.
     */
    public void printLayoutTest(TextRectangle.LayoutControl rectControl) {
        Iterator<FieldDefinition> fieldDefinitions = currentLayoutPage.getFieldDefinitions();
        while (fieldDefinitions.hasNext()) {
            FieldDefinition fieldDef = fieldDefinitions.next();

            // A non-zero height marks a box, which FieldDefinition only allows on MANUAL_FILL
            // fields. Other fields are printed as single fields. A box that fails to build is
            // logged and the remaining fields still print.
            if (fieldDef.getMaxHeight() > 0) {
                PdfBox box;
                try {
                    box = cratePdfBox(pdfDocument, currentPDFpage, fieldDef,
                            currentLayoutPage.getTransformationMatrixScale());
                    box.printLayoutTest(rectControl);
                    box.flush();

                    // draw the rectangle
                    if (!rectControl.equals(TextRectangle.LayoutControl.off)) {
                        box.drawRectangle();
                    }
                } catch (APException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            } else {
                PdfField pdfField = new PdfField(pdfDocument, currentPDFpage, fieldDef);
                pdfField.setTransformationMatrixScale(currentLayoutPage.getTransformationMatrixScale());
                pdfField.printLayoutTest(rectControl);
            }
        }
    }

    public void writeOutputToFile(String fileName) throws APException {

        try {
            pdfDocument.save(fileName);
        } catch (IOException ioe) {
            throw new APException(ioe);
        } catch (COSVisitorException e) {
            throw new APException(e);
        } finally {
            // Runs whether or not saving succeeded, so the root and every appended source document
            // are closed either way. pdfDocument is nulled, so a second write on this instance
            // fails with NullPointerException.
            try {
                pdfDocument.close();
                pdfDocument = null;
                closeLoadedPDDocumnts();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "pdfDocument.close() fails", e);
            }
        }
        // Reached only when save succeeded, because both failures are rethrown above.
        LOGGER.log(Level.FINE, "WROTE FILE: " + fileName);
    }

    private void closeLoadedPDDocumnts() {
        for (PDDocument pdfdoc : loadedPDDocuments) {
            try {
                pdfdoc.close();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "closeLoadedPDDocumnts() fails", e);
            }
        }
        // Emptied so a later write does not close these documents again.
        loadedPDDocuments.clear();
    }

    /**
     * To write the printed data to an output stream
     * 
     * @param outputStream
     *            The stream to which the data will write
     * @throws APException
     */
    public void writeOutputToStream(OutputStream outputStream) throws APException {

        try {
            pdfDocument.save(outputStream);
        } catch (IOException ioe) {
            throw new APException(ioe);
        } catch (COSVisitorException e) {
            throw new APException(e);
        } finally {
            try {
                // Same close-and-null sequence as writeOutputToFile: the instance cannot be
                // written again, and the next addPDFpageSet starts a new root.
                pdfDocument.close();
                pdfDocument = null;
                closeLoadedPDDocumnts();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "pdfDocument.close() fails", e);
            }
        }

    }

    /**
     * Returns the name part before the first '|' if the entry is indexed,
     * otherwise null.
     * 
     * @param fieldName
     *            The entry containing the name.
     * @return The name of the field, or null if the entry has no index
     */
    private String checkName(String fieldName) {
        int i = fieldName.indexOf('|');
        if (i == -1) {
            return null;
        } else {
            return fieldName.substring(0, i);
        }
    }

    /**
     * To parse out the array index
     * 
     * @param fieldName
     *            The fieldname representing an array index, will be converted
     *            into an int
     * @return the indexes following the name
     * @throws APException
     */
    private int[] getPath(String fieldName) throws APException {
        // At most 10 indexes: an 11th makes path[ix++] throw ArrayIndexOutOfBoundsException.
        // Unused slots stay 0, so "Foo|2|1" gives {2, 1, 0, 0, ...}. A non-numeric index becomes
        // an APException.
        int[] path = new int[10]; // only 10 deep a xpath
        int ix = 0;
        StringTokenizer tokenizer = new StringTokenizer(fieldName, "|");

        // first token is name, we already have it
        tokenizer.nextToken();

        while (tokenizer.hasMoreTokens()) {
            String t = tokenizer.nextToken();
            try {
                path[ix++] = Integer.parseInt(t);
            } catch (NumberFormatException nfe) {
                throw new APException(nfe);
            }
        }

        return path;
    }

    public PDDocument getPDF() {
        return this.pdfDocument;
    }

    public List<PDPage> getPDFPages() {
        return this.pdfPages;
    }

    public int getNumberOfPages() {
        return pdfPages.size();
    }
}
