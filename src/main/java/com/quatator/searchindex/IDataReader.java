package com.quatator.searchindex;

import com.quatator.api.worklist.pojo.Field;
import com.quatator.shared.APException;

/**
 * A data reader allows the data mapper to extract the required data from the data container.
 */
public interface IDataReader
{
    /**
     * Sets the data source for the data reader.
     * 
     * @param dataSource
     *            The data source.
     */
    public void setDataSource(final Object dataSource)
        throws APException;

    /**
     * Reads the data value for the specified field (if it exists) from the supplied data container.
     * 
     * @param field
     *            The field to get the data for.
     * @return The data value for the field or NULL if not present.
     * @throws APException
     *             Thrown if any errors occur.
     */
    public Object read(
        final Field field)
            throws APException;

    /**
     * Reads the data value for the specified field (if it exists) from the supplied data container.
     * 
     * @param field
     *            The field to get the data for.
     * @return The data value for the field or NULL if not present.
     * @throws APException
     *             Thrown if any errors occur.
     */
    public Object fetchValue(
        final Field field)
            throws APException;
}
