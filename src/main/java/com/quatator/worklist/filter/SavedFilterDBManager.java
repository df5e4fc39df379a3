/*
 * Stores and reads per-user saved work list filters, kept as XML text in a table keyed by user
 * name, filter name and numeric work list id. The constructor resolves the request's locale to a
 * locale id, which is written only when a new filter row is inserted. Each public method opens its
 * own connection and releases resources in a finally block. Database and application errors are
 * logged and swallowed, so callers see an empty list, a null XML or a skipped write instead of an
 * exception. saveFilterXML calls getSavedFilterXML first to choose between insert and update.
 */
package com.quatator.worklist.filter;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.Locales;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.HtmlTransliterator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The SavedFilterDBManager class exposes SQL call that will allow user to submit or the list of saved filters
 */
public class SavedFilterDBManager {

    /** The Constant SELECTSAVEDFILTERXMLSTATEMENT. */
    private static final String SELECTSAVEDFILTERXMLSTATEMENT = DatabaseAgent
            .databaseNormalizeSQLStatement( "SELECT filter_xml FROM ${db_table_prefix}work_list_saved_filters WHERE user_name = ? AND filter_name = ? AND work_list_id = ?" );

    /** The Constant SELECTSAVEDFILTERLISTSQLSTATEMENT. */
    private static final String SELECTSAVEDFILTERLISTSQLSTATEMENT = DatabaseAgent
            .databaseNormalizeSQLStatement( "SELECT filter_name FROM ${db_table_prefix}work_list_saved_filters WHERE user_name = ? AND work_list_id = ?" );

    /** The Constant INSERTSAVEDFILTERXMLSTATEMENT. */
    private static final String INSERTSAVEDFILTERXMLSTATEMENT = DatabaseAgent
            .databaseNormalizeSQLStatement( "INSERT INTO ${db_table_prefix}work_list_saved_filters (user_name, filter_name, filter_xml, work_list_id, locale_id) VALUES( ? , ? , ? , ? , ?)" );

    /** The Constant UPDATESAVEDFILTERXMLSTATEMENT */
    private static final String UPDATESAVEDFILTERXMLSTATEMENT = DatabaseAgent
            .databaseNormalizeSQLStatement( "UPDATE ${db_table_prefix}work_list_saved_filters SET filter_xml = ? WHERE user_name = ? AND filter_name = ? AND work_list_id = ?" );

    /** The Constant DELETESAVEDFILTERXMLSTATEMENT. */
    private static final String DELETESAVEDFILTERXMLSTATEMENT = DatabaseAgent
            .databaseNormalizeSQLStatement( "DELETE FROM ${db_table_prefix}work_list_saved_filters WHERE user_name = ? AND filter_name = ? AND work_list_id = ?" );

    /** The db resource agent. */
    protected DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent( this );

    /** The current locale id. */
    private int localeId = 1;

    /**
     * We pass the request to get the current locale.
     * 
     * @param request
     *            the servlet request
     */
    public SavedFilterDBManager( HttpServletRequest request ) {
        // localeId replaces its initial value of 1 here. Only the insert in saveFilterXML stores
        // it, so an update leaves a row's original locale_id in place.
        Locale locale = LocaleFactory.get().acquireLocale( request );
        localeId = Locales.get().getLocaleId( dbResourceAgent, locale ).intValue();
    }

    /**
     * Gets the saved filter list in the database.
     * 
     * @param username
     *            the username
     * @param worklistId
     *            the worklist id
     * @return the saved filter list
     */
    public List<String> getSavedFilterList( String username, String worklistId ) {
        // Timing starts here, but stop() comes after the finally block, so it runs only when no
        // unchecked exception escapes, such as a NumberFormatException from parsing worklistId.
        PerfObject perfObject = PerfObjectCollector.startNew( this.getClass().getName() + ".getSavedFilterList" );
        List<String> savedFilters = new ArrayList<String>();
        try {
            Connection connection = dbResourceAgent.getConnection( true );
            PreparedStatement pStmt = connection.prepareStatement( SELECTSAVEDFILTERLISTSQLSTATEMENT );
            pStmt.setString( 1, username );
            // The work list id arrives as text and is parsed to int. A non-numeric value such as
            // "abc" throws NumberFormatException, which is not caught here and leaves the method
            // after the finally block has closed resources.
            pStmt.setInt( 2, Integer.parseInt( worklistId ) );
            ResultSet resultSet = dbResourceAgent.executeQuery( pStmt );

            while (resultSet.next()) {
                String savedFilterName = resultSet.getString( "filter_name" );
                // Names are HTML-encoded before they are returned, so the list holds the encoded
                // form rather than the stored text.
                String filterName = HtmlTransliterator.encode( savedFilterName );
                savedFilters.add( filterName );
            }
        } catch (APException e) {
            ExceptionLogger.log( e, getClass(), "getSavedFilterList" );
        } catch (SQLException sqle) {
            ExceptionLogger.log( sqle, getClass(), "getSavedFilterList" );
        } finally {
            // Resources are closed with this manager as owner on both the success and the failure
            // path.
            dbResourceAgent.closeDatabaseResources( this );
        }
        perfObject.stop();
        return savedFilters;
    }

