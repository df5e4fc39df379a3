/*
 * Stores transaction validation state in two tables, each scoped to the current locale: a tracking
 * row per key in tvr_tracker and one row per validation issue in tvr_results. The tracking row
 * holds when validation last ran, which page was last updated and how many issues were found.
 * saveTVR replaces every result row for a key, then records the issue count through
 * saveTrackingRecord, which inserts or updates depending on whether the record is already
 * persisted. loadTVR reads the rows back, ordered by page and roster index, and regroups them into
 * ValidationResults and into aggregate, page and transaction data containers; removeTVR deletes
 * the rows for one page or one roster entry. trackPageLastUpdated works out how far the user moved
 * through the transaction's pages, lets the transaction's page tracker produce a new tracking
 * record, and saves that record. Each public instance method gets a connection from the inherited
 * resource agent and releases it in a finally block.
 */
package com.quatator.trandef.validation;

import com.quatator.data.DataEntityIdentity;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.Index;
import com.quatator.html.elements.BaseElement;
import com.quatator.id.Id;
import com.quatator.locale.Locales;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.servlets.base.APCommand;
import com.quatator.servlets.base.APCommandProcess;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class TransactionValidationDatabaseManager.
 */
public final class TransactionValidationDatabaseManager extends BaseDBProvider {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggingManager.getLogger(TransactionValidationDatabaseManager.class.getPackage().getName());

    /* table name */
    /** The Constant TVR_TRACKER_TABLENAME. */
    private static final String TVR_TRACKER_TABLENAME = "tvr_tracker";

    /** The Constant TVR_RESULTS_TABLENAME. */
    private static final String TVR_RESULTS_TABLENAME = "tvr_results";

    /* primary key */
    /** The Constant TVR_TRACKER_ID. */
    private static final String TVR_TRACKER_ID = "tvr_tracker_id";

    /* key */
    /** The Constant LOCALE_ID. */
    private static final String LOCALE_ID = "locale_id";

    /* columns */
    /** The Constant LAST_TIME_RUN. */
    private static final String LAST_TIME_RUN = "last_time_run";

    /** The Constant PAGE_LAST_UPDATED. */
    private static final String PAGE_LAST_UPDATED = "page_last_updated";

    /** The Constant NUM_ISSUES. */
    private static final String NUM_ISSUES = "num_issues";

    /** The Constant LAST_IMPACTFUL_CHANGE_ON. */
    private static final String LAST_IMPACTFUL_CHANGE_ON = "last_impactful_change_on";

    /** The Constant PAGE_TVR_RUN_ON. */
    private static final String PAGE_TVR_RUN_ON = "page_tvr_run_on";

    /** The Constant TRACKER_COLUMN_NAME_LIST. */
    private static final String[] TRACKER_COLUMN_NAME_LIST = new String[] { LOCALE_ID, LAST_TIME_RUN, PAGE_LAST_UPDATED, NUM_ISSUES,
            LAST_IMPACTFUL_CHANGE_ON, PAGE_TVR_RUN_ON };

    /** The Constant TRACKER_UPDATE_COLUMN_NAME_LIST. */
    private static final String[] TRACKER_UPDATE_COLUMN_NAME_LIST = new String[] { LAST_TIME_RUN, PAGE_LAST_UPDATED, NUM_ISSUES,
            LAST_IMPACTFUL_CHANGE_ON, PAGE_TVR_RUN_ON };

    /** The Constant TVR_RESULTS_ID. */
    private static final String TVR_RESULTS_ID = "tvr_results_id";

    /** The Constant VALIDATION_TEXT. */
    private static final String VALIDATION_TEXT = "validation_text";

    /** The Constant ENTITY_COMPOUND_KEY. */
    private static final String ENTITY_COMPOUND_KEY = "entity_compound_key";

    /** The Constant VALIDATION_CATEGORY. */
    private static final String VALIDATION_CATEGORY = "validation_category";

    /** The Constant FIELD_ROSTER_INDEX. */
    private static final String FIELD_ROSTER_INDEX = "field_roster_index";

    /** The Constant FIELD_VALUE. */
    private static final String FIELD_VALUE = "field_value";

    /** The Constant ENTITY_LABEL. */
    private static final String ENTITY_LABEL = "entity_label";

    /** The Constant RULE_ID. */
    private static final String RULE_ID = "rule_id";

    /** The Constant PAGE_ID. */
    private static final String PAGE_ID = "page_id";

    /** The Constant TVR_RESULTS_COLUMN_NAME_LIST. */
    private static final String[] TVR_RESULTS_COLUMN_NAME_LIST = new String[] {
            LOCALE_ID,
            VALIDATION_TEXT,
            ENTITY_COMPOUND_KEY,
            VALIDATION_CATEGORY,
            FIELD_ROSTER_INDEX,
            FIELD_VALUE,
            ENTITY_LABEL,
            RULE_ID,
            PAGE_ID };

    /** The Constant TVR_RESULTS_ALL_COLUMN_NAME_LIST. */
    private static final String[] TVR_RESULTS_ALL_COLUMN_NAME_LIST = ArrayHelper.combine(new String[] { TVR_RESULTS_ID },
            TransactionValidationDatabaseManager.TVR_RESULTS_COLUMN_NAME_LIST,
            String.class);

    /**
     * Instantiates a new transaction validation database manager.
     */
    public TransactionValidationDatabaseManager() {
    }

