package com.quatator.searchindex;

import com.quatator.api.worklist.pojo.Field;
import com.quatator.worklist.view.LocalizedContent;

/**
 * Defines a mapping from the database to an index.
 */
public interface ISearchIndexMapping extends Iterable<Field>
{
    /**
     * Gets the field in the mapping using the fields mapped column name.
     * 
     * @param columnName
     *            The column name of the field to get.
     * @return The field that maps to the column name or null if not defined.
     */
    public Field getField(
        final String columnName);

    /**
     * Gets the localized content for the object with the specified id.
     * 
     * @param id
     *            The resource identifier.
     * @return The localized content or NULL if none exists.
     */
    public LocalizedContent getLocalizedContent(final String id);
}
