package com.quatator.preconditions;

import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.util.Properties;

/**
 * The manager for preconditictions that handles database interaction.
 */
public class PreConditionsDBManager extends APDOMDBManager {

    /**
     * Used both for statement substitution and by getTableName. Changing it moves every statement
     * to another table.
     */
    private static final String TABLE_NAME = "preconditions";
    private static final String PRECONDITION_INSERT_STATEMENT;
    private static final String PRECONDITION_INSERTSTATEMENT_INCLUDING_ORIGINAL_DOCUMENT;
    private static final String PRECONDITION_UPDATE_STATEMENT;
    private static final String PRECONDITION_DELETE_STATEMENT;
    private static final String PRECONDITION_SELECT_STATEMENT;
    static {
        Properties props = new Properties();
        props.setProperty("tableName", TABLE_NAME);
        PRECONDITION_INSERT_STATEMENT = AppProperties.checkForSubstitutions(INSERT_STATEMENT_TEMPLATE, props);
        PRECONDITION_INSERTSTATEMENT_INCLUDING_ORIGINAL_DOCUMENT = AppProperties.checkForSubstitutions(INSERT_STATEMENT_FOR_POLICY_CHANGE_TRANSACTIONS_TEMPLATE, props);
        PRECONDITION_UPDATE_STATEMENT = AppProperties.checkForSubstitutions(UPDATE_STATEMENT_TEMPLATE, props);
        PRECONDITION_DELETE_STATEMENT = AppProperties.checkForSubstitutions(DELETE_STATEMENT_TEMPLATE, props);
        PRECONDITION_SELECT_STATEMENT = AppProperties.checkForSubstitutions(SELECT_STATEMENT_TEMPLATE, props);
    }

    /**
     * Constructor. Creates a DatabaseResourceAgent for the persistor.
     *
     * @throws APException thrown if there was some problem supplying the database
     * resource agent.
     */
    public PreConditionsDBManager() throws APException {
        super();
    }

    /**
     * Constructor. Creates a DatabaseResourceAgent for the persistor with the
     * specified connection type
     *
     * @param connectionType Connection Type (@ref IDatabaseConstants) the
     * connection type.
     * @throws APException thrown if there was some problem supplying the
     * database resource agent.
     */
    public PreConditionsDBManager(int connectionType) throws APException {
        super(connectionType);
    }

    /**
     * Constructor. Uses the database connection specified.
     *
     * @param dbConnection the database connection to use
     * @throws APException thrown if there was some problem supplying the
     * database resource agent.
     */
    public PreConditionsDBManager(Connection dbConnection) throws APException {
        // PreConditionsStore uses this constructor and closes the manager in a finally block after
        // each read or persist.
        super(dbConnection);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getInsertStatement() {
        return PRECONDITION_INSERT_STATEMENT;
    }

    @Override
    protected String getInsertStatementIncludingOriginalDocument() {
        return PRECONDITION_INSERTSTATEMENT_INCLUDING_ORIGINAL_DOCUMENT;
    }

    @Override
    protected String getUpdateStatement() {
        return PRECONDITION_UPDATE_STATEMENT;
    }

    @Override
    protected String getDeleteStatement() {
        return PRECONDITION_DELETE_STATEMENT;
    }

    @Override
    protected String getSelectStatement() {
        return PRECONDITION_SELECT_STATEMENT;
    }

}