    /**
     * Instantiates a new transaction validation database manager. This constructor is to be used when re-using an existing connection is appropriate.
     *
     * @param dbResourceAgent the database resource agent
     */
    public TransactionValidationDatabaseManager(final DatabaseResourceAgent dbResourceAgent) {
        // A null agent is ignored, so the instance ends up exactly as the no-argument constructor
        // leaves it.
        if (dbResourceAgent != null) {
            this.useDatabaseResourceAgent(dbResourceAgent);
        }
    }

    /**
     * Sets the key on the prepared statement.
     *
     * @param preparedStatement the prepared statement
     * @param key the key
     * @param parameterIndex the parameter index
     * @throws SQLException the SQL exception
     */
    private static void setKeyOnPreparedStatement(final PreparedStatement preparedStatement, final Id key, final int parameterIndex)
            throws SQLException {
        // Integer-based ids are bound as SQL integers and all others as their string form. Every
        // statement in this class binds its key through this helper, so reads and writes bind the
        // same Id the same way.
        if (key.isIntegerBased()) {
            preparedStatement.setInt(parameterIndex, key.intValue());
        } else {
            preparedStatement.setString(parameterIndex, key.toString());
        }
    }

    /**
     * Strictly saves the values in the tracking record to the database.
     *
     * @param tvtr the transaction validation tracking record
     * @throws APException the AP exception
     */
    public void saveTrackingRecord(final TransactionValidationTrackingRecord tvtr) throws APException {

        final PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".saveTrackingRecord");

