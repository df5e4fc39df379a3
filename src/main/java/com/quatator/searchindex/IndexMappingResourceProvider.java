package com.quatator.searchindex;

import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.resource.XMLCompiledResourceEntity;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class is a resource provider for index mapping XML documents.
 */
public class IndexMappingResourceProvider extends SimpleXMLResourceProvider
{
    /**
     * Constructs the resource provider.
     */
    public IndexMappingResourceProvider()
    {
        super(ResourceType.INDEX_MAPPING_DEFINITION);
    }

    @Override
    protected String readKey(
        final Document document)
    {
        final Element rootElement = document.getRootElement();
        // The root "index" attribute is the key that getIndexMappingResource ids are matched
        // against. A document without it yields a null key.
        return rootElement.getAttributeValue("index");
    }

    /**
     * Gets the index mapping resource for the object with the specified identifier.
     * 
     * <P>
     * This method will throw a {@code ResourceException} to indicate that no resource was found.
     * </P>
     * 
     * @param id
     *            The resource identifier.
     * @return The index mapping definition.
     */
    public ISearchIndexMapping getIndexMappingResource(final String id) throws ResourceException
    {
        final ResourceEntityKey key = ResourceEntityKey.create(id);
        // The cast relies on createCompileResourceEntity, below, producing CompiledIndexMapping
        // entities for this provider. If that changes, this cast fails at run time.
        return (ISearchIndexMapping) getCompiledEntity(key);
    }

    @Override
    protected XMLCompiledResourceEntity createCompileResourceEntity(
        final Resource resource,
        final Document resourceContent) throws ResourceException
    {
        return new CompiledIndexMapping(resource, resourceContent);
    }
}
