/*
 * A map of values keyed by name, passed between transaction controllers and transactions, with
 * typed getters for common entries. Some getters fill a missing entry from elsewhere and then
 * store it in the map: the work item and the transaction come from the thread's work-item context,
 * and the transaction can also be looked up by its "TRANSACTION_NAME" entry. Others return
 * defaults instead, such as UNKNOWN lock status, a null tracking record, false flags or a work
 * item id of -1. Flags follow a save-and-restore pattern: setFlag returns the old value, which
 * restoreFlag later puts back or removes.
 */
package com.quatator.webshared;

import com.quatator.database.locking.RecordLockStatus;
import com.quatator.product.VersionKey;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationTrackingRecord;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workflow.IWorkflowManager;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Information contained within the ControlData is specific to the coded
 * transaction processing and is used to communicate information between
 * transaction controllers and transactions.
 */
public class ControlData {

    /**
     * Accepts any key and value type through get and put; the typed getters take String keys only.
     */
    private final Map<Object, Object> theData;

	private static final String RECORD_LOCK_STATUS = "RECORD_LOCK_STATUS";
	private static final String WORKFLOW_MANAGER = "WORKFLOW_MANAGER";
	private static final String TRANSACTION = "TRANSACTION";

    public ControlData() {
        theData = new HashMap<>();
    }

    /**
     * Copies the map, so adding or removing entries in the copy does not affect the source, but
     * both maps refer to the same value objects.
     */
    public ControlData(ControlData src) {
        theData = new HashMap<>(src.theData);
    }

    /**
     * @param key
     *            the key name to use to retrieve the String value
     * @return the associated String value
     */
    public String getStringValue(String key) {
        // Fails on a null key or a missing value instead of returning null; a stored value of
        // another type raises the ClassCastException, which is rethrown as IllegalStateException.
        checkForNullKey(key);
        String temp = null;
        try {
            temp = (String) theData.get(key);
        } catch (ClassCastException cce) {
            throw new IllegalStateException("object type of value associated with key is not a String");
        }

        if (temp == null) {
            throw new IllegalStateException("no String object with the key name of -> " + key);
        }
        return temp;
    }

    /**
     * @param key
     *            the key name to use to retrieve the Integer value
     * @return the associated Integer value
     */
    public Integer getIntegerValue(String key) {
        checkForNullKey(key);
        Integer temp = null;
        try {
            temp = (Integer) theData.get(key);
        } catch (ClassCastException cce) {
            throw new IllegalStateException("object type of value associated with key is not an Integer");
        }

        if (temp == null) {
            throw new IllegalStateException("no Integer object with the key name of -> " + key);
        }
        return temp;
    }

    /**
     * @param key
     *            the key name to use to retrieve the value
     * @return the primitive int associated with the key
     */
    public int getIntValue(String key) {
        // Has the same failure rules as getIntegerValue, so a missing key throws rather than
        // giving 0.
        return getIntegerValue(key).intValue();
    }

    /**
     * @param key
     *            the key name
     * @return true if there is a non-null object associated with the key
     */
    public boolean isKeyPresent(String key) {
        // A key mapped to null counts as absent.
        checkForNullKey(key);
        return theData.get(key) != null;
    }

    public Object get(Object key) {
        return theData.get(key);
    }

    public Object put(Object key, Object value) {
        return theData.put(key, value);
	}

    public Object remove(Object key) {
        return theData.remove(key);
	}

    @Override
    public String toString() {
        StringBuffer stateAsString = new StringBuffer();

        // Every entry, including the last, is followed by ", ", so a single entry A=1 gives "A :
        // 1, ".
        for (Object name : theData.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) name;
            stateAsString.append(entry.getKey());
            stateAsString.append(" : ");
            stateAsString.append(entry.getValue());
            stateAsString.append(", ");
        }

