package com.quatator.integration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * A logon profile containing the logon, user, and permission info for the current session. This is
 * serializable for exchanging the object through the request object.
 * 
 */
public class LogonProfileExchange implements Serializable {
    /**
     * Shared by the outer class and all inner classes. Both applications must use the same value,
     * or renderPeerObject fails to read the peer's stream.
     */
    private static final long SERIAL_VERSION_NUMBER = -6430818949289984721L;
    private static final long serialVersionUID = SERIAL_VERSION_NUMBER;
    /**
     * Values must be Serializable to survive renderPeerObject. The round trip copies them, so the
     * peer and this side never share the same instances.
     */
    private Map customFields = new HashMap();
    
    /**
     * Returns an object stored within this host system.  This can be used to pass 
     * such objects between chained processes.  
     */
    public Object getCustomField(String key) {
        return customFields.get(key);
    }
    
    /**
     * Adds an object stored within this host system.  This can be used to pass 
     * such objects between chained processes.  
     */
    public void setCustomField(String key, Object value) {
        customFields.put(key, value);
    }
    
    /**
     * Returns the live map, so changes made through it alter this profile.
     */
    public Map getCustomFields() {
        return customFields;
    }
    
    /**
     * Identifies the user to the system
     */
    public class LogonInfo implements Serializable {
        /**
         * This is an inner (non-static) class: instances can only be created through an outer
         * instance, and serializing one also serializes its enclosing LogonProfileExchange.
         */
        private static final long serialVersionUID = SERIAL_VERSION_NUMBER;
        private String userid;
        private String passwordFromScreen;
        private String passwordFromDatabase;
        /**
         * The getter returns this same Date instance, so changes to it alter the stored value.
         */
        private Date passwordExpirationDate;
        
        /** Logon statuses from logon query */
        private int logonStatus;
        private int invalidLogonAttempts;
        private int accountStatus;
        
        /**
         * Integer fields that are never set read as 0.
         */
        private int usergroupId;
        private int roleId;
     
        /** @returns accountStatus */
        public int getAccountStatus() {
            return accountStatus;
        }
        /** @param accountStatus */
        public void setAccountStatus(int accountStatus) {
            this.accountStatus = accountStatus;
        }
        /** @returns invalidLogonAttempts */
        public int getInvalidLogonAttempts() {
            return invalidLogonAttempts;
        }
        /** @param invalidLogonAttempts */
        public void setInvalidLogonAttempts(int invalidLogonAttempts) {
            this.invalidLogonAttempts = invalidLogonAttempts;
        }
        /** @returns logonStatus */
        public int getLogonStatus() {
            return logonStatus;
        }
        /** @param logonStatus */
        public void setLogonStatus(int logonStatus) {
            this.logonStatus = logonStatus;
        }
        /** @returns passwordExpirationDate */
        public Date getPasswordExpirationDate() {
            return passwordExpirationDate;
        }
        /** @param passwordExpirationDate */
        public void setPasswordExpirationDate(Date passwordExpirationDate) {
            this.passwordExpirationDate = passwordExpirationDate;
        }
        /** @returns passwordFromDatabase */
        public String getPasswordFromDatabase() {
            return passwordFromDatabase;
        }
        /** @param passwordFromDatabase */
        public void setPasswordFromDatabase(String passwordFromDatabase) {
            this.passwordFromDatabase = passwordFromDatabase;
        }
        /** @returns passwordFromScreen */
        public String getPasswordFromScreen() {
            return passwordFromScreen;
        }
        /** @param passwordFromScreen */
        public void setPasswordFromScreen(String passwordFromScreen) {
            this.passwordFromScreen = passwordFromScreen;
        }
        /** @returns roleId */
        public int getRoleId() {
            return roleId;
        }
        /** @param roleId */
        public void setRoleId(int roleId) {
            this.roleId = roleId;
        }
        /** @returns usergroupId */
        public int getUsergroupId() {
            return usergroupId;
        }
        /** @param usergroupId */
        public void setUsergroupId(int usergroupId) {
            this.usergroupId = usergroupId;
        }
        /** @returns userid */
        public String getUserid() {
            return userid;
        }
        /** @param userid */
        public void setUserid(String userid) {
            this.userid = userid;
        }
    }
    
