package com.quatator.account;

import com.quatator.utils.AppProperties;

/**
 * <p>
 * Model singleton class used to obtain values from the application's properties file.
 * </p>
 */
public final class AccountManagementFeature {

    /**
     * Built eagerly when the class loads, so the properties are read once. Changes made after that
     * are not seen by this instance.
     */
    private final static AccountManagementFeature SINGLETON = new AccountManagementFeature();
    private final boolean isOn;
    private final boolean isEnforced;
    private final String accountMainMenuName;
    private final boolean supportGroupAccess;
    
    private AccountManagementFeature() {
        // When a property is absent, both switches default to off and the menu name defaults to
        // "AccountMainMenu".
        isOn = AppProperties.getAppProperties().getTrueFalseBooleanProperty("application.account_management", false);
        isEnforced = AppProperties.getAppProperties().getTrueFalseBooleanProperty("application.account.management.enforce", false);
        accountMainMenuName = AppProperties.getAppProperties().getStringProperty("application.account_management.menu", "AccountMainMenu");
        supportGroupAccess = AppProperties.getAppProperties().getBooleanProperty("application.account.management.usergroup.filter");
    }

    
    /**
     * Gets the single instance of this class.
     * 
     * @return The only available instance of this class.
     * 
     */
    public static AccountManagementFeature get() {
        return SINGLETON;
    }

    
    /**
     * <p>
     * Indicates whether the account management feature is on or off.
     * </p>
     * 
     * @return True if the account management feature is on; false if the account management feature is off.
     * 
     */
    public boolean isOn() {
        return isOn;
    }

    
    /**
     * <p>
     * Indicates whether account management is enforced.
     * </p>
     * 
     * @return True if application.account.management.enforce is on.
     * 
     */
    public boolean isEnforced() {
        return isEnforced;
    }


    /**
     * <p>
     * Gets the main menu name used for account screens.
     * </p>
     * 
     * @return The account main menu name.
     * 
     */
    public String getAccountMainMenuName() {
        return accountMainMenuName;
    }
    
    /**
     * Returns true if account management is on and the application property
     * "application.account.management.usergroup.filter" (supportGroupAccess) is on.
     * @return true if application.account.management.usergroup.filter is on.
     */
    public boolean isSupportGroupAccess() {
    	// Group access is off whenever the feature is off, whatever the usergroup filter property
    	// says.
    	if (!isOn()) {
    		return false;
    	}
    	return supportGroupAccess;
    }
}
