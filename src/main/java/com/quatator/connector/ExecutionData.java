package com.quatator.connector;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;

import java.util.logging.Logger;

/**
 * POJO Like class that holds information that can be used in message translation
 * to help determine whether a given connector/instruction should engage, how to 
 * decode SDK data, etc.
 */
public class ExecutionData {

	private static final Logger LOGGER = LoggingManager.getLogger(ExecutionData.class.getPackage().getName());

	/**
	 * Action's arrays are built from these codes, so they must stay distinct. Code 99 is the
	 * fallback when nothing else matches.
	 */
	public static final int RUNTIME_ACTION_DISPLAY = 1;
	public static final int RUNTIME_ACTION_PROCESS_CONTINUE = 2;
	public static final int RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT = 3;
	public static final int RUNTIME_ACTION_ROSTER_ADD = 4;
	public static final int RUNTIME_ACTION_ROSTER_COPY = 5;
	public static final int RUNTIME_ACTION_ROSTER_EDIT = 6;
	public static final int RUNTIME_ACTION_ROSTER_DELETE = 7;
	public static final int RUNTIME_ACTION_PROCESS_SAVE = 8;
	public static final int RUNTIME_ACTION_PROCESS_FINISH = 9;
	public static final int RUNTIME_ACTION_NON_STANDARD = 99;

	protected final static String SDK_DISPLAY = "Display";
	protected final static String SDK_PROCESS = "Process";
	protected final static String SDK_PROCESS_COPY = "ProcessCopy";
	protected final static String SDK_PROCESS_EDIT = "ProcessEdit";
	
	/*
	 *     Upload runtime actions.
	 */
	public final static int RUNTIME_ACTION_UPLOAD_REALTIMERATING = 10;
	public final static int RUNTIME_ACTION_UPLOAD_BRIDGE = 11;
	
	protected final boolean inPreValidationMode;
	protected final int runtimeAction;
	protected final boolean dataHasNotChanged;
	protected final boolean isUploadSituation;
	protected final String sdkMethodName;
	protected final String sdkButtonValue;
	protected final boolean isRosterDelete;
	protected final ConnectorDataBundle dataBundle;
	protected final boolean isUploadWriterMode;
	
	/**
	 * Constructor.
	 * 
	 * @param dataBundle the bundle of objects used to interact with the SDK.
	 * @param inPrevalidationMode true if processing is in prevalidation mode
	 */
	public ExecutionData(ConnectorDataBundle dataBundle, Boolean inPrevalidationMode) {
		// create passes exactly (bundle, Boolean) when building the class named in properties, so
		// any subclass used there needs a matching constructor.
		this.dataBundle = dataBundle;
		APCommand apCommand = (APCommand) dataBundle.get("APCOMMAND");
		isUploadSituation = apCommand.isUploadSituation();
		isUploadWriterMode = dataBundle.isUploadWriterMode();
		this.inPreValidationMode =  inPrevalidationMode;
		// METHOD must be present in the bundle, because the equals calls on a null method name
		// throw.
		sdkMethodName = dataBundle.getMethod();
		// The display side reads no button or delete flag. Its runtime action is a positive
		// UPLOAD_METHOD if one is present, otherwise DISPLAY.
		if (sdkMethodName.equals(ExecutionData.SDK_DISPLAY)){
			Integer uploadAction  = (Integer)dataBundle.get("UPLOAD_METHOD");
			if ( null != uploadAction
				 && uploadAction > 0){
				this.runtimeAction = (int)uploadAction;
			} else {
				this.runtimeAction = ExecutionData.RUNTIME_ACTION_DISPLAY;
			}
			sdkButtonValue = null;
			isRosterDelete = false;
	        dataHasNotChanged = false;
			return;
		}
        ControlData controlData = dataBundle.getControlData();
        int dataAccessType =  controlData.getIntValue("DATA_ACCESS_TYPE");
        // data access type 5 marks unchanged data
        if (dataAccessType == IWebsharedConstants.DATA_ACCESS_NO_CHANGE) {
            dataHasNotChanged = true;
        } else {
            dataHasNotChanged = false;
        }
		HTMLDataContainer htmlDataContainer =
				dataBundle.getHTMLDataContainer();
		// In upload writer mode, a non-empty UPLOAD_METHOD field replaces the NEXT button. This
		// lets determineRuntimeAction see names such as "RealtimeRating".
		String uploadMethodName = htmlDataContainer.getStringValue("UPLOAD_METHOD");
		if(isUploadWriterMode() && !StringUtilities.isEmpty(uploadMethodName)){
		    sdkButtonValue = uploadMethodName;
		}else{
		    sdkButtonValue = htmlDataContainer.getStringValue("NEXT");
		} 
		// isRosterDelete must be assigned before determineRuntimeAction runs, because that method
		// reads the field.
		String deleteFlag = htmlDataContainer.getStringValue("DELETE"); 
		isRosterDelete = AppProperties.determineTrueFalseValue(deleteFlag, false);
		this.runtimeAction = determineRuntimeAction(sdkMethodName,
				sdkButtonValue);
	}
	