    /**
     * Contains user contact info (e.g., a representative of an agency)
     */
    public class UserInfo implements Serializable {
        private static final long serialVersionUID = SERIAL_VERSION_NUMBER;
        private String userId;
        private String firstName;
        private String middleName;
        private String lastName;
        private String suffix;
        private String prefix;
        private int contactInfoId;
        
        /** @returns contactInfoId */
        public int getContactInfoId() {
            return contactInfoId;
        }
        /** @param contactInfoId */
        public void setContactInfoId(int contactInfoId) {
            this.contactInfoId = contactInfoId;
        }
        /** @returns firstName */
        public String getFirstName() {
            return firstName;
        }
        /** @param firstName */
        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }
        /** @returns lastName */
        public String getLastName() {
            return lastName;
        }
        /** @param lastName */
        public void setLastName(String lastName) {
            this.lastName = lastName;
        }
        /** @returns middleName */
        public String getMiddleName() {
            return middleName;
        }
        /** @param middleName */
        public void setMiddleName(String middleName) {
            this.middleName = middleName;
        }
        /** @returns prefix */
        public String getPrefix() {
            return prefix;
        }
        /** @param prefix */
        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }
        /** @returns suffix */
        public String getSuffix() {
            return suffix;
        }
        /** @param suffix */
        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }
        /** @returns userId */
        public String getUserId() {
            return userId;
        }
        /** @param userId */
        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
    
    /**
     * Associates the user with a group (such as agency or insurer)
     */
    public class Usergroup implements Serializable {
        private static final long serialVersionUID = SERIAL_VERSION_NUMBER;
        private int usergroupId;
        private int parentId;
        private String type;
        private String name;
        /**
         * Not derived from name: setName leaves it unchanged, so callers keep the two in step.
         */
        private String nameLowerCase;
        
        /** @returns name */
        public String getName() {
            return name;
        }
        /** @param name */
        public void setName(String name) {
            this.name = name;
        }
        /** @returns nameLowerCase */
        public String getNameLowerCase() {
            return nameLowerCase;
        }
        /** @param nameLowerCase */
        public void setNameLowerCase(String nameLowerCase) {
            this.nameLowerCase = nameLowerCase;
        }
        /** @returns parentId */
        public int getParentId() {
            return parentId;
        }
        /** @param parentId */
        public void setParentId(int parentId) {
            this.parentId = parentId;
        }
        /** @returns type */
        public String getType() {
            return type;
        }
        /** @param type */
        public void setType(String type) {
            this.type = type;
        }
        /** @returns usergroupId */
        public int getUsergroupId() {
            return usergroupId;
        }
        /** @param usergroupId */
        public void setUsergroupId(int usergroupId) {
            this.usergroupId = usergroupId;
        }
    }
    
    /**
     * Provides the ability to restrict access based on permissions
     */
    public class UserPermissions implements Serializable {
        private static final long serialVersionUID = SERIAL_VERSION_NUMBER;
        private List permissions = new ArrayList();
        /** @param permissionsIn */
        public void setPermissions(List permissionsIn) {
            // Copies the given list, so later changes to the argument are not seen here. A null
            // argument makes the ArrayList constructor throw NullPointerException.
            this.permissions = new ArrayList(permissionsIn);
        }
        /** @returns permissions */
        public List getPermissions() {
            // Returns the live list, so changes made through it alter these permissions.
            return this.permissions;
        }
      
    }
    
    /**
     * The four parts are created with the profile and have no setters, so their getters never
     * return null on an instance built by this constructor.
     */
    private LogonInfo logonInfo = new LogonInfo();
    private UserInfo userInfo = new UserInfo();
    private Usergroup usergroup = new Usergroup(); 
    private UserPermissions userPermissions = new UserPermissions();
    
    /** @returns logonInfo */
    public LogonInfo getLogonInfo() {
        return logonInfo;
    }
    /** @returns usergroup */
    public Usergroup getUsergroup() {
        return usergroup;
    }
    /** @returns userInfo */
    public UserInfo getUserInfo() {
        return userInfo;
    }
    /** @returns userPermissions */
    public UserPermissions getUserPermissions() {
        return userPermissions;
    }

}
