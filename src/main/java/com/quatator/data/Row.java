package com.quatator.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An object representation of a String[] response and how it maps to fields on a page, a single row of data.
 *
 */
public class Row implements Comparable<Row> {

    /**
     * The Roster's relative path to the repeating anchor.
     */
    public String path;

    /**
     * The data manager's current index value.
     */
    public int[] indexes;

    /**
     * The roster's representation Name attribute of the Row.
     */
    public String rowName;

    /**
     * The Roster's keyFieldName.
     */
    public String keyFieldName;

    /**
     * Internal use only, used to keep track of nodes that diverge.
     */
    private boolean needsVisiting;

    /**
     * Default value of a roster's column used for sort.
     */
    private String defaultSortValue;

    /**
     * The action code of this row. Defaults to 0.
     */
    private int actionCode;

    /**
     * The List of Bucket instances that represent the columns of the Row.
     *
     * Defaults to a size of 10.
     */
    private List<Bucket> buckets = new ArrayList<Bucket>(10);

    /**
     * indicates whether this row is a child of a deleted parent row.
     */
    private boolean relatedToADeletedRow = false;

    /**
     * Row constructor.
     *
     * @param rowName_in - The rowName as defined by the Roster's RecordAnchor's Name attribute.
     */
    public Row(String rowName_in) {
        rowName = rowName_in;
    }

    /**
     * Add a column to the row.
     *
     * @param bucket - one unit of data.
     */
    public void addColumn(Bucket bucket) {
        buckets.add(bucket);
    }

    /**
     * Return a List of Bucket instances.
     * @return List<Bucket>
     */
    public List<Bucket> getColumns() {
        // Returns the live list, so changes to it change this row.
        return buckets;
    }

    /**
     * Returns the value of the key field for this row.
     * @return String - The value of the key field.
     */
    public String getKeyValue() {
        String value = null;
        for (Bucket bucket : buckets) {
            // The first bucket whose name matches wins. If keyFieldName is null or nothing
            // matches, the result is null.
            if (bucket.getName().equals(keyFieldName)) {
                value = bucket.getSValue();
                break;
            }
        }
        return value;
    }

    /**
     * Creates a copy of the row.
     * @return Row
     */
    public Row copy() {
        Row row = new Row(this.rowName);
        row.keyFieldName = this.keyFieldName;
        row.path = this.path;
        row.relatedToADeletedRow = this.isRelatedToADeletedRow();
        row.actionCode = this.actionCode;
        row.defaultSortValue = this.defaultSortValue;
        // The index array is copied so the copy and the original never share it; null stays null.
        if (this.indexes != null) {
            row.indexes = new int[this.indexes.length];
            System.arraycopy(this.indexes, 0, row.indexes, 0, indexes.length);
        }

        // Each bucket is copied through Bucket.copy. The needsVisiting flag is not copied, so the
        // copy starts with false.
        int size = this.buckets.size();
        row.buckets = new ArrayList<Bucket>(size);
        for (Bucket bucket : this.buckets) {
            Bucket newBucket = bucket.copy();
            row.buckets.add(newBucket);
        }
        return row;
    }

    /**
     * Returns the row as a formatted printable string.
     * @return String
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        for (Bucket bucket : buckets) {
            // Each bucket gets its own line.
            sb.append(bucket.toString() + "\n");
        }
        return "Row => rowName: " + rowName + ", keyFieldName: " + keyFieldName + "\n" + sb.toString();
    }

    /**
     * Internal use only. Sets a flag was used in a while loop to evaluate the data collection.
     *
     * @param flag - true if this node needs to be visited once more.
     */
    public void setNeedsVisitingFlag(boolean flag) {
        needsVisiting = flag;
    }

    /**
     * Return whether or not this row needs to be visited in a while loop in the Roster Reader.
     *
     * @return true if this row needs to be visited in this loop.
     */
    public boolean getNeedsVisitingFlag() {
        return needsVisiting;
    }

    /**
     * Returns whether or not this row is a child of a deleted parent row.
     * @return true if this row is a child of a deleted parent row.
     */
    public boolean isRelatedToADeletedRow() {
        return relatedToADeletedRow;
    }

    /**
     * Tells the Row it is a child of a deleted parent row.
     * @param relatedToADeletedRow
     */
    public void setRelatedToADeletedRow(boolean relatedToADeletedRow) {
        this.relatedToADeletedRow = relatedToADeletedRow;
    }

    /**
     * @return the actionCode
     */
    public int getActionCode() {
        return this.actionCode;
    }

    /**
     * @param actionCode the actionCode to set
     */
    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }
    
    /**
     * Returns the value of the default sort column.
     * @return the defaultSortValue
     */
    public String getDefaultSortValue() {
        return this.defaultSortValue;
    }
    
    /**
     * Sets the value of the default sort column.
     * @param defaultSortValue the defaultSortValue to set
     */
    public void setDefaultSortValue(String defaultSortValue) {
        this.defaultSortValue = defaultSortValue;
    }

    @Override
    public int compareTo(Row compare) {
        // Plain String order, so "10" sorts before "9". Throws NullPointerException if either row
        // has no default sort value. Rows with equal sort values compare as 0 even though equals
        // is not overridden.
        return defaultSortValue.compareTo(compare.defaultSortValue);
    }

}
