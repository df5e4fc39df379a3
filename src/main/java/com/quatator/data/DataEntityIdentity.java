package com.quatator.data;

import com.quatator.policysummary.changemanagement.FieldLevelChangeDetail;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.HashCodeCalculator;

/**
 * Identifies a data entity by its compound key and its roster path.
 */
public class DataEntityIdentity implements Comparable<DataEntityIdentity> {
	//  When the keys differ and the total count of subkeys of both keys is exactly 8,
	//  the comparison falls back to the field element ids.
	private static final int TOTAL_SUBKEY_COUNT_FOR_TWO_FIELDS = 8;
	protected CompoundKey entityKey;
	protected String entityRosterPath;

    public DataEntityIdentity() {
    }

    public DataEntityIdentity(CompoundKey entityId, String entityRosterPath) {
        this.setEntityKey(entityId);
        this.setEntityRosterPath(entityRosterPath);
    }

    public boolean matches(CompoundKey searchId, String searchRosterPath) {
    	DataEntityIdentity search = new DataEntityIdentity(searchId,searchRosterPath);
    	return this.equals(search);
    }

    public boolean matches(FieldLevelChangeDetail searchFieldLevelChangeDetail) {
    	return this.equals(searchFieldLevelChangeDetail.getEntityId());
    }
    
	/**
	 * Compares by entity key first, then by roster path.
	 */
	@Override
	public int compareTo(DataEntityIdentity compareTo) {
		int diff = this.entityKey.compareTo(compareTo.entityKey);
		if (diff != 0) {
			int totalNumberOfKeys = this.entityKey.numSubKeys() + compareTo.entityKey.numSubKeys();
			if (totalNumberOfKeys == TOTAL_SUBKEY_COUNT_FOR_TWO_FIELDS) {
	            diff = this.entityKey.getFieldElementId().compareTo(compareTo.entityKey.getFieldElementId());
			}
		}
		if (diff != 0) {
			return diff;
		}
		if (compareTo.entityRosterPath == null && this.entityRosterPath == null) diff = 0;
		else if (this.entityRosterPath == null) diff = -1;
		else if (compareTo.entityRosterPath == null) diff = 1;
		else diff = this.entityRosterPath.compareTo(compareTo.entityRosterPath);
		return diff;
	}

	@Override
	public int hashCode() {
		// A key of four subkeys (half of TOTAL_SUBKEY_COUNT_FOR_TWO_FIELDS) hashes by its field
		// element id alone, as compareTo finds two such keys equal when their field element ids agree.
		return HashCodeCalculator.calculate(new Object[] { entityKey == null
				|| entityKey.numSubKeys() != TOTAL_SUBKEY_COUNT_FOR_TWO_FIELDS / 2 ? entityKey : entityKey.getFieldElementId(), entityRosterPath });
	}

	@Override
	public boolean equals(Object obj) {
		boolean retVal = false;
		if (obj instanceof DataEntityIdentity) {
			retVal = this == obj || compareTo((DataEntityIdentity) obj) == 0;
		}
		return retVal;
	}
	
    /**
     * @return the entityKey
     */
    public CompoundKey getEntityKey() {
        return entityKey;
    }

    /**
     * @param entityKey the entityKey to set
     */
    final public void setEntityKey(CompoundKey entityKey) {
        this.entityKey = entityKey;
    }
	
	/**
     * @return the entityRosterPath
     */
    public String getEntityRosterPath() {
        return entityRosterPath;
    }

    /**
     * @param entityRosterPath the entityRosterPath to set
     */
    final public void setEntityRosterPath(String entityRosterPath) {
        this.entityRosterPath = entityRosterPath;
    }
    
    @Override
    public String toString() {
        if (this.entityKey == null) return "null";
        StringBuffer asString = new StringBuffer(this.entityKey.toString());
        if (this.entityRosterPath != null) {
            asString.append("-@");
            asString.append(this.entityRosterPath);
        }
        return asString.toString();
    }
    

}