	/**
	 * Determines if this request represents a display side request.
	 * @return true if the SDK method name is the display method
	 */
	public boolean isDisplaySide() {
		return this.sdkMethodName.equals(ExecutionData.SDK_DISPLAY);
	}
	
	public final boolean inPreValidationMode() {
		return inPreValidationMode;
	}
	
	/**
	 * On Process, the delete flag overrides any button. Button labels must match exactly, e.g.
	 * "Save and Exit". A null button value throws on a Process request.
	 */
	protected int determineRuntimeAction(String sdkMethodName,
			String sdkButtonValue) {
		if (sdkMethodName.equals(ExecutionData.SDK_PROCESS)) {
			if(isRosterDelete) {
				return ExecutionData.RUNTIME_ACTION_ROSTER_DELETE;
			}
			if (sdkButtonValue.equals("Continue")) {
				return ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE;
			}
			if (sdkButtonValue.equals("Add")) {
				return ExecutionData.RUNTIME_ACTION_ROSTER_ADD;
			}
			if (sdkButtonValue.equals("Save and Exit")) {
				return ExecutionData.RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT;
			}
			if (sdkButtonValue.equals("Save")) {
				return ExecutionData.RUNTIME_ACTION_PROCESS_SAVE;
			}
			if (sdkButtonValue.equals("Finish")) {
			    return RUNTIME_ACTION_PROCESS_FINISH;
			}
		}
		if (sdkMethodName.equals(ExecutionData.SDK_PROCESS_EDIT)) {
			return ExecutionData.RUNTIME_ACTION_ROSTER_EDIT;
		}
		if (sdkMethodName.equals(ExecutionData.SDK_PROCESS_COPY)) {
			return ExecutionData.RUNTIME_ACTION_ROSTER_COPY;
		}	
		// The upload checks apply to any method not matched above, but only in upload writer mode.
		// Everything else maps to NON_STANDARD.
		if (isUploadWriterMode() && 
		    sdkButtonValue.equals(Action.UploadRealTimeRating)) {
			return ExecutionData.RUNTIME_ACTION_UPLOAD_REALTIMERATING;
		}
		if (isUploadWriterMode() && 
            sdkButtonValue.equals(Action.UploadBridge)) {
            return ExecutionData.RUNTIME_ACTION_UPLOAD_BRIDGE;
        }
		return ExecutionData.RUNTIME_ACTION_NON_STANDARD;
	}
	
    public final boolean dataHasNotChanged() {
        return this.dataHasNotChanged;
    }

	/**
	 * Returns the upload situation flag taken from the command. See also
	 * {@link #isUploadWriterMode()}.
	 * 
	 * @return true if the command reports an upload situation
	 */
	public final boolean isUploadSituation() {
	    return this.isUploadSituation;
	}
	
	public final int getRuntimeAction() {
		return runtimeAction;
	}
	
	public final ConnectorDataBundle getDataBundle() {
	    return dataBundle;
	}
	
	public final String getSdkButtonValue() {
		return sdkButtonValue;
	}
	
	public final String getSdkMethodName() {
		return sdkMethodName;
	}
	
	public final boolean isRosterDelete() {
		return isRosterDelete;
	}
	
	public final boolean isUploadWriterMode() {
        return isUploadWriterMode;
    }
	
	/**
	 * Returns the connector execution data instance used during execution. 
	 * @param dataBundle The connector bundle of objects used when processing
	 * connectors and instructions
	 * @param inPrevalidationMode true if processing is in prevalidation mode
	 * @return The data execution instance
	 * @throws APException
	 */
	public static ExecutionData create(ConnectorDataBundle dataBundle, boolean inPrevalidationMode) throws APException {
		// The class comes from application.connector_execution_data_class_name and defaults to
		// ExecutionData itself.
		AppProperties props = AppProperties.getAppProperties();
		
		String connectorExecutionDataClassName = props.getStringProperty("application.connector_execution_data_class_name", ExecutionData.class.getName());
		return (ExecutionData)GenericFactory.create(connectorExecutionDataClassName, new Object[]{dataBundle,inPrevalidationMode});
	}
	

}
