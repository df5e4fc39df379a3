package com.quatator.worklist;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.paging.worklist.IColumnMetaData;
import com.quatator.paging.worklist.IWorkListView;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class WorkListManager is the base class of the work list managers. It provides the database helpers used to load the
 * possible filter values of the work list columns.
 */
public abstract class WorkListManager extends BaseDBProvider {

    /**
     * Gets the work list view for the specified work list type.
     * 
     * @param workListType
     *            the work list type
     * @param permissionRequired
     *            if true, only worklists granted to principal will be returned, else all available worklists
     * @param securityProfile
     *            the security profile of the user requesting the available worklists
     * @return the work list view
     * @throws APException
     *             the aP exception
     */
    public abstract IWorkListView getWorkListView( String workListType, boolean permissionRequired,
            ISecurityProfile securityProfile ) throws APException;

    /**
     * Gets the column meta data list based on the current worklist view.
     * 
     * @param workListView
     *            the work list view
     * @return the column meta data list
     * @throws APException
     *             the aP exception
     */
    public abstract List<IColumnMetaData> getColumnMetaDataList( IWorkListView workListView ) throws APException;

    /**
     * Set the filter values for childcols from the database field.
     *
     * @param columnMetaData the column meta data object
     * @param locale localeid
     * @throws APException the exception thrown in preparing the SQL statemnt and in execution
     * @throws SQLException the exception thrown in preparing the SQL statemnt and in execution
     */
    protected void handleColumnValues ( IColumnMetaData columnMetaData, int locale ) throws APException, SQLException {

        // Stays null when checkboxes are not required, and the else branch then clears any earlier
        // column values.
        List<String> possibleValues = null;
        // if it has checkbox, prepare the set of possible values
        if (columnMetaData.areCheckboxesRequired()) {
            // The builders fill this list as a side effect, keeping it index-aligned with the
            // returned values.
            List<String> possibleDisplayValues = new ArrayList<String>();

            //check whether the column is associated to a codelist
            //if yes, load values from code list
            if (columnMetaData.getCodeListId() > 0) {
                possibleValues = buildPossibleCodeListValues( possibleDisplayValues, columnMetaData, locale );
            } else {
                possibleValues = buildPossibleStatusCodeValues( possibleDisplayValues, columnMetaData, locale );
            }

            // Values and display values are set together so both lists have the same length and
            // order.
            columnMetaData.setColumnValues( possibleValues );
            columnMetaData.setColumnDisplayValues( possibleDisplayValues );
        } else {
            columnMetaData.setColumnValues( null );
        }
    }

    /**
     * Queries the WorkListStatusCodes for the possible values for this column.
     * 
     * @param possibleDisplayValues
     *            the possible display values as the default values to be returned
     * @param columnMetaData
     *            the column meta data object
     * @param locale
     *            the locale
     * @return the possible values
     * @throws SQLException
     * @throws APException
     */
    protected List<String> buildPossibleStatusCodeValues( List<String> possibleDisplayValues, IColumnMetaData columnMetaData, int locale ) throws SQLException, APException {
        // Each row supplies the same string as both value and display value.
        List<String> possibleValues = new ArrayList<String>();

        String tableName = columnMetaData.getTableName();
        // query all values and add them to the list of return values and the list of display values

        String selectValuesSQL = "select " + columnMetaData.getColumnName() + " from ${db_table_prefix}" + tableName + " WHERE ${db_table_prefix}" + tableName
                +".locale_id = ?";

        // Must run before preparing, because the ${db_table_prefix} placeholder is not valid SQL
        // until it is resolved.
        selectValuesSQL = databaseAgent.normalizeSQLStatement( selectValuesSQL );
        PreparedStatement prepareSatement = dbResourceAgent.getPreparedStatement( selectValuesSQL );
        prepareSatement.setInt( 1, locale );
        ResultSet resultSet = dbResourceAgent.executeQuery( prepareSatement );

        // Only the result set is closed here; the statement and connection stay with the resource
        // agent.
        try {
            while (resultSet.next()) {
                String possibleValue = resultSet.getString( columnMetaData.getColumnName() );
                possibleDisplayValues.add( possibleValue );
                possibleValues.add( possibleValue );
            }
        } finally {
            resultSet.close();
        }
        return possibleValues;
    }

    /**
     * Queries the Code List table for the possible values for this column.
     *
     * @param possibleDisplayValues
     *            the possible display values as the default values to be returned
     * @param columnMetaData
     *            the column meta data object
     * @param locale
     *            the locale
     * @return the possible values
     * @throws SQLException
     * @throws APException
     */
    protected List<String> buildPossibleCodeListValues( List<String> possibleDisplayValues, IColumnMetaData columnMetaData, int locale ) throws SQLException, APException {
        List<String> possibleValues = new ArrayList<String>();
        String selectValuesSQL = "";

        // The join returns one row per matching work_list_search_detail row, so distinct keeps each
        // code value once.
        selectValuesSQL = "select distinct code_list.value, code_list.title "
                        + " from ${db_table_prefix}work_list_search_detail work_list_search_detail, ${db_table_prefix}code_list code_list"
                        + " WHERE code_list.locale_id = ?"
                        + " AND  code_list.code_list_id = ?"
                        + " AND  code_list.value = work_list_search_detail.value";

        selectValuesSQL = databaseAgent.normalizeSQLStatement( selectValuesSQL );
        // Parameter 1 is the locale id and parameter 2 is the column's code list id.
        PreparedStatement prepareSatement = dbResourceAgent.getPreparedStatement( selectValuesSQL );
        //set locale id
        prepareSatement.setInt( 1, locale );

        //set code list id
        prepareSatement.setInt( 2, columnMetaData.getCodeListId() );

        ResultSet resultSet = dbResourceAgent.executeQuery( prepareSatement );

        try {
            // getCodeListColumn() must be non-null. Only the exact, case-sensitive "title" selects
            // the localized title as display text; any other value shows the raw code.
            while (resultSet.next()) {
                //get the value
                String possibleValue = resultSet.getString( "value" );

                //check whether localised description required or not
                if (columnMetaData.getCodeListColumn().equals( "title" )) {
                    possibleDisplayValues.add( resultSet.getString( "title" ) );
                } else {
                    possibleDisplayValues.add( possibleValue );
                }

                // The value is added in both branches so it stays at the same index as its display
                // entry.
                possibleValues.add( possibleValue );
            }
        } finally {
            resultSet.close();
        }
        return possibleValues;
    }
}
