/*
 * Builds the paging objects for one work list from the parsed worklist.xml definitions held by a
 * WorkListDefinitionManager. getWorkListView resolves a definition by work list type, either
 * through the user's security profile or by taking the first definition of that type, and copies
 * its id, description, SQL and types into a fresh IWorkListView. getColumnMetaDataList then looks
 * the definition up again by the id stored in that view and turns each of its localized columns
 * into an IColumnMetaData. The definition manager is a shared field that getWorkListView replaces
 * from the factory on every call, before its own lookup and before any later column lookup.
 */
package com.quatator.worklist;

import com.quatator.locale.Locales;
import com.quatator.paging.worklist.IColumnMetaData;
import com.quatator.paging.worklist.IWorkListPagingFactory;
import com.quatator.paging.worklist.IWorkListView;
import com.quatator.paging.worklist.StandardPagingFactory;
import com.quatator.paging.worklist.WorkListException;
import com.quatator.paging.worklist.xml.domXML.WorkList;
import com.quatator.paging.worklist.xml.domXML.WorkListColumn;
import com.quatator.paging.worklist.xml.domXML.WorkListColumnViewMetaData;
import com.quatator.paging.worklist.xml.domXML.WorkListDefinitionFactory;
import com.quatator.paging.worklist.xml.domXML.WorkListDefinitionManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Class XMLWorkListManager is the implementation of the work list interface that reads the worklist definitions from the worklist.xml file.
 * See also com.quatator.paging.worklist.xml.domXML.WorkListDefinitionManager
 */
public class XMLWorkListManager extends WorkListManager {

    /** The work list definition manager. */
    protected WorkListDefinitionManager workListDefintionManager = WorkListDefinitionFactory.getWorkListDefinitionManager();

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
    @Override
    public IWorkListView getWorkListView( String workListType, boolean permissionRequired, ISecurityProfile securityProfile ) throws APException {
        // The view is created before the lookup and is returned only once a definition is found;
        // otherwise it is dropped when the exception below is thrown.
        IWorkListPagingFactory factory = new StandardPagingFactory( workListType );
        IWorkListView workListView = factory.createWorkListView();
        // use the XML manager to do for this piece

        workListDefintionManager = WorkListDefinitionFactory.getWorkListDefinitionManager();

        WorkList workList;
        // With permission required, the manager picks the list granted to the profile. Otherwise
        // any definition of the type qualifies and the first one returned wins, so with two
        // definitions of one type the result depends on the order getWorkLists returns them in.
        if (permissionRequired) {
            workList = workListDefintionManager.getWorkList( workListType, securityProfile );
        } else {
            List<?> workLists = workListDefintionManager.getWorkLists( workListType );
            // An empty result maps to null, so both branches reach the same not-found handling
            // below.
            workList = workLists.isEmpty() ? null : (WorkList) workLists.get( 0 );
        }

        if (null != workList) {
            workListView.setWorkListId( workList.getId() );
            workListView.setDescription( workList.getDescription() );
            // The boolean flag is stored as an int: true becomes 1 and false becomes 0.
            workListView.setSearchEnabled( workList.getSearchEnabled() ? 1 : 0 );
            workListView.setWorkListSql( workList.getSQL() );
            workListView.setWorkItemType( workList.getWorkItemType() );
            workListView.setWorkListType( workList.getType() );
        }

        else {
            // A missing definition is an error rather than an empty view, so callers never receive
            // a view without a work list id. The message covers both a list the profile may not
            // see and a type with no definitions.
            throw new WorkListException( "No WorkList View for ==> " + securityProfile.getSubject().getPrincipal() + " - This is typically because: "
                            + "1. UserPrincipal ('" + securityProfile.getSubject().getPrincipal() + "') doesn't have the required permission as defined in the worklist metadata "
                            + "2. The implementation of AbstractWorkListProvider#isPermissionRequiredForView() is incorrectly returning true "
                            + "3. Or because there were no worklists found with the given workListType ('" + workListType + "')" );
        }
        return workListView;

    }