        return stateAsString.toString();
    }

    /**
     * @param key
     *            the String to check
     */
    private void checkForNullKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("argument is null");
        }
    }

    /**
     * Returns the old value, or null if none, so that restoreFlag can undo this change; the cast
     * throws if a non-Boolean is stored under the name.
     */
    public Boolean setFlag(String flagName, boolean flagValue) {
        Boolean previousFlag = (Boolean) get(flagName);
        put(flagName, flagValue);
        return previousFlag;
    }

	/**
	 * A null restore value means the flag was absent before, so it is removed rather than stored
	 * as null.
	 */
	public void restoreFlag(String flagName, Boolean flagRestoreValue) {
        if (flagRestoreValue != null) {
            put(flagName, flagRestoreValue);
        } else {
            remove(flagName);
        }
    }

    /**
     * Non-Boolean values are parsed from their text: "TRUE" gives true, while "yes" or "1" gives
     * false.
     */
    public Boolean getFlag(String flagName, boolean defaultFlagValueIfNotPresent) {
        Object rawFlag = get(flagName);

        if (rawFlag == null) {
            return defaultFlagValueIfNotPresent;
        } else if (rawFlag instanceof Boolean) {
            return (Boolean) rawFlag;
        } else {
            return Boolean.valueOf(rawFlag.toString());
        }
    }

    public RecordLockStatus getLockStatus() {
        RecordLockStatus recordLockStatus = (RecordLockStatus) get(RECORD_LOCK_STATUS);
        if (recordLockStatus == null) {
            return RecordLockStatus.UNKNOWN;
        } else {
            return recordLockStatus;
        }
    }

    public void setLockStatus(RecordLockStatus recordLockStatus) {
        put(RECORD_LOCK_STATUS, recordLockStatus);
    }
    
    public void setWorkItem(IWorkItem workitem) {
        put("WORKITEM", workitem);
    }

    /**
     * On a miss, falls back to the thread's work-item context and caches the result; if that
     * result is null, the null is stored and the next call queries the context again.
     */
    public IWorkItem getWorkItem() {
        IWorkItem workItem = (IWorkItem) get("WORKITEM");
        if (workItem == null) {
            workItem = WorkItemContextStore.get().getWorkItem(); 
            setWorkItem(workItem);
        }
        return workItem;
    }

	public TransactionValidationTrackingRecord getTransactionValidationTrackingRecord() {
        TransactionValidationTrackingRecord tvtr = (TransactionValidationTrackingRecord) get("tv_tracking_record");
        if (tvtr != null) {
            return tvtr;
        } else {
            return TransactionValidationTrackingRecord.getNullRecord();
        }
    }

	public void setTransactionValidationTrackingRecord(TransactionValidationTrackingRecord tvtr) {
        if (tvtr != null) {
            put("tv_tracking_record", tvtr);
        } else {
            theData.remove("tv_tracking_record");
        }
    }

	public IWorkflowManager getWorkflowManager() {
		return (IWorkflowManager) get(WORKFLOW_MANAGER);
    }

	public void setWorkflowManager(IWorkflowManager workflowManager) {
        put(WORKFLOW_MANAGER, workflowManager);
    }

	/**
	 * A LOB work item's own upload flag takes precedence over the UPLOAD_SITUATION flag, which is
	 * consulted only for other work items or when there is none.
	 */
	public boolean isUploadSituation() {
		IWorkItem workItem = getWorkItem();
		if (workItem instanceof ILOBWorkItem) {
			return ((ILOBWorkItem) workItem).getUploadFlag();
		}
		return getFlag("UPLOAD_SITUATION", false);
	}

	/**
	 * Checks in this order: the work item's id, then a stored WORKITEMID Integer, then -1 when
	 * neither exists.
	 */
	public int getWorkItemId() {
		IWorkItem workItem = getWorkItem();
		if (workItem != null) {
			return workItem.getWorkItemId().intValue();
		} else if (isKeyPresent("WORKITEMID")) {
			return getIntegerValue("WORKITEMID").intValue();
		} else {
			return -1;
		}

	}

	/**
	 * @return TRUE if any changes occurred in current page, FALSE if not
	 */
	public boolean isDataChanged() {
		Boolean flag = (Boolean) get("DATA_CHANGED");
		if (null != flag) {
			return flag.booleanValue();
		}
		return false;
	}

	/**
	 * Resolves in this order: the cached entry, the thread's work-item context, then the
	 * definition named by TRANSACTION_NAME; whatever is found, even null, is stored before it is
	 * returned.
	 */
	public Transaction getTransaction() {
        Transaction transaction = (Transaction) theData.get(TRANSACTION);
        if(transaction==null) {
	        transaction = WorkItemContextStore.get().getTransaction();
		    if(transaction==null) {
		        String tranId = (String) theData.get("TRANSACTION_NAME");
		        if (!StringUtilities.isEmpty(tranId)) {
		            transaction = TransactionDefinitionManager.getTransaction(tranId);
		        }
		    }
		    setTransaction(transaction);
	    }
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        theData.put(TRANSACTION, transaction);
    }

    public VersionKey getTransactionVersion() {
        return getTransaction().getVersionKey();  
    }
}
