/*
 * Holds one work item action's attributes in a single string-keyed map. The typed setters and
 * getters for code, title, primary flag, required permission and URL all go through setProperty
 * and getProperty under fixed private keys, and callers may also store other keys directly.
 * getLocalizedActionTitle combines the code and title to look up display text in the worklist
 * bundle.
 */
package com.quatator.workitem.impl;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents WorkItem action value object.
 */
public class WorkItemAction {


	/**
	 * The key name that is always in the properties.
	 */
	public static final String ACTION = "action";
	public static final String OPEN = "Open";
	public static final String CAN_OPEN = "canOpen";
	public static final String CAN_CLAIM = "canClaim";

	/**
	 * Claim action
	 */
	public static final String CLAIM = "Claim";
	
	/** Action to get all available actions */
	public static final String GET_WORK_ITEM_ACTIONS = "GetWorkItemActions";

	/** Map that keeps data */
	private final Map<String, Object> actions = new HashMap<>();

	/**
	 * The internal work item action attributes names.
	 */
	private static final String ACTION_CODE = "ACTION_CODE";
	private static final String ACTION_TITLE = "ACTION_TITLE";
	private static final String IS_PRIMARY = "IS_PRIMARY";
	private static final String REQUIRED_PERMISSION_NAME = "REQUIRED_PERMISSION_NAME";
	private static final String ACTION_URL = "ACTION_URL";

	/**
	 * Casts to String, so a non-String value stored under the key through setProperty throws
	 * ClassCastException here; an unset key returns null.
	 */
	public String getProperty(String key) {
		return (String)actions.get(key);
	}

	public void setProperty(String key, Object value) {
		actions.put(key,value);
	}

	public void setActionCode (String code){
		setProperty(ACTION_CODE, code);
	}
	
	public void setActionTitle ( String title ){
		setProperty(ACTION_TITLE, title);
	}
	
	public void setRequiredPermission (String perm){
		setProperty(REQUIRED_PERMISSION_NAME, perm);
	}
	

	public String getActionCode (){
		return getProperty(ACTION_CODE);
	}
	
	public String getActionTitle (){
		return getProperty(ACTION_TITLE);
	}	
	
	/**
	 * parseBoolean gives true only for "true" in any letter case, so an unset flag or text such as
	 * "yes" reads as false.
	 */
	public boolean isPrimaryAction(){
		return Boolean.parseBoolean(getProperty(IS_PRIMARY));
	}
	
	public void setIsPrimary ( String isPrimary ){
		setProperty(IS_PRIMARY, isPrimary);
	}	
	
	/**
	 * The code picks the key, for example code "Claim" gives "action.WorkItem.Claim"; the stored
	 * title is passed to the bundle lookup as well.
	 */
	public String getLocalizedActionTitle (){
		final String resourcekey = "action.WorkItem." + getActionCode();
		return ResourceBundleManager.get().getString(ILocaleConstants.WORKLIST_BUNDLE, resourcekey, getActionTitle());
	}
	
	public String getRequiredPermission (){
		return getProperty(REQUIRED_PERMISSION_NAME);
	}	
	
	public void setActionUrl(final String  actionUrl){
		setProperty(ACTION_URL, actionUrl);
	}
	
	public String getActionUrl(){
		return getProperty(ACTION_URL);
	}
	
	@Override
	public String toString() {
		return "WorkItemAction [actions=" + actions + "]";
	}

}
