/*
 * Reads one row of a JDBC ResultSet as field values for the search index, using each Field's
 * DataType to choose how a column is read. Call setDataSource first; fetchValue and read then take
 * values from the row the ResultSet is currently on. DATE and TIME columns become strings
 * formatted by SolrManager, and STATUS columns become the status mnemonic.
 */
package com.quatator.workitem.impl.reader;

import com.quatator.api.pojo.DataType;
import com.quatator.api.worklist.pojo.Field;
import com.quatator.id.Id;
import com.quatator.searchindex.IDataReader;
import com.quatator.shared.APException;
import com.quatator.solr.manager.SolrManager;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * IDataReader implementation for reading workitem data from a ResultSet.
 */
public class WorkItemResultSetDataReader implements IDataReader {

    /**
     * Each reader builds its own status manager through the factory; readStatus uses it to turn
     * numeric codes into mnemonics.
     */
    private final IWorkItemStatusManager workItemStatusMgr = WorkItemFactory.createWorkItemStatusManager();
    private ResultSet dataSource;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quatator.searchindex.IDataReader#fetchValue(com.quatator.api.worklist
     * .pojo.Field)
     */
    public Object fetchValue(Field field) throws APException {
        try {
            DataType dataType = field.getType();
            Object value = null;
            // Any DataType without its own case is passed through as the driver's raw object for
            // the column named by the field.
            switch (dataType) {
                case DATE:
                    value = readDate(field);
                    break;
                case TIME:
                    value = readTime(field);
                    break;
                case STATUS:
                    value = readStatus(field);
                    break;
                default:
                    value = dataSource.getObject(field.getName());
                    break;
            }
            return value;
        } catch (SQLException sqlException) {
            // SQL failures, such as an unknown column name, are wrapped so callers only deal with
            // APException.
            throw new APException(sqlException);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.searchindex.IDataReader#setDataSource(java.lang.Object)
     */
    public void setDataSource(Object dataSource) throws APException {
        // A null argument fails the instanceof test, so it is rejected too, and the message prints
        // "null" instead of a class.
        if (dataSource instanceof ResultSet) {
            this.dataSource = (ResultSet) dataSource;
        } else {
            throw new APException(String.format(
                    "Unacceptable data source type '%s' passed. Expected type '%s'",
                    (dataSource == null ? "null" : dataSource.getClass()),
                    ResultSet.class.getName()));
        }
    }

    private Object readDate(Field field) throws SQLException {
        Date date = dataSource.getDate(field.getName());
        if (date != null) {
            return SolrManager.formatDate(date);
        }
        // A SQL NULL column stays null rather than being formatted.
        return date;
    }

    private Object readTime(Field field) throws SQLException {
        // Uses getTimestamp instead of getDate so that the time of day is kept.
        Date date = dataSource.getTimestamp(field.getName());
        if (date != null) {
            return SolrManager.formatDate(date);
        }
        return date;
    }

    private Object readStatus(Field field) throws SQLException {
        // The cast assumes the driver returns the status column as an Integer.
        Integer numericStatus = (Integer) dataSource.getObject(field.getName());
        if (numericStatus != null) {
            IWorkItemStatus theStatus = workItemStatusMgr.get(new Id(numericStatus));
            // get(Id) can give null for a code with no registered status, and null is then
            // returned in place of a mnemonic.
            if (theStatus != null) {
                return theStatus.getMnemomic();
            }
        }
        return null;
    }

    public Object read(Field field) throws APException {
        return fetchValue(field);
    }

    public ResultSet getDataSource() {
        return dataSource;
    }
}