        try {

            this.dbResourceAgent.getConnection(false);

            // isPersisted picks UPDATE or INSERT, and the parameter layout below must follow the
            // same choice. The update sets five columns and binds the key last; the insert binds
            // the key and the locale first, then the same five values.
            final String insertOrUpdateStatement = tvtr.isPersisted() ? TransactionValidationDatabaseManager.getTrackerUpdateStatement()
                    : TransactionValidationDatabaseManager.getTrackerInsertStatement();
            // The locale id is bound only on the insert path. The update reaches the locale
            // through the ${locale_id} token that getLocaleWhereClause appends, not through a ?
            // parameter.
            final int localeValue = Locales.get().getLocaleId(this.dbResourceAgent).intValue();

            final PreparedStatement pStmt = this.dbResourceAgent.getPreparedStatement(insertOrUpdateStatement);

            final Id tvrKey = tvtr.getKey();
            // Indices 1 to 5 follow the order of TRACKER_UPDATE_COLUMN_NAME_LIST. The key goes at
            // 6, after the five SET values.
            if (tvtr.isPersisted()) {
                pStmt.setTimestamp(1, tvtr.getTimestampTVRLastRun());
                pStmt.setString(2, tvtr.getPageOfInterestLastUpdated());
                pStmt.setInt(3, tvtr.getNumIssuesInLastTVR());
                pStmt.setTimestamp(4, tvtr.getTimestampLastImpactfulChange());
                pStmt.setString(5, tvtr.getPageTVRLastRunOn());
                TransactionValidationDatabaseManager.setKeyOnPreparedStatement(pStmt, tvrKey, 6);
            } else {
                // The insert order is the key column followed by TRACKER_COLUMN_NAME_LIST, so the
                // locale goes at 2 and the five tracked values at 3 to 7.
                TransactionValidationDatabaseManager.setKeyOnPreparedStatement(pStmt, tvrKey, 1);
                pStmt.setInt(2, localeValue);
                pStmt.setTimestamp(3, tvtr.getTimestampTVRLastRun());
                pStmt.setString(4, tvtr.getPageOfInterestLastUpdated());
                pStmt.setInt(5, tvtr.getNumIssuesInLastTVR());
                pStmt.setTimestamp(6, tvtr.getTimestampLastImpactfulChange());
                pStmt.setString(7, tvtr.getPageTVRLastRunOn());
            }

            // The record is marked persisted only after a successful commit. A failed save
            // therefore leaves it on the insert path, while a second save on the same object
            // issues an UPDATE instead of a duplicate INSERT.
            pStmt.executeUpdate();
            this.dbResourceAgent.commit(this);
            tvtr.setIsPersisted(true);
        } catch (final SQLException sqlException) {
            // The partial write is rolled back before the SQLException is logged and rethrown
            // wrapped in an APException.
            this.dbResourceAgent.rollback(this);
            ExceptionLogger.log(sqlException, this.getClass(), "saveTrackingRecord");
            throw APException.create(sqlException);
        } finally {
            // Resources are closed and the timing is stopped on both the success path and the
            // failure path.
            this.dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }

    }

    /**
     * Load a tracking record from the database.
     *
     * @param key the key
     * @return the transaction validation tracking record
     * @throws APException the AP exception
     */
    public TransactionValidationTrackingRecord loadTrackingRecord(final Id key) throws APException {

        try {
            this.dbResourceAgent.getConnection(true);

            // The select filters on the key and, through the appended locale clause, on the
            // current locale. A row saved under another locale is therefore not found.
            final String selectStatement = this.getTrackingTableSelectStatement();
            final PreparedStatement pStmt = this.dbResourceAgent.getPreparedStatement(selectStatement);

            // Only the key is bound; the locale comes in through the ${locale_id} token, so there
            // is no second parameter.
            TransactionValidationDatabaseManager.setKeyOnPreparedStatement(pStmt, key, 1);

            final ResultSet rs = this.dbResourceAgent.executeQuery(pStmt);

            final TransactionValidationTrackingRecord tvtr;
            // Only the first matching row is read. A found row yields a record constructed with
            // persisted set to true, so a later saveTrackingRecord updates that row.
            if (rs.next()) {
                final Timestamp tvrLastRunOn = rs.getTimestamp(TransactionValidationDatabaseManager.LAST_TIME_RUN);
                final String pageOfInterest = rs.getString(TransactionValidationDatabaseManager.PAGE_LAST_UPDATED);
                final int numIssuesTrackedInLastTVR = rs.getInt(TransactionValidationDatabaseManager.NUM_ISSUES);
                final Timestamp lastImpactfulChangeOn = rs.getTimestamp(TransactionValidationDatabaseManager.LAST_IMPACTFUL_CHANGE_ON);
                final String pageTVRLastRunOn = rs.getString(TransactionValidationDatabaseManager.PAGE_TVR_RUN_ON);
                tvtr = new TransactionValidationTrackingRecord(key, tvrLastRunOn, pageOfInterest, true, numIssuesTrackedInLastTVR,
                        lastImpactfulChangeOn, pageTVRLastRunOn);

            } else {
                // When no row exists yet for this key and locale, a record is built from the key
                // alone, so callers always receive a non-null record.
                tvtr = new TransactionValidationTrackingRecord(key);
            }

            return tvtr;
        } catch (final SQLException sqlException) {
            ExceptionLogger.log(sqlException, this.getClass(), "loadTrackingRecord");
            throw APException.create(sqlException);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
        }

    }

    /**
     * Gets the tracker insert statement.
     *
     * @return the tracker insert statement
     */
    private static String getTrackerInsertStatement() {

        // Builds an INSERT into tvr_tracker over tvr_tracker_id plus TRACKER_COLUMN_NAME_LIST.
        // saveTrackingRecord binds seven values to it: the key, then the six listed columns in
        // order.
        return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(BaseDBProvider
                .buildInsertStatement(
                        TransactionValidationDatabaseManager.TVR_TRACKER_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_TRACKER_ID,
                        TransactionValidationDatabaseManager.TRACKER_COLUMN_NAME_LIST));

    }

    /**
     * Gets the tracker update statement.
     *
     * @return the tracker update statement
     */
    private static String getTrackerUpdateStatement() {

        // The update column list leaves out locale_id; the locale instead restricts the row
        // through the appended locale clause. saveTrackingRecord binds the five values first and
        // the key after them.
        final StringBuilder sqlStatement = new StringBuilder(BaseDBProvider.buildUpdateStatement(
                TransactionValidationDatabaseManager.TVR_TRACKER_TABLENAME,
                TransactionValidationDatabaseManager.TVR_TRACKER_ID,
                TransactionValidationDatabaseManager.TRACKER_UPDATE_COLUMN_NAME_LIST));

        sqlStatement.append(TransactionValidationDatabaseManager.getLocaleWhereClause());
        return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(sqlStatement.toString());
    }

    /**
     * Gets the tracking table select statement.
     *
     * @return the tracking table select statement
     */
    private String getTrackingTableSelectStatement() {

        // Selects the TRACKER_COLUMN_NAME_LIST columns by key. loadTrackingRecord reads them back
        // by column name, so their order here does not affect it.
        final StringBuilder sqlStatement = new StringBuilder(BaseDBProvider.buildSelectStatement(
                TransactionValidationDatabaseManager.TVR_TRACKER_TABLENAME,
                TransactionValidationDatabaseManager.TVR_TRACKER_ID,
                TransactionValidationDatabaseManager.TRACKER_COLUMN_NAME_LIST));

        sqlStatement.append(TransactionValidationDatabaseManager.getLocaleWhereClause());

        return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(sqlStatement.toString());
    }

    /**
     * Gets the locale where clause.
     *
     * @return the locale where clause
     */
    private static String getLocaleWhereClause() {

        // Produces " AND locale_id = ${locale_id}". It relies on the built statement already
        // having a key condition to join with AND. It adds a named token rather than a ?
        // placeholder, and none of its callers binds a value for it. It is used by the tracker
        // update, the tracker select, the whole-key results delete and the results select.
        final StringBuilder whereClause = new StringBuilder(" AND ");

        whereClause.append(TransactionValidationDatabaseManager.LOCALE_ID);
        whereClause.append(" = ${");
        whereClause.append(TransactionValidationDatabaseManager.LOCALE_ID);
        whereClause.append("}");

        return whereClause.toString();
    }

    /**
     * Track the page that was last updated using the TVTR.
     *
     * @param dbResourceAgent the database resource agent
     * @param key the key
     * @param updatePage the updated page
     * @param menuController the menu controller
     * @param existingTVTR the existing TVTR
     * @param dataManager the data manager
     * @param dataAccessType the data access type
     * @param command the command
     * @return the new TVTR
     * @throws APException for database-related problems
     */
    public static TransactionValidationTrackingRecord trackPageLastUpdated(
            final DatabaseResourceAgent dbResourceAgent,
            final Id key,
            final Page updatePage,
            final MenuController menuController,
            final TransactionValidationTrackingRecord existingTVTR,
            final DataManager dataManager,
            final int dataAccessType,
            final APCommand command) throws APException {

        final PerfObject perfObject = PerfObjectCollector.startNew(TransactionValidationDatabaseManager.class.getName() + ".trackPageLastUpdated");

        try {

            final String updatePageId = updatePage.getId();
            // existingTVTR must not be null, because its last-updated page is the reference point
            // for the movement computed below.
            final String mostRecentlyTrackedPage = existingTVTR.getPageOfInterestLastUpdated();
            final APDataCollection apData = dataManager.getAPDataCollection();

            final Transaction transaction = updatePage.getOwningTransaction();
            final List<String> allPages = transaction.getAllPageIds();

            // Positions are indexes into the transaction's full page list. An unknown current page
            // falls back to -1 and an unknown tracked page to Integer.MIN_VALUE. With pages [A, B,
            // C, D], current page C and tracked page A, movement is 2 - 0 = 2.
            final int positionOfCurrentPage = Transaction.positionInTransaction(updatePageId, allPages, -1);
            final int positionOfMostRecentlyTrackedPage = Transaction.positionInTransaction(mostRecentlyTrackedPage, allPages,
                    Integer.MIN_VALUE);

            // positionOfMostRecentlyTrackedPage is MIN_VALUE when the tracked page is not found in the transaction
            int movement = positionOfCurrentPage - positionOfMostRecentlyTrackedPage;
            // The override is needed because subtracting MIN_VALUE overflows. With the current
            // page at position 2, 2 - MIN_VALUE wraps to -2147483646, which would read as a large
            // backward move instead of an unknown one.
            if (positionOfMostRecentlyTrackedPage == Integer.MIN_VALUE) {
                movement = Integer.MIN_VALUE;
            }

            // some special treatment for the movement value if being invoked from the roster Save Command
            if (updatePage.isRoster() && (command.isButtonPressed("Save")) && (dataAccessType == IWebsharedConstants.DATA_ACCESS_NO_CHANGE)
                    && (movement != Integer.MIN_VALUE)) {

                // saving a roster item does not by itself count as moving forward to this page
                --movement;
            }

            // The event type is derived from the page and the data access type. It goes into the
            // context together with the movement and the existing record, and the transaction's
            // own IPageTracker works from that context.
            final APCommandProcess.EventType eventType = APCommandProcess.EventType.create(updatePage, dataAccessType);
            final IPageTracker tracker = transaction.getPageTracker();
            final IPageTracker.Context context = new IPageTracker.Context(updatePage, key, positionOfCurrentPage, allPages, movement,
                    dataManager, apData, eventType, menuController, existingTVTR);
            // Unlike the movement adjustment above, this flag is set for any roster Save, whatever
            // the data access type.
            if (updatePage.isRoster() && (command.isButtonPressed("Save"))) {
                context.setIsRosterEditSave(true); // hint to the IPageTracker
            }
            // A null result from the tracker means nothing is written and the existing record is
            // returned unchanged.
            TransactionValidationTrackingRecord newTVTR = tracker.track(context);

            // Downstream rosters are invalidated only when a new record was produced. The save
            // goes through a manager built on the caller's resource agent rather than a fresh one.
            if (newTVTR != null) {
                // invalidate rosters
                tracker.invalidateDownstreamRosters(context);
                final TransactionValidationDatabaseManager mgr = new TransactionValidationDatabaseManager(dbResourceAgent);
                mgr.saveTrackingRecord(newTVTR);
            } else {
                newTVTR = existingTVTR;
            }

            // The level check skips building the record's string form unless FINE logging is
            // enabled.
            if (TransactionValidationDatabaseManager.LOGGER.isLoggable(Level.FINE)) {
                TransactionValidationDatabaseManager.LOGGER.fine(
                        "TVR tracking record: " + newTVTR.toString());
            }

            return newTVTR;
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Persist the validation results in the list of results.
     *
     * @param tvr the transaction validation report
     * @param key the key
     * @return the number of issues found
     * @throws SQLException for database-related problems
     * @throws APException for database-related problems
     */
    private int persistValidationResults(final TransactionValidationReport tvr, final Id key) throws SQLException, APException {

        // One INSERT statement is prepared and reused for every result. The key (1) and the locale
        // (2) are bound once and stay set, as JDBC parameters do between executions, while
        // parameters 3 to 10 are rebound before each executeUpdate.
        final String insertStatement = TransactionValidationDatabaseManager.getResultsInsertStatement();
        final PreparedStatement pStmt = this.dbResourceAgent.getPreparedStatement(insertStatement);

        TransactionValidationDatabaseManager.setKeyOnPreparedStatement(pStmt, key, 1);
        pStmt.setInt(2, Locales.get().getLocaleId(this.dbResourceAgent).intValue());

        int numIssuesFound = 0;

        // apData and the index manager are needed only to turn each roster path into its
        // id-predicate form before storage; loadTVR reverses this with convertToIndexForm.
        final APDataCollection apData = tvr.getTransactionValidationManager().getAPDataCollection();
        final IndexManager indexManager = tvr.getTransactionValidationManager().getDataManager().getIndexManager();

        // Every individual result counts as one issue, so the returned number equals the number of
        // rows inserted. Results lists that are all empty give 0.
        for (final ValidationResults results : tvr.getResults()) {
            for (final ValidationResult result : results.getResults()) {
                numIssuesFound++;
                final DataEntityIdentity dataEntityId = result.getEntityId();
                final CompoundKey fieldKey = dataEntityId.getEntityKey();

                // The 1-based parameter index matches the position in
                // TVR_RESULTS_ALL_COLUMN_NAME_LIST: 3 is validation_text, 4 is
                // entity_compound_key, 6 is field_roster_index, and so on up to 10 for page_id.
                // That list, including the id column, is passed with each index, so keep the two
                // aligned if columns change.
                TransactionValidationDatabaseManager.DATABASE_AGENT.safeSetString(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_RESULTS_ALL_COLUMN_NAME_LIST,
                        pStmt,
                        3,
                        result.getValidationMessageText());
                // The compound key is stored as a string. loadTVR rebuilds it with '/' as the
                // separator and uses the sub-key count to tell field results from other results.
                TransactionValidationDatabaseManager.DATABASE_AGENT.safeSetString(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_RESULTS_ALL_COLUMN_NAME_LIST,
                        pStmt,
                        4,
                        fieldKey.asString());
                pStmt.setInt(5, result.getValidationCategory());

                String rosterPath = dataEntityId.getEntityRosterPath();
                // Roster paths are stored in id-predicate form. removeTVR compares
                // field_roster_index with the path it is given as text, so callers there must pass
                // the same form.
                rosterPath = indexManager.convertToIdPredicateForm(Index.NULL, apData, rosterPath).getElementPath();

                TransactionValidationDatabaseManager.DATABASE_AGENT.safeSetString(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_RESULTS_ALL_COLUMN_NAME_LIST,
                        pStmt,
                        6,
                        rosterPath);

                // field then gives a value
                // page gives you the element label and id
                final DataContainer dataContainer = results.getDataContainer();
                String fieldValue = null;
                String entityLabel = null;
                // A stored value and label come only from four-part keys whose container is an
                // AggregateDataContainer. The field element is found on the container's page by
                // the key's field element id, and its current value is read from the HTML
                // container under that element's id.
                if (fieldKey.numSubKeys() == 4) {
                    // It's a field validation rule:
                    if (dataContainer instanceof AggregateDataContainer) {
                        final AggregateDataContainer aggregateDataContainer = (AggregateDataContainer) dataContainer;
                        final HTMLDataContainer htmlDataContainer = aggregateDataContainer.getHTMLDataContainer();
                        final BaseElement fieldElement = aggregateDataContainer.getPage().getBaseElement(fieldKey.getFieldElementId());
                        fieldValue = htmlDataContainer.getStringValue(fieldElement.getId());
                        entityLabel = fieldElement.getLabel();
                    }
                }

                // A missing value or label is written as an empty string rather than NULL.
                if (null == fieldValue) {
                    fieldValue = "";
                }
                if (null == entityLabel) {
                    entityLabel = "";
                }

                TransactionValidationDatabaseManager.DATABASE_AGENT.safeSetString(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_RESULTS_ALL_COLUMN_NAME_LIST,
                        pStmt,
                        7,
                        fieldValue);

                TransactionValidationDatabaseManager.DATABASE_AGENT.safeSetString(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_RESULTS_ALL_COLUMN_NAME_LIST,
                        pStmt,
                        8,
                        entityLabel);

                TransactionValidationDatabaseManager.DATABASE_AGENT.safeSetString(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_RESULTS_ALL_COLUMN_NAME_LIST,
                        pStmt,
                        9,
                        result.getRuleId());

                // page_id comes from the entity key; loadTVR orders and groups the rows on this
                // column.
                TransactionValidationDatabaseManager.DATABASE_AGENT.safeSetString(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TransactionValidationDatabaseManager.TVR_RESULTS_ALL_COLUMN_NAME_LIST,
                        pStmt,
                        10,
                        fieldKey.getPageId());

                // Each result is a separate insert. A SQLException propagates to saveTVR, which
                // calls rollback on the agent after the earlier delete and any rows already
                // inserted.
                pStmt.executeUpdate();

            }
        }
        return numIssuesFound;
    }

    /**
     * Save the results of the {@link TransactionValidationReport} to the database and updates the provided TVTR with the number of issues found.
     *
     * @param key the key of the parent entity
     * @param tvr the transaction validation report to be saved
     * @param tvtrIn the TVTR to use; if null, it will be created, updated and returned
     * @return the tvtr updated
     * @throws APException if any database operation fails
     */
    public TransactionValidationTrackingRecord saveTVR(final Id key, final TransactionValidationReport tvr,
            final TransactionValidationTrackingRecord tvtrIn)
            throws APException {

        final PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".saveTVR");

        try {
            TransactionValidationTrackingRecord tvtr = tvtrIn;

            this.dbResourceAgent.getConnection(false);

            // All existing results for this key under the current locale are deleted first, so a
            // save replaces the previous set instead of adding to it. The delete runs for a clean
            // report too, which then leaves no rows at all.
            PreparedStatement pStmt = this.dbResourceAgent.getPreparedStatement(TransactionValidationDatabaseManager.getResultsDeleteStatement());

            TransactionValidationDatabaseManager.setKeyOnPreparedStatement(pStmt, key, 1);
            pStmt.executeUpdate();

            int numIssuesFound = 0;

            // A clean report skips the inserts and records 0 issues.
            if (!tvr.isClean()) {
                numIssuesFound = this.persistValidationResults(tvr, key);
            }

            // When no record is passed in, a new one for the key is stamped with the current time
            // as its last run. A record that is passed in keeps whatever last-run timestamp it
            // already has.
            if (tvtr == null) {
                tvtr = new TransactionValidationTrackingRecord(key);
                final APDate now = new APDate();
                tvtr.setTimestampTVRLastRun(now.getTimestamp());
            }

            // The issue count comes from the rows just written. saveTrackingRecord itself calls
            // commit and closeDatabaseResources before the commit below runs.
            tvtr.setNumIssuesInLastTVR(numIssuesFound);
            this.saveTrackingRecord(tvtr);

            this.dbResourceAgent.commit(this);

            return tvtr;
        } catch (final SQLException | APException exception) {
            this.dbResourceAgent.rollback(this);
            ExceptionLogger.log(exception, this.getClass(), "saveTVR");
            throw APException.create(exception);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }

    }

    /**
     * Gets the results delete statement.
     *
     * @return the results delete statement
     */
    private static String getResultsDeleteStatement() {
        // Deletes by tvr_results_id, plus the locale clause. This removes every result row for the
        // key in the current locale, across all pages.
        final StringBuilder sqlStatement = new StringBuilder(BaseDBProvider.buildDeleteStatement(
                TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                new String[] { TransactionValidationDatabaseManager.TVR_RESULTS_ID }));

        sqlStatement.append(TransactionValidationDatabaseManager.getLocaleWhereClause());
        return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(sqlStatement.toString());
    }

    /**
     * Gets the results insert statement.
     *
     * @return the results insert statement
     */
    private static String getResultsInsertStatement() {

        // Inserts tvr_results_id followed by TVR_RESULTS_COLUMN_NAME_LIST.
        // persistValidationResults binds the ten parameters in that order.
        final StringBuilder sqlStatement = new StringBuilder(
                BaseDBProvider.buildInsertStatement(
                        TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                        TVR_RESULTS_ID,
                        TVR_RESULTS_COLUMN_NAME_LIST));

        return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(sqlStatement.toString());

    }

    /**
     * Gets the results select statement.
     *
     * @param pages the pages to select, may be zero for all pages
     * @return the results select statement
     */
    private static String getResultsSelectStatement(final String... pages) {

        final StringBuilder sqlStatement = new StringBuilder(BaseDBProvider.buildSelectStatement(
                TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                TransactionValidationDatabaseManager.TVR_RESULTS_ID,
                TransactionValidationDatabaseManager.TVR_RESULTS_COLUMN_NAME_LIST));

        sqlStatement.append(TransactionValidationDatabaseManager.getLocaleWhereClause());

        // With no pages given, the whole report is selected. Otherwise one ? is appended per page;
        // for example, two pages give " AND page_id IN (?,?)", which loadTVR binds from index 2
        // onward, after the key.
        if (pages.length > 0) {
            sqlStatement.append(" AND ");
            sqlStatement.append(PAGE_ID);
            sqlStatement.append(" IN (");
            for (int ix = 0; ix < pages.length; ix++) {
                if (ix > 0) {
                    sqlStatement.append(',');
                }
                sqlStatement.append('?');
            }
            sqlStatement.append(')');
        }

        // loadTVR's grouping depends on this ordering: all rows of a page, and within a page all
        // rows of a roster index, must arrive together. Sorting by page_id does not give the
        // transaction's page order; loadTVR restores that order afterwards.
        sqlStatement.append(" ORDER BY page_id, field_roster_index ASC");

        return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(sqlStatement.toString());
    }

    /**
     * Load a TVR object from the database.
     *
     * @param key the key
     * @param transaction the top level transaction definition
     * @param tvm the transaction validation manager to use
     * @param pages the pages to load (may be zero for all pages)
     * @return the transaction validation report
     * @throws APException for database-related problems
     */
    public TransactionValidationReport loadTVR(final Id key, final Transaction transaction, final TransactionValidationManager tvm,
            final String... pages) throws APException {

        final PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".loadTVR");

        try {

            this.dbResourceAgent.getConnection(true);

            final PreparedStatement pStmt = this.dbResourceAgent.getPreparedStatement(TransactionValidationDatabaseManager.getResultsSelectStatement(
                    pages));

            // The key is parameter 1. Page ids follow from 2 in the order given, matching the
            // placeholders built from the same array.
            TransactionValidationDatabaseManager.setKeyOnPreparedStatement(pStmt, key, 1);

            int statementIndex = 2;
            for (final String page : pages) {
                pStmt.setString(statementIndex, page);
                statementIndex++;
            }

            final ResultSet resultSet = this.dbResourceAgent.executeQuery(pStmt);

            // Control-break state: the previous row's page and roster index detect group
            // boundaries. The aggregate containers of the current page are collected until that
            // page ends.
            String prevPageId = null;
            String prevRosterIndex = null;
            final List<AggregateDataContainer> aggregateDataContainers = new java.util.ArrayList<>();
            AggregateDataContainer currentAggregateContainer = null;

            // Pages and page data containers are keyed by page id, then put back into the
            // transaction's page order at the end.
            final Map<String, Page> pagesValidated = new HashMap<>();
            final Map<String, PageDataContainer> pageDataContainers = new HashMap<>();
            HTMLDataContainer htmlDataContainer = null;
            ValidationResults vrs = null;
            Page currentPage = null;

            // The report is created in FROM_PERSISTED_FORM mode and receives its source data
            // container only after all rows have been read.
            final TransactionValidationReport tvr = new TransactionValidationReport(tvm, TransactionValidationReport.CreationMode.FROM_PERSISTED_FORM);

            final APDataCollection apData = tvr.getTransactionValidationManager().getAPDataCollection();
            final IndexManager indexManager = tvr.getTransactionValidationManager().getDataManager().getIndexManager();

            while (resultSet.next()) {
                final String validationText = resultSet.getString(VALIDATION_TEXT);
                // The stored key is split on '/'. Four sub-keys mark a field result, whose saved
                // field value is restored further down.
                final CompoundKey entityKey = new CompoundKey(resultSet.getString(ENTITY_COMPOUND_KEY), "/");
                final int validationCategory = resultSet.getInt(VALIDATION_CATEGORY);
                final String currentRosterIndex = resultSet.getString(FIELD_ROSTER_INDEX);
                final String fieldValue = resultSet.getString(FIELD_VALUE);
                final String ruleId = resultSet.getString(RULE_ID);
                final String currentPageId = resultSet.getString(PAGE_ID);

                boolean breakInAggregate = false;

                final boolean isField = entityKey.numSubKeys() == 4;

                // For page we check for changes in the prevPageId against current value:
                if (breakInValue(prevPageId, currentPageId)) {
                    breakInAggregate = true;
                    if (currentPage != null) {
                        this.processBreakInPage(pageDataContainers, aggregateDataContainers, currentPage, htmlDataContainer,
                                tvm.apDataSource.getName());
                    }
                    currentPage = TransactionDefinitionManager.getPage(entityKey.getTransactionId(), currentPageId);
                    pagesValidated.put(currentPageId, currentPage);
                }

                // Within a page, a new group starts when the roster index changes, or when the
                // current group reports that it already has a result for this entity key.
                if (!breakInAggregate) {
                    breakInAggregate = breakInValue(prevRosterIndex, currentRosterIndex);
                    if (!breakInAggregate && (vrs != null)) {
                        if (vrs.hasExistingValidationResultForKey(entityKey)) {
                            breakInAggregate = true;
                        }
                    }
                }

                // A new group gets a fresh ValidationResults, HTML container and aggregate
                // container; the previous group's container is detached first. A first row that
                // carries a page id always breaks here, because prevPageId starts as null, so vrs
                // and currentPage are set before they are used.
                if (breakInAggregate) {
                    if (vrs != null) {
                        vrs.setDataContainer(null, true);
                    }

                    vrs = new ValidationResults(null);
                    tvr.addResults(vrs);

                    htmlDataContainer = new HTMLDataContainer();

                    // A roster group with a stored index converts it from id-predicate form back
                    // to index form and binds the container to the page's data source. Otherwise a
                    // plain container wraps the HTML container.
                    if (currentPage.isRoster() && (currentRosterIndex != null)) {
                        final int[] rosterIndices = indexManager.convertToIndexForm(Index.NULL, apData, currentRosterIndex).getIdArray();
                        currentAggregateContainer = new AggregateDataContainer(htmlDataContainer, rosterIndices, currentPage.getDataSource());
                    } else {
                        currentAggregateContainer = new AggregateDataContainer(htmlDataContainer);
                    }
                    currentAggregateContainer.setPage(currentPage);

                    aggregateDataContainers.add(currentAggregateContainer);

                    htmlDataContainer.setPage(currentPage);
                    vrs.setDataContainer(currentAggregateContainer, false);
                }

                vrs.addResult(entityKey, validationCategory, validationText, ruleId);

                // The saved value is put back under the element's id. If the field is not found on
                // the page, its value is skipped, but its result has already been added.
                if (isField) {
                    final BaseElement fieldElement = currentPage.getBaseElement(entityKey.getFieldElementId());
                    if (fieldElement != null) {
                        final String fieldId = fieldElement.getId();

                        htmlDataContainer.setValue(fieldId, fieldValue, fieldElement);
                    }
                }

                prevPageId = currentPageId;
                prevRosterIndex = currentRosterIndex;
            }

            // After the loop, the last group is detached and the last page is closed, because no
            // later break will do it. With no rows, neither step runs and the report stays empty.
            if (vrs != null) {
                vrs.setDataContainer(null, true);
            }
            if (currentPage != null) {
                this.processBreakInPage(pageDataContainers, aggregateDataContainers, currentPage, htmlDataContainer, tvm.apDataSource.getName());
            }

            // Walking the transaction's page list puts the validated pages and their containers in
            // transaction order instead of the page_id order of the query. Pages without results
            // are left out.
            final List<String> allPageIds = transaction.getAllPageIds();

            final List<Page> allPagesValidated = new ArrayList<>();
            final List<PageDataContainer> pageDataContainersValidated = new ArrayList<>();
            for (final String pageId : allPageIds) {
                final Page validatedPage = pagesValidated.get(pageId);
                if (validatedPage != null) {
                    allPagesValidated.add(validatedPage);
                }
                final PageDataContainer pageDataContainerValidated = pageDataContainers.get(pageId);
                if (pageDataContainerValidated != null) {
                    pageDataContainersValidated.add(pageDataContainerValidated);
                }
            }

            final Page[] pagesValidatedArray = ArrayHelper.copyToArray(allPagesValidated, Page.class);
            final PageDataContainer[] pageDataContainersValidatedArray = ArrayHelper.copyToArray(pageDataContainersValidated, PageDataContainer.class);

            // The transaction container covers only pages that had results, and it becomes the
            // report's source data container.
            final TransactionDataContainer tdc = new TransactionDataContainer(tvm.getDataManager(), tvm.getDataManager().getAPDataCollection(),
                    transaction, pagesValidatedArray);
            tdc.setPageDataContainers(pageDataContainersValidatedArray);

            tvr.setSourceDataContainer(tdc);
            return tvr;

        } catch (final SQLException sqlException) {
            ExceptionLogger.log(sqlException, this.getClass(), "loadTVR");
            throw APException.create(sqlException);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }
    }

    /**
     * Check to see if two values are equal.
     *
     * @param prevValue the previous value
     * @param currentValue the current value
     * @return true, if the values are not equal
     */
    private static boolean breakInValue(final String prevValue, final String currentValue) {

        // Returns true when the value differs from the previous row's value, which marks a control
        // break.
        return !EqualityChecker.areEqual(prevValue, currentValue);
    }

    /**
     * Process break in page.
     *
     * @param pageDataContainers the page data containers
     * @param aggregateDataContainers the aggregate data containers
     * @param currentPage the current page
     * @param htmlDataContainer the HTML data container
     * @param apDataName the AP data name
     */
    private void processBreakInPage(
            final Map<String, PageDataContainer> pageDataContainers,
            final List<AggregateDataContainer> aggregateDataContainers,
            final Page currentPage, final HTMLDataContainer htmlDataContainer, final String apDataName) {
        PageDataContainer pdc = null;
        // A roster page builds its container from every aggregate container gathered for the page,
        // using the repeating-level count an IdIterator finds over the page's data source path.
        // Other pages use only the HTML container passed in.
        if (currentPage.isRoster()) {
            final AggregateDataContainer[] adcArray = ArrayHelper.copyToArray(aggregateDataContainers, AggregateDataContainer.class);
            final IdIterator idIter = new IdIterator(new ElementPathExpression(currentPage.getDataSource()), apDataName);
            pdc = new PageDataContainer(currentPage.getRosterPageElement(), currentPage.getDataSource(), currentPage,
                    idIter.numberOfRepeatingLevels(), adcArray);
        } else {
            pdc = new PageDataContainer(currentPage, htmlDataContainer);
        }

        // The list is cleared after use, so the aggregate containers of the next page start from
        // empty.
        pageDataContainers.put(currentPage.getId(), pdc);
        aggregateDataContainers.clear();
    }

    /**
     * Gets the results delete statement by TVR index.
     *
     * @param rosterPath the index where validation results should be deleted
     * @return the results delete statement
     */
    private static String getResultsDeleteStatement(final String rosterPath) {

        // An empty or null roster path deletes the page's results for the key at every roster
        // index; otherwise only rows with that exact field_roster_index are deleted. Unlike the
        // whole-key delete, neither form appends the locale clause.
        if (StringUtilities.isEmpty(rosterPath)) {
            return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(BaseDBProvider.buildDeleteStatement(
                    TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                    new String[] { TransactionValidationDatabaseManager.TVR_RESULTS_ID, PAGE_ID }));
        }
        return TransactionValidationDatabaseManager.databaseAgent.normalizeSQLStatement(BaseDBProvider.buildDeleteStatement(
                TransactionValidationDatabaseManager.TVR_RESULTS_TABLENAME,
                new String[] { TransactionValidationDatabaseManager.TVR_RESULTS_ID, PAGE_ID, FIELD_ROSTER_INDEX }));
    }

    /**
     * For a given TVR_RESULTS_ID and PAGE and optionally ROSTER_INDEX, this will remove any validation results.
     *
     * @param key the key
     * @param currentPage the page that needs to have the results removed
     * @param rosterPath the current roster index to be processed, may be null or empty to remove results on all indexes of the page
     * @return the number of results deleted, 0 if nothing was deleted
     * @throws APException for database related problems
     */
    public int removeTVR(final Id key, final Page currentPage, final String rosterPath) throws APException {

        final PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".removeTVR");

        try {
            this.dbResourceAgent.getConnection(false);

            final PreparedStatement pStmt = this.dbResourceAgent.getPreparedStatement(TransactionValidationDatabaseManager.getResultsDeleteStatement(
                    rosterPath));
            // Bindings follow the column order of the chosen delete: the key, then the page id,
            // then the roster index at 3 only when a roster path was given.
            TransactionValidationDatabaseManager.setKeyOnPreparedStatement(pStmt, key, 1);
            pStmt.setString(2, currentPage.getId());
            if (!StringUtilities.isEmpty(rosterPath)) {
                pStmt.setString(3, rosterPath);
            }

            // The count comes from the agent's executeUpdate, so 0 means no rows matched.
            final int recordsDeleted = this.dbResourceAgent.executeUpdate(pStmt);

            this.dbResourceAgent.commit(this);
            return recordsDeleted;
        } catch (final SQLException sqlException) {
            ExceptionLogger.log(sqlException, this.getClass(), "removeTVR");
            throw new APException(sqlException);
        } finally {
            this.dbResourceAgent.closeDatabaseResources(this);
            perfObject.stop();
        }

    }

}
