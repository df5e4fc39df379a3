package com.quatator.pdf.resource;

import com.quatator.resource.FileReferenceResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFFormResourceProvider extends FileReferenceResourceProvider {

    public PDFFormResourceProvider() {
        super( ResourceType.PDF_FORM);
        // nothing to do
    }
    
    protected ResourceEntityKey getKey( Resource resource ) throws ResourceException {
        return new ResourceEntityKey(resource.getKey().toLowerCase(), null);
    }
    
    /**
     * This should return a duplicate document (clone), so that when the calling code closes the document, the close doesn't affect
     * caching code that may also be working with the document.
     * 
     * @param pdfFileName the name key of the pdf in the resource repository.  
     * @return a non-cached copy of the opened pdf
     * @throws ResourceException
     */
    public static PDDocument getPDFDocument( String pdfFileName ) throws ResourceException {
        PDFFormResourceProvider self = (PDFFormResourceProvider) ResourceProvider.getResourceProvider(ResourceType.PDF_FORM);
        ResourceRepository resourceRepository = ResourceRepository.getRepository();
    
        @SuppressWarnings( "rawtypes" )
        Map resourceMap = (Map) resourceRepository.get(self);
        ResourceEntityKey pdfKey = new ResourceEntityKey(pdfFileName.toLowerCase(), null);
        Resource pdfResource = (Resource)resourceMap.get(pdfKey);
        return get(pdfResource);
    }

    /**
     * 
     * @param pdfResource
     * @return  a non-cached copy of the opened pdf
     * @throws ResourceException
     */
    private static PDDocument get( Resource pdfResource  ) throws ResourceException {
        try {
            InputStream inStream = null;
            try {
                inStream = pdfResource.open();
                return PDDocument.load(inStream);
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

}
