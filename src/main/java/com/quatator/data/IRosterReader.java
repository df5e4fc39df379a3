package com.quatator.data;

import com.quatator.pagebuilder.RosterPageElement;

import java.util.List;

/**
 * Interface for custom RosterReader implementations.
 * 
 * 
 */
public interface IRosterReader {

    /**
     * Initializes the Roster Reader.
     * 
     * @param rosterPageElement - The RosterPageElement.
     * @param dataCollectionName - The data collection name of the transaction that contains the records
     * that we want to read.
     * @param dataCollection - The transaction that we want to read records from.
     * @param indexMgr - IndexManager Instance
     */
    void init(RosterPageElement rosterPageElement, String dataCollectionName, Object dataCollection, IndexManager indexMgr);

    /**
     * Used to read records from the designated transaction as filtered by the
     * optional filter xpath path.
     * 
     * @param sourceField - The Roster's data source field's value.
     * @param rosterRow - The roster's representation Row object.
     * @return List - The List of reader rows.
     */
    List<Row> read(String sourceField, Row rosterRow);

    /**
     * Evaluates the filter expression.
     * 
     * @param indexes - the index list
     * @return true if the filter satisfies the existing criterion.
     */
    boolean meetsFilterCriterion(Object indexes);

    /**
     * Sorts the reader rows.
     * 
     * @param rows - List of reader rows.
     */
    void sort(List<Row> rows);

    /**
     * Loads the selected record into the indexmanager.
     * 
     * @param rosterRow - The roster's representation Row object.
     * @param indices - the index list
     */
    void load(Row rosterRow, int[] indices);

}