    /**
     * Gets the saved filter xml.
     * 
     * @param username
     *            the username
     * @param filtername
     *            the filtername
     * @param worklistId
     *            the worklist id
     * @return the saved filter xml
     */
    public String getSavedFilterXML( String username, String filtername, String worklistId ) {
        String methodName = "getSavedFilterXML";
        PerfObject perfObject = PerfObjectCollector.startNew( this.getClass().getName() + "." + methodName );

        // null stands both for no such filter and for a failed lookup; saveFilterXML relies on
        // this value to choose insert over update.
        String filterXML = null;
        try {
            Connection connection = dbResourceAgent.getConnection( true );
            PreparedStatement pStmt = connection.prepareStatement( SELECTSAVEDFILTERXMLSTATEMENT );
            pStmt.setString( 1, username );
            pStmt.setString( 2, filtername );
            pStmt.setInt( 3, Integer.parseInt( worklistId ) );
            ResultSet resultSet = dbResourceAgent.executeQuery( pStmt );

            // If more than one row matched, the loop keeps the XML of the last row read.
            while (resultSet.next()) {
                filterXML = resultSet.getString( "filter_xml" );
            }
        } catch (APException e) {
            ExceptionLogger.log( e, getClass(), methodName );
        } catch (SQLException sqle) {
            ExceptionLogger.log( sqle, getClass(), methodName );
        } finally {
            dbResourceAgent.closeDatabaseResources( this );
        }
        perfObject.stop();
        return filterXML;
    }

    /**
     * Save filter xml to the database.
     * 
     * @param userId
     *            the user id
     * @param filterNameToSave
     *            the filter name to save
     * @param filterXMLToSave
     *            the filter xml to save
     * @param worklistId
     *            the worklist id
     */
    public void saveFilterXML( String userId, String filterNameToSave, String filterXMLToSave, String worklistId ) {
        PerfObject perfObject = PerfObjectCollector.startNew( this.getClass().getName() + ".saveFilterXML" );
        try {
            // The existing row is checked first through getSavedFilterXML, which closes its own
            // resources in its finally block, so the connection for the write has to be acquired
            // after this call and not before it.
            String existingFilterXML = getSavedFilterXML( userId, filterNameToSave, worklistId );

            Connection connection = dbResourceAgent.getConnection( true );

            // Example: the first save of filter "open" for user "u" on work list "3" finds null
            // and inserts a row with the current localeId; a second save with the same three keys
            // finds that XML and only rewrites filter_xml. A failed lookup also returns null and
            // so leads to an insert attempt.
            if (existingFilterXML == null) {
                PreparedStatement pStmt = connection.prepareStatement( INSERTSAVEDFILTERXMLSTATEMENT );
                pStmt.setString( 1, userId );
                pStmt.setString( 2, filterNameToSave );
                pStmt.setString( 3, filterXMLToSave );
                pStmt.setInt( 4, Integer.parseInt( worklistId ) );
                pStmt.setInt( 5, localeId );
                pStmt.executeUpdate();
            } else {
                // The parameter order differs from the insert: the new XML is bound first, then
                // the three key columns of the WHERE clause.
                PreparedStatement pStmt = connection.prepareStatement( UPDATESAVEDFILTERXMLSTATEMENT );
                pStmt.setString( 1, filterXMLToSave );
                pStmt.setString( 2, userId );
                pStmt.setString( 3, filterNameToSave );
                pStmt.setInt( 4, Integer.parseInt( worklistId ) );
                pStmt.executeUpdate();
            }
        } catch (APException e) {
            ExceptionLogger.log( e, getClass(), "saveFilterXML" );
        } catch (SQLException sqle) {
            ExceptionLogger.log( sqle, getClass(), "saveFilterXML" );
        } finally {
            dbResourceAgent.closeDatabaseResources( this );
        }
        perfObject.stop();
    }

    /**
     * Delete filter from the database
     * 
     * @param userId
     *            the user id
     * @param filterName
     *            the filter name to delete
     * @param worklistId
     *            the worklist id
     */
    public void deleteFilterXML( String userId, String filterName, String worklistId ) {
        PerfObject perfObject = PerfObjectCollector.startNew( this.getClass().getName() + ".deleteFilterXML" );
        try {
            Connection connection = dbResourceAgent.getConnection( true );
            PreparedStatement pStmt = connection.prepareStatement( DELETESAVEDFILTERXMLSTATEMENT );
            pStmt.setString( 1, userId );
            pStmt.setString( 2, filterName );
            pStmt.setInt( 3, Integer.parseInt( worklistId ) );
            // No affected-row count is checked, so deleting a filter that does not exist ends
            // quietly with no error.
            pStmt.execute();
        } catch (APException e) {
            ExceptionLogger.log( e, getClass(), "deleteFilterXML" );
        } catch (SQLException sqle) {
            ExceptionLogger.log( sqle, getClass(), "deleteFilterXML" );
        } finally {
            dbResourceAgent.closeDatabaseResources( this );
        }
        perfObject.stop();
    }

}
