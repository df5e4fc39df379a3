package com.quatator.searchindex;

import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;

/**
 * <p>
 * This class defines the base index data mapper which is used to transform a data entry
 * into a document for the index.
 * </P>
 * 
 */
public abstract class IndexDataMapper
{
    private final ISearchIndexMapping indexMap;
    private final IDataReader reader;

    /**
     * Constructs the index data mapper.
     * 
     * @param index
     *            The index this data mapped is for.
     * @param reader
     *            The object used to read information from the data container.
     */
    public IndexDataMapper(
        final String index,
        final IDataReader reader)
            throws ResourceException
    {
        // The mapping is resolved once, at construction, and shared with subclasses through
        // getIndexMap. A lookup failure surfaces as a ResourceException from this constructor.
        this.indexMap = CompiledIndexMapping.get(index);
        // The reader is kept exactly as given and is never null-checked, so subclasses must not
        // assume one is present.
        this.reader = reader;
    }

    /**
     * Creates the document for the index.
     * 
     * @param documentObject
     *            The document object to create the index object.
     * @return The index document.
     */
    public abstract Object createIndexDocument(
        final Object documentObject)
            throws APException;

    /**
     * Gets the index definition that is used to map the data.
     * @return the index map.
     */
    protected ISearchIndexMapping getIndexMap()
    {
        return this.indexMap;
    }

    /**
     * Gets the data reader used to access the document object.
     * 
     * @return The data reader used to access the document object.
     */
    protected IDataReader getReader()
    {
        return this.reader;
    }
}
