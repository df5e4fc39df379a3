package com.quatator.pdf.resource;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.XMLFileResource;
import com.quatator.utils.AppProperties;
import com.quatator.utils.XMLUtilities;
import com.quatator.utils.text.StringUtilities;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Reads an PDFDefinition and replaces xml include points.
 */
final class PDFDefinitionParser {
    private static final Logger LOGGER = LoggingManager.getLogger( PDFDefinitionParser.class.getName() );
    private static final File APPLICATION_CONTEXT_PATH = new File( AppProperties.getContextPath(), "WEB-INF" );

    private final Resource pdfDefinitionResource;
    private final File basePathLocation;

    public PDFDefinitionParser( Resource pdfDefinitionResource ) {
        this.pdfDefinitionResource = pdfDefinitionResource;
        // Fragments named by include elements are looked up relative to this directory first, then
        // under WEB-INF of the application context path.
        this.basePathLocation = new File( pdfDefinitionResource.getResourceId() ).getParentFile();
    }

    /**
     * Primary entry point for parsing.
     * 
     * @return the document in its fully parsed state.
     * @throws ResourceException
     */
    public Document parse() throws ResourceException {
        // Includes are expanded in place in the document read here, and that same document is
        // returned.
        Document resourceContent = (Document) pdfDefinitionResource.read();
        parse( resourceContent.getRootElement() );
        return resourceContent;
    }

    /**
     * Loads the file from the given parent location.
     * 
     * @param parentLocation
     * @param resourceId
     * 
     * @return the detached loaded xml document contents, or null if the file is not available.
     * @throws ResourceException
     */
    private static Element loadIncludedFiled( File parentLocation, String resourceId ) throws ResourceException {
        File includedFile = new File( parentLocation, resourceId );
        XMLFileResource includedResource = new XMLFileResource( includedFile.getAbsolutePath() );
        if ( includedResource.isAvailable() ) {
            Document includedDoc = (Document) includedResource.read();
            // Detaching leaves the root without a parent; JDOM will not add an element that still
            // belongs to another document.
            return includedDoc.detachRootElement();
        }

        return null;
    }

    /**
     * Resolves the relative (or absolute) file path and returns a document representation of the file.
     * 
     * @param includeElement
     * @return the document parse of the included file contents.
     * @throws ResourceException
     */
    private Element getIncludedContents( Element includeElement ) throws ResourceException {
        String resourceId = includeElement.getAttributeValue( "resourceId" );
        // A blank or whitespace-only resourceId fails the whole parse rather than skipping the
        // include.
        if ( StringUtilities.isEmptyOnTrim( resourceId ) ) {
            throw new ResourceException( String.format(
                    "Required attribute 'resourceId' is missing from PDF definition %s on include element: %s",
                    pdfDefinitionResource, XMLUtilities.elementAsString( includeElement ) ) );
        }

        LOGGER.config( String.format( "Attempting to load pdf included XML fragement: '%s'", resourceId ) );

        // A fragment found next to the definition wins over one of the same name under WEB-INF.
        // Only when both lookups miss does the parse fail.
        Element includedContents = loadIncludedFiled( basePathLocation, resourceId );
        if ( includedContents == null ) {
            includedContents = loadIncludedFiled( APPLICATION_CONTEXT_PATH, resourceId );
            if ( includedContents == null ) {
                String errMsg = String.format( "Unable to resolve XML fragment at %s from PDF definition %s after attempting to load relative to %s and then %s", includeElement.getAttributeValue( "resourceId" ),
                        pdfDefinitionResource.toString(), basePathLocation, APPLICATION_CONTEXT_PATH );
                LOGGER.severe( errMsg );
                throw new ResourceException( errMsg );
            }
        }

        LOGGER.config( String.format( "Resolved and loaded pdf included XML fragement: '%s'", resourceId ) );
        return includedContents;
    }

    /**
     * Parses the xml and replaces include nodes with the contents of the file specified by the include.
     * 
     * @param element Beginning at this node, recurses through the children until no includes are found.
     * @return true if this element was an include that got replaced.
     * @throws ResourceException
     */
    private boolean parse( Element element ) throws ResourceException {
        Element currentElement = element;
        boolean inclusionsPerformed = false;
        if ( "include".equals( currentElement.getName() ) ) {
            Element parent = currentElement.getParentElement();
            List<Element> children = parent.getChildren();
            // The index is taken before the include is removed, so the fragment lands at the same
            // position among its siblings. An include must sit inside a parent element, so it
            // cannot be the document root.
            final int indexOf = children.indexOf( currentElement );

            Element includedContent = getIncludedContents( currentElement );
            children.remove( indexOf );
            children.add( indexOf, includedContent );
            // Walking on from the fragment rather than the removed include lets includes nested
            // inside the included file be expanded too.
            currentElement = includedContent;
            inclusionsPerformed = true;
        }

        // Now check children.
        boolean childInclusionsPerformed = false;
        // Replacing a child changes the child list under the iterator, so the scan stops at the
        // first replacement and starts over. Children already expanded report false on the rescan,
        // so the loop ends once a full pass makes no replacement.
        do {
            childInclusionsPerformed = false;
            for ( Iterator<Element> iterator = currentElement.getChildren().iterator(); iterator.hasNext(); ) {
                Element child = iterator.next();
                if ( parse( child ) ) {
                    childInclusionsPerformed = true;
                    break;
                }
            }

        } while ( childInclusionsPerformed );
        // True only when this element itself was an include that got replaced, not when only a
        // descendant was.
        return inclusionsPerformed;
    }
}
