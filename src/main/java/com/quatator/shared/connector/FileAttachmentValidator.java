package com.quatator.shared.connector;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.IConnector;
import com.quatator.connector.IConnectorManager;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Outcome;
import com.quatator.data.DataManager;
import com.quatator.shared.APException;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;

/**
 * Connector which performs validation on the Attachment title page.
 * Attachment filename and type are required.
 */
public class FileAttachmentValidator implements IConnectorManager {

    /**
     * Messages build up for the life of this instance and are read back through getMessageMap and
     * messagesAvailable.
     */
    protected final MessageMap messageMap = new MessageMap();

    private boolean validationSuccessful = true;

    /**
     * Method that performs the validation.
     */
    @Override
    public Outcome execute( final ConnectorDataBundle dataBundle ) throws APException {

        Integer accessType = dataBundle.getDataAccessType();

        // Only access types 1 and 2 are validated
        if( accessType.intValue() != IWebsharedConstants.DATA_ACCESS_TYPE_INSERT && accessType.intValue() != IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE ) {
            // Other access types add no messages and leave the validation result unchanged.
            return Outcome.CONDITIONS_NOT_MET;
        }

        HTMLDataContainer htmlDC = dataBundle.getHTMLDataContainer();

        String attachName = htmlDC.getStringValue( "FileAttachmentInfo.AttachmentFilename" );
        String docType = htmlDC.getStringValue( "FileAttachmentInfo.AttachmentTypeCd" );
        // A null or zero-length file name both count as missing; each missing field adds its own
        // error message.
        if( null == attachName || 0 == attachName.length() ) {
            messageMap.addMessage( "error", "Validation Rule", "", "The file attachment must have a file name." );
            validationSuccessful = false;
        }

        if( null == docType || 0 == docType.length() ) {
            messageMap.addMessage( "error", "Validation Rule", "", "The file attachment must have a document type." );
            validationSuccessful = false;
        }

        // The result is inverted on purpose: CONDITIONS_MET means errors were found, matching
        // interpretPresenceOfErrorMessagesAsErrorCondition returning true.
        return validationSuccessful ? Outcome.CONDITIONS_NOT_MET : Outcome.CONDITIONS_MET;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MessageMap getMessageMap() {
        return messageMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean messagesAvailable( String type ) {
        return messageMap.messagesAvailable( type );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean postProcess( ConnectorDataBundle dataBundle ) {
        // Post-processing succeeds only when no required field was reported missing.
        return validationSuccessful;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback( DataManager dataMgr, ConnectorDataBundle dataBundle ) {
        // Rolls back the data manager's pending work; the false argument is passed through
        // unchanged.
        dataMgr.rollback( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConnector( final IConnector connector ) {
        //  Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConnectorProcessor( final IConnectorProcessor connectorProcessor ) {
      //  Nothing to do
    }

    /**
     * {@inheritDoc}
     * <p>
     * For this manager, the presence of error messages signifies that the
     * condition of the execute method is met. As such, this method unconditionally returns
     * {@code true}.
     */
    @Override
    public boolean interpretPresenceOfErrorMessagesAsErrorCondition() {
        return true;
    }
}