    /**
     * Gets the column meta data list based on the current worklist view.
     * 
     * @param workListView
     *            the work list view
     * @return the column meta data list
     * @throws APException
     *             the aP exception
     */
    @Override
    public List<IColumnMetaData> getColumnMetaDataList( IWorkListView workListView ) throws APException {
        // The definition is looked up by the view's id, so the view passed in must already carry
        // the id set by getWorkListView.
        IWorkListPagingFactory factory = new StandardPagingFactory( workListView.getWorkListType() );
        List<IColumnMetaData> listOfColumnMetaData = new ArrayList<IColumnMetaData>();
        // The locale id chosen through the database agent selects which localized columns the
        // definition hands back.
        int locale = Locales.get().getLocaleId( dbResourceAgent ).intValue();
        WorkList activeWorkList = workListDefintionManager.getWorkList( workListView.getWorkListId() );
        List<WorkListColumn> workListColumnList = activeWorkList.getColumnMetaDataList( locale );
        IColumnMetaData columnMetaData = null;
        try {
            // A connection is opened for the loop, and any SQLException raised inside this block
            // is rewrapped as a WorkListException.
            dbResourceAgent.getConnection( false );
            for (WorkListColumn workListColumn : workListColumnList) {
                columnMetaData = factory.createColumnMetaData();
                columnMetaData.setTableName( workListColumn.getTableAlias() );
                columnMetaData.setColumnName( workListColumn.getColumnName() );
                columnMetaData.setColumnAlias( workListColumn.getColumnAlias() );
                columnMetaData.setColumnTitle( workListColumn.getColumnTitle() );
                columnMetaData.setType( workListColumn.getType() );
                columnMetaData.setStyleClass( workListColumn.getStyleClass() );
                columnMetaData.setFormat( workListColumn.getFormat() );
                columnMetaData.setFilterEnabled( workListColumn.getFilterEnabled() );
                columnMetaData.setDisplayColumn( workListColumn.getColumnEnabled() );
                columnMetaData.setSortingEnabled( workListColumn.getSortEnabled() );
                // The column number is the count of columns already added, giving 0-based
                // positions in definition order: the first column gets 0 and the third gets 2.
                columnMetaData.setColumnNumber( listOfColumnMetaData.size() );
                columnMetaData.setIdentityColumn( workListColumn.getIdentityColumn() );
                columnMetaData.setCheckboxesRequired( workListColumn.getCheckboxesRequired() );

                WorkListColumnViewMetaData columnViewMetaData = workListColumn
                                .getWorkListColumnViewElement();
                // Only columns with a column view element get possible values here; the others
                // keep whatever the factory-created metadata holds.
                if (null != columnViewMetaData) {
                    IWorkListColumnView columnView = columnViewMetaData.getView();
                    columnMetaData.setWorkListColumnView( columnView );
                    Map<String, String> possibleValueMap = columnView.getPossibleValuesMap();
                    List<String> values = new ArrayList<String>();
                    List<String> displayValues = new ArrayList<String>();
                    // Keys become stored values and map values become display labels. Both lists
                    // are filled in one pass over the same entry set, so index i of each list
                    // refers to the same entry; an entry "A" with label "Active" lands at the same
                    // position in both.
                    for( Map.Entry<String, String> entry : possibleValueMap.entrySet() ) {
                        values.add( entry.getKey());
                        displayValues.add( entry.getValue());
                    }
                    columnMetaData.setColumnValues( values );
                    columnMetaData.setColumnDisplayValues( displayValues );
                }
                listOfColumnMetaData.add( columnMetaData );
            }
        } catch (SQLException e) {
            throw new WorkListException( "Error loading worklist column values data from database", e );
        } finally {
            // close() runs on success and on failure, pairing with the getConnection call at the
            // top of the try.
            close();
        }
        return listOfColumnMetaData;
    }

}
