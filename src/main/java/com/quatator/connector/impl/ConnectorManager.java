package com.quatator.connector.impl;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.IConnector;
import com.quatator.connector.IConnectorManager;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Outcome;
import com.quatator.data.DataManager;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.Page;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.webshared.ControlData;

import java.sql.SQLException;

/**
 * Base connector manager that lets connectors
 * perform validation, corrections and persistance.
 */

public abstract class ConnectorManager implements IConnectorManager {
    /**
     * Connector Processor we ran from.
     */
    protected IConnectorProcessor connectorProcessor;
    
    /**
    * The messages produced by this connector.
    */
    protected MessageMap messageMap = new MessageMap();
    
    /**
     * The config for this connector - server side.
     */
    private IConnector connector;

    
    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#execute(com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public abstract Outcome execute(ConnectorDataBundle dataBundle) throws APException;

    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#messagesAvailable()
     */
    @Override
    public boolean messagesAvailable(String type) {
        // Reports only this connector's own messages, not the collated set.
        return messageMap.messagesAvailable(type);
    }
    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#postProcess(com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public abstract boolean postProcess(ConnectorDataBundle dataBundle);

    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#rollback(com.quatator.data.DataManager, com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public void rollback(DataManager dataMgr, ConnectorDataBundle dataBundle) {
        // Subclasses that hold resources beyond the data manager override this.
        dataMgr.rollback(false);
    }

    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#getMessageMap()
     */
    @Override
    public MessageMap getMessageMap() {
        // Returns the live map; the processor filters and flushes it in place, so those changes
        // affect this connector's messages.
        return messageMap;
    }

    /**
     * (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#setConnector(com.quatator.connector.IConnector)
     */
    @Override
    public void setConnector(IConnector connector) {
        // getConnector returns null until this is called.
        this.connector = connector;
    }
    
    /**
     * The processor running this connector.
     * @param cp The processor.
     */
    @Override
    public void setConnectorProcessor(IConnectorProcessor cp) {
        // connectorProcessor stays null until this is called, so subclasses must not use it
        // earlier.
        connectorProcessor = cp;
    }
    
    /**
     * Get the connector configuration.
     * @return The configuration.
     */
    protected IConnector getConnector() {
        return connector;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.connector.IConnectorManager#interpretPresenceOfErrorMessagesAsErrorCondition()
     */
    @Override
    public boolean interpretPresenceOfErrorMessagesAsErrorCondition() {
        return true;
    }

    /**
     * Run the transaction validation on the page data.
     *
     * @param dataBundle
     *            The bundle from which we get the data from which the data container
     *            is instantiated.
     * @return The transaction validation report from the run.
     * @throws APException
     *             on an error that needs reporting.
     */
    protected TransactionValidationReport runTransactionValidation(ConnectorDataBundle dataBundle) throws APException {

        DataManager dataManager = dataBundle.getDataManager();
        // scope the page to include the entire transaction
        Page page = dataBundle.getPage();
        APDataCollection dataCollection = dataBundle.getDataCollection();
        // Built over the page's owning transaction so validation covers the whole transaction, not
        // just this page.
        TransactionDataContainer sourceDataContainer = new TransactionDataContainer(dataManager, dataCollection, page.getOwningTransaction());

        // run the transaction validation
        TransactionValidationManager tvm = new TransactionValidationManager(sourceDataContainer.getDataManager(), sourceDataContainer.getDataSource());
        // If validation throws, the page scope below is not restored and the data manager stays
        // scoped to the transaction.
        TransactionValidationReport tvr = tvm.create(sourceDataContainer.getTransaction());

        // scope the data manager to the page again for further processing
        dataManager.setPage(page);
        // The data manager was rescoped to the page just before returning, so later work sees page
        // scope again.
        return tvr;
    }

    /**
     * Run the data corrections on the data of a particular page scope.
     *
     * @param dataBundle The dataBundle, passed in.
     * @param tvr The transaction validation report.
     * @return The transaction correction report from the run.
     * @throws APException
     *             on an error that needs reporting.
     */
    protected TransactionCorrectionReport runDataCorrections(ConnectorDataBundle dataBundle, TransactionValidationReport tvr) throws APException {
        // Corrections are made but the report is not persisted.
        return runDataCorrections(dataBundle, tvr, false);
    }

    /**
     * Run the data corrections on the data of a particular page scope.
     *
     * @param dataBundle
     *            The dataBundle, passed in.
     * @param tvr
     *            The transaction validation report.
     * @param persistTCR
     *            Persist the transaction correction results.
     * @return The transaction correction report from the run.
     * @throws APException
     *             on an error that needs reporting.
     */
    protected TransactionCorrectionReport runDataCorrections(ConnectorDataBundle dataBundle, TransactionValidationReport tvr, boolean persistTCR) throws APException {

        DataManager dataManager = dataBundle.getDataManager();
        ISecurityProfile securityProfile = dataManager.getSecurityProfile();
        // run the corrections

        CorrectionOfficer correctionOfficer = new CorrectionOfficer(tvr.getSourceDataContainer(), null);
        // Requires the data manager to have a security profile with a subject; its login id is
        // passed with the corrections.
        correctionOfficer.makeCorrections(tvr, securityProfile.getSubject().getLoginId());

        // persist the audit records

        TransactionCorrectionReport tcr = correctionOfficer.getTransactionCorrectionReport();
        // Persisted only when requested, a report exists and it holds at least one audit; an empty
        // report writes nothing.
        if (persistTCR && tcr != null && tcr.getCorrectiveActionAudits().length > 0) {
            persistTCR(dataBundle, tcr);
        }
        return tcr;
    }

    /**
     * Persist the transaction correction report we have on the workitem.
     *
     * @param dataBundle
     *            The data bundle.
     * @param tcr
     *            The transaction correction report.
     * @throws APException
     *             on an error that needs reporting.
     */
    protected void persistTCR(ConnectorDataBundle dataBundle, TransactionCorrectionReport tcr) throws APException {
        TransactionCorrectionReportDBManager tcrManager = TransactionCorrectionReportDBManager.create();
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        // The report is stored against the work item id from the control data.
        try {
            ControlData controlData = dataBundle.getControlData();
            tcrManager.persist(dra.getConnection(false), controlData.getWorkItemId(), tcr);
            // Reached only if persist succeeds; a failure before this leaves the work uncommitted.
            dra.commit(this);
        } catch (SQLException sqlException) {
            ExceptionLogger.log(sqlException, getClass(), "persistTCR");
            // SQL failures are logged, then rethrown wrapped as APException.
            throw APException.create(sqlException);
        } finally {
            // Database resources are closed whether or not persist or commit succeeded.
            dra.closeDatabaseResources(this);
        }
    }

}
