/*
 * Turns action tags into sets of runtime action codes and decides whether a connector should run
 * for the current request. The create methods look up a tag in a shared static map. An unknown tag
 * can instead become a custom action keyed on the button text. shouldExecute then tests an
 * ExecutionData either by its runtime action code or by its SDK button value, depending on which
 * kind of Action was built. hasNonUploadUserActions applies the same lookup to a map of user
 * action values and reports whether any of them goes beyond the two upload codes.
 */
package com.quatator.connector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class Action {

    /**
     * Maps to the nine codes 1 through 9 for display, process and roster actions; the upload codes
     * 10 and 11 are not included, so "All" never matches an upload runtime action.
     */
    public final static String All = "All";    
    
    private final static String Display = "Display";
    private final static String Continue = "Continue";
    private final static String SaveAndExit = "SaveAndExit";
    private final static String Save = "Save";
    private final static String Finish = "Finish";
    private final static String ContinueSaveAndExit = "ContinueSaveAndExit";
    private final static String ContinueSave = "ContinueSave";
    private final static String RosterDisplay = "RosterDisplay";
    private final static String RosterAdd = "RosterAdd";
    private final static String RosterCopy = "RosterCopy";
    private final static String RosterEdit = "RosterEdit";
    private final static String RosterAddCopyEdit = "RosterAddCopyEdit";
    private final static String RosterDelete = "RosterDelete";
    private final static String RosterContinue = "RosterContinue";
    private final static String RosterSaveAndExit = "RosterSaveAndExit";
    private final static String RosterContinueSaveAndExit = "RosterContinueSaveAndExit";
    private final static String RosterAllExceptDelete = "RosterAllExceptDelete";
    /**
     * These two tags are public because ExecutionData compares the submitted button value against
     * them to choose the upload runtime action codes.
     */
    public final static String UploadRealTimeRating = "RealtimeRating";
    public final static String UploadBridge = "Bridge";
    public final static String AllUpload = "AllUpload";
    
    private static int[] ALL_ACTIONS = {
    	ExecutionData.RUNTIME_ACTION_DISPLAY, 
    	ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE, 
    	ExecutionData.RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT, 
    	ExecutionData.RUNTIME_ACTION_ROSTER_ADD,
    	ExecutionData.RUNTIME_ACTION_ROSTER_COPY,
    	ExecutionData.RUNTIME_ACTION_ROSTER_EDIT,
    	ExecutionData.RUNTIME_ACTION_ROSTER_DELETE,
    	ExecutionData.RUNTIME_ACTION_PROCESS_SAVE,
    	ExecutionData.RUNTIME_ACTION_PROCESS_FINISH,
    };
    private static int[] DISPLAY_ACTION = {
    	ExecutionData.RUNTIME_ACTION_DISPLAY, 
    };
    private static int[] CONTINUE_ACTION = {
    	ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE, 
    };
    private static int[] SAVE_AND_EXIT_ACTION = {
    	ExecutionData.RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT, 
    };
    private static int[] SAVE_ACTION = {
    	ExecutionData.RUNTIME_ACTION_PROCESS_SAVE, 
    };
    
    private static int[] FINISH_ACTION = {
    	ExecutionData.RUNTIME_ACTION_PROCESS_FINISH, 
    };
    private static int[] CONTINUE_SAVE_AND_EXIT_ACTIONS = {
    		ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE,
    		ExecutionData.RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT
    };
    
    private static int[] CONTINUE_AND_SAVE_ACTIONS = {
		ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE,
		ExecutionData.RUNTIME_ACTION_PROCESS_SAVE
    };
    /**
     * The roster display, continue and save-and-exit tags hold the same codes as their non-roster
     * counterparts, so both tags match the same runtime actions.
     */
    private static int[] ROSTER_DISPLAY_ACTION = 	{ExecutionData.RUNTIME_ACTION_DISPLAY};
    private static int[] ROSTER_ADD_ACTION = 		{ExecutionData.RUNTIME_ACTION_ROSTER_ADD};
    private static int[] ROSTER_COPY_ACTION =		{ExecutionData.RUNTIME_ACTION_ROSTER_COPY};
    private static int[] ROSTER_EDIT_ACTION =		{ExecutionData.RUNTIME_ACTION_ROSTER_EDIT};
    private static int[] ROSTER_ADD_COPY_EDIT_ACTIONS = {
		ExecutionData.RUNTIME_ACTION_ROSTER_ADD,
		ExecutionData.RUNTIME_ACTION_ROSTER_COPY,
		ExecutionData.RUNTIME_ACTION_ROSTER_EDIT,
    }; 
 
    private static int[] ROSTER_DELETE_ACTION =		{ExecutionData.RUNTIME_ACTION_ROSTER_DELETE};
    private static int[] ROSTER_CONTINUE_ACTION = 	{ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE};
    private static int[] ROSTER_SAVE_AND_EXIT_ACTION = {ExecutionData.RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT};
    private static int[] ROSTER_CONTINUE_SAVE_AND_EXIT_ACTIONS = {
		ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE,
		ExecutionData.RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT,
	};	
    
    private static int[] ROSTER_ALL_EXCEPT_DELETE_ACTIONS = {
    	ExecutionData.RUNTIME_ACTION_DISPLAY, 
    	ExecutionData.RUNTIME_ACTION_PROCESS_CONTINUE, 
    	ExecutionData.RUNTIME_ACTION_PROCESS_SAVE_AND_EXIT, 
    	ExecutionData.RUNTIME_ACTION_ROSTER_ADD,
    	ExecutionData.RUNTIME_ACTION_ROSTER_COPY,
    	ExecutionData.RUNTIME_ACTION_ROSTER_EDIT,   	
    };
    
    private static int[] UPLOAD_REALTIME_RATING_ACTIONS = {
    	ExecutionData.RUNTIME_ACTION_UPLOAD_REALTIMERATING, 
    };
    
    private static int[] UPLOAD_BRIDGE_ACTIONS = {
    	ExecutionData.RUNTIME_ACTION_UPLOAD_BRIDGE, 
    };
    
    private static int[] ALL_UPLOAD_ACTIONS = {
    	ExecutionData.RUNTIME_ACTION_UPLOAD_REALTIMERATING, 
    	ExecutionData.RUNTIME_ACTION_UPLOAD_BRIDGE, 
    };
    
    /**
     * Static fields initialize in textual order, so this map must stay declared after every array
     * above; moved earlier, the map would hold null arrays.
     */
    private static Map<String, int[]> RECOGNIZED_ACTIONS = loadActionMap();
        
    private static Map<String, int[]> loadActionMap() {
    	// Keys are matched exactly and case sensitively, so "display" is not recognized and falls
    	// through to the custom path in create.
    	Map<String, int[]> recognizedActions = new HashMap<String, int[]>(50);
    	recognizedActions.put(All, ALL_ACTIONS);
    	recognizedActions.put(Display, DISPLAY_ACTION);
    	recognizedActions.put(Continue, CONTINUE_ACTION);
    	recognizedActions.put(SaveAndExit, SAVE_AND_EXIT_ACTION);
    	recognizedActions.put(Save, SAVE_ACTION);
    	recognizedActions.put(Finish, FINISH_ACTION);
    	recognizedActions.put(ContinueSaveAndExit, CONTINUE_SAVE_AND_EXIT_ACTIONS);
    	recognizedActions.put(ContinueSave, CONTINUE_AND_SAVE_ACTIONS);
    	recognizedActions.put(RosterDisplay, ROSTER_DISPLAY_ACTION);
    	recognizedActions.put(RosterAdd, ROSTER_ADD_ACTION);
    	recognizedActions.put(RosterCopy, ROSTER_COPY_ACTION);
    	recognizedActions.put(RosterEdit, ROSTER_EDIT_ACTION);
    	recognizedActions.put(RosterAddCopyEdit, ROSTER_ADD_COPY_EDIT_ACTIONS);
    	recognizedActions.put(RosterDelete, ROSTER_DELETE_ACTION);
    	recognizedActions.put(RosterContinue, ROSTER_CONTINUE_ACTION);
    	recognizedActions.put(RosterSaveAndExit, ROSTER_SAVE_AND_EXIT_ACTION);
    	recognizedActions.put(RosterContinueSaveAndExit, ROSTER_CONTINUE_SAVE_AND_EXIT_ACTIONS);
    	recognizedActions.put(RosterAllExceptDelete, ROSTER_ALL_EXCEPT_DELETE_ACTIONS);
    	recognizedActions.put(UploadRealTimeRating, UPLOAD_REALTIME_RATING_ACTIONS);
    	recognizedActions.put(UploadBridge, UPLOAD_BRIDGE_ACTIONS);
    	recognizedActions.put(AllUpload, ALL_UPLOAD_ACTIONS);
    	return recognizedActions;
    }
    
    /**
     * Set only for custom actions, whose actionValues stay null; shouldExecute reads the button
     * value instead of the code array in that case.
     */
    private boolean isCustomAction;
    
    private String customButtonValue;
    
    private final int[] actionValues;

    /**
     * The array is stored as given, so every Action built from one tag shares the same static
     * array.
     */
    private Action(int[] actionValues) {
        this.actionValues = actionValues;
    }

    public static Action create(String actionTag, boolean isCustomTag) {
        
        // The lookup yields null for any tag not among the recognized keys, which is how the code
        // below tells recognized tags from the rest.
        Action action = new Action(RECOGNIZED_ACTIONS.get(actionTag));
        
        if(action.actionValues != null) {
            return action;
        }
        
        // For example, create("Recalc", true) returns a custom action that matches the button
        // value "Recalc", while create("Recalc", false) returns null.
        if(isCustomTag) {
            action.isCustomAction = true;
            action.customButtonValue = actionTag;
            return action;
        }
        
        return null;
    }

    /**
     * Recognized tags win first; any other tag becomes a custom action, so this overload never
     * returns null.
     */
    public static Action create(String actionTag) {
        Action action = Action.create(actionTag, false);
        if(null == action) {
            action = Action.create(actionTag, true);
        }
        return action;
    }

    public boolean shouldExecute(ExecutionData executionData) {
        // A custom action ignores the runtime action code entirely, and a null runtime button
        // value gives false.
        if(this.isCustomAction) {
            String runtimeValue = executionData.getSdkButtonValue();
            if(this.customButtonValue.equals(runtimeValue)) {
                return true;
            }
            return false;
        }

        // For example, the "ContinueSave" tag holds {2, 8}, so a Save click (code 8) returns true
        // and Save and Exit (code 3) returns false.
        int runtimeValue = executionData.getRuntimeAction();
        for (int ix = 0; ix < this.actionValues.length; ix++) {
            if(runtimeValue == this.actionValues[ix]) {
                return true;
            }
        }

    	return false;
    }

    /**
     * Does the user action map contain an entry for an action that is
     * not one of the upload actions
     * 
     * @param userActions The user action map
     * @return true if the user actions map contains any action value
     * other than an upload action, otherwise false
     */
    public static boolean hasNonUploadUserActions(Map<String, String> userActions ){
        
        // Each value goes through the single-argument create, so an unrecognized value becomes a
        // custom action and makes the result true. An empty map returns false.
        for(String userAction : userActions.values()){
            Action action = Action.create(userAction);
            if(action.isCustomAction)
                return true;
            // For example, "AllUpload" holds {10, 11}, both of which are upload codes, so it never
            // triggers true; "Display" holds code 1, which returns true at once.
            for (int ix = 0; ix < action.actionValues.length; ix++) {
                if(!ArrayUtils.contains( ALL_UPLOAD_ACTIONS, action.actionValues[ix]))
                    return true;
            }
        }        
        return false;
    }
    
}
