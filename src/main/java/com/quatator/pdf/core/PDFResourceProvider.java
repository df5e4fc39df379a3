/*
 * Serves PDF templates that are registered as file-referenced resources, and loads them into
 * PDFBox documents by name. getKey and getPDF both lowercase the name into a ResourceEntityKey
 * with a null second part, so a request for "Form.PDF" builds the same key as a resource keyed
 * "form.pdf". createPDF opens the resource stream, parses it, and closes the stream whatever the
 * outcome. Stream and parse errors are wrapped as ResourceException.
 */
package com.quatator.pdf.core;

import com.quatator.resource.FileReferenceResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * <CODE>PDFResourceProvider</CODE> is the Java Class responsible for managing PDF resources.
 *
 */
public class PDFResourceProvider extends FileReferenceResourceProvider {
    
    /**
     * Constructor.
     */
    public PDFResourceProvider() {
        // Registers under ResourceType.PDF, the type getPDF uses to look this provider up again.
        super(ResourceType.PDF);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.quatator.resource.ResourceProvider#getKey(com.quatator.resource.Resource)
     */
    @Override
    protected ResourceEntityKey getKey(Resource pdfEntity) throws ResourceException {
        // Lowercased so that lookups in getPDF match regardless of case.
        return new ResourceEntityKey(pdfEntity.getKey().toLowerCase(), null);
    }

    /**
     * getPDF.
     *
     * @param pdfName
     * @return PDDocument
     * @throws ResourceException
     *             as an error condition.
     */
    @SuppressWarnings("unchecked")
    public static PDDocument getPDF(String pdfName) throws ResourceException {
        PDDocument pdfDocument = null;

        // The cast assumes the provider registered for PDF is this class.
        PDFResourceProvider self = (PDFResourceProvider) ResourceProvider.getResourceProvider(ResourceType.PDF);
        ResourceRepository resourceRepository = ResourceRepository.getRepository();
        // The repository returns this provider's resources keyed by ResourceEntityKey.
        Map<ResourceEntityKey, Resource> resourceMap = (Map<ResourceEntityKey, Resource>) resourceRepository.get(self);

        ResourceEntityKey pdfKey = new ResourceEntityKey(pdfName.toLowerCase(), null);
        Resource pdfResource = resourceMap.get(pdfKey);

        // An unknown name fails here, and the message shows the name as the caller gave it.
        if (pdfResource == null) {
            throw new ResourceException(
                                        PDFResourceProvider.class.getName() + ": No pdf resource with name: '" + pdfName
                                                + "' registered. Not recognized.");
        }

        // Each call loads a new PDDocument, which the caller then owns and must close.
        pdfDocument = createPDF(pdfResource);

        return pdfDocument;
    }

    /**
     * createPDF.
     *
     * @param pdfResource
     * @return PDDocument
     * @throws ResourceException
     */
    public static PDDocument createPDF(Resource pdfResource) throws ResourceException {
        PDDocument document = null;
        InputStream pdfIS = null;
        try {
            pdfIS = pdfResource.open();
            document = PDDocument.load(pdfIS);
        } catch (FileNotFoundException fnfe) {
            // This handler must come before the IOException one because FileNotFoundException is a
            // subclass of it.
            throw new ResourceException(PDFResourceProvider.class.getName() + ": cannot find file: "
                    + fnfe.getMessage(), fnfe);
        } catch (IOException ioe) {
            throw new ResourceException(PDFResourceProvider.class.getName() + ": io problem: " + ioe.getMessage(), ioe);
        } finally {
            // The stream is closed whether or not loading succeeded. A failure to close is thrown
            // as a ResourceException, and it replaces any exception already leaving the try block.
            try {
                if (pdfIS != null) {
                    pdfIS.close();
                }
            } catch (IOException e) {
                throw new ResourceException(e);
            }
        }

        return document;
    }
}
