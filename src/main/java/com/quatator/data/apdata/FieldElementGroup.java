package com.quatator.data.apdata;

import com.quatator.data.Bucket;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Groups buckets by their group id (the element path of the owning aggregate) so that
 * aggregates whose grouped fields are all empty can be removed.
 */
public class FieldElementGroup extends HashMap<String,List<Bucket>> {

    /**
     * serial version UID
     */
    private static final long serialVersionUID = 86934521L;

    private static final Logger LOGGER = LoggingManager.getLogger(FieldElementGroup.class.getPackage().getName());

    public FieldElementGroup() {
        super();
    }

    public FieldElementGroup(int initialCapacity) {
        super(initialCapacity);
    }

    public FieldElementGroup(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public FieldElementGroup(Map<String,List<Bucket>> m) {
        super(m);
    }

    /**
     * Buckets with the same group id share one list in the order they were added. The list is
     * created when the first bucket of a group arrives.
     */
    public void add(Bucket bucket) {
        String groupId = bucket.getGroupId();
        List<Bucket> existingBucketList = get(groupId);
        if (existingBucketList == null){
            existingBucketList = new LinkedList<>();
            put(groupId,existingBucketList);
        }
        existingBucketList.add(bucket);
    }

    /**
     * Removes every aggregate whose grouped field buckets are all empty.
     * @param apData apDataCollection representing this data array
     * @param indexMgr Index manager used to get the current ID array representing this aggregate.
     */
    public void applyEmptyAggregateManagement(final APDataCollection apData, IndexManager indexMgr) {

        // A group whose id is not a valid element path is logged and skipped. The remaining groups
        // are still processed.
        for (Map.Entry<String, List<Bucket>> item : this.entrySet()) {

            // validate the element path of the group
            String groupId = item.getKey();
            try {
                APDOMFactory.validateElementPath(apData.getName(), groupId);
            } catch( IllegalArgumentException iaException ) {
                LOGGER.log(Level.SEVERE, "The group id : '" + groupId + "' is not a valid element path. Message text: '" + iaException.getMessage()+ "'", iaException);
                continue;
            }

            List<Bucket> bucketList = item.getValue();

            // if any one bucket of the group is not empty, the aggregate cannot be deleted.
            boolean allFieldsAreEmpty = true;
            Iterator<Bucket> bucketIt = bucketList.iterator();
            // The scan stops at the first non-empty bucket. An empty list leaves the flag true, so
            // the group counts as all empty.
            while(bucketIt.hasNext() && allFieldsAreEmpty) {
                Bucket bucket = bucketIt.next();
                allFieldsAreEmpty = bucket.isEmpty();
            }

            if (allFieldsAreEmpty) {
                int[] idArray = indexMgr.getCurrentIdArray(groupId);
                // The delete runs only when the aggregate exists at the current id array, so an
                // absent aggregate is left alone.
                if (apData.getCount(groupId,idArray) > 0) {
                    apData.deleteElement(groupId, idArray);
                    // The guard avoids building the message string when FINEST is off.
                    if (LOGGER.isLoggable(Level.FINEST)) {
                    	LOGGER.finest("Deleting empty aggregate at: '"+groupId+"'");
                    }
                }
            }
        }
    }
}
