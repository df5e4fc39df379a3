/*
 * Carries one work list query result: column metadata, headers, rows, a total row count and the
 * view that produced it. All are set once in the constructor and afterwards only read through
 * getters; the lists are kept and returned as the same references passed in.
 */
package com.quatator.paging.worklist;

import com.quatator.paging.IHeader;
import com.quatator.paging.IRow;

import java.util.List;

public class WorkListResultsImpl implements IWorkListResults {

    private List<IColumnMetaData> columnMetaData;
    private List<IHeader> headers;
    private List<IRow> rows;
    private int totalRowCount = 0;
    private IWorkListView workListView;

    public WorkListResultsImpl(List<IColumnMetaData> columnMetaData,
            List<IHeader> headers, List<IRow> rows, int totalRowCount,
            IWorkListView workListView) {
        this.columnMetaData = columnMetaData;
        this.headers = headers;
        this.rows = rows;
        this.totalRowCount = totalRowCount;
        this.workListView = workListView;
    }

    public List<IColumnMetaData> getResultColumnMetadata() {
        return this.columnMetaData;
    }

    public List<IHeader> getHeader() {
        return this.headers;
    }

    public List<IRow> getRows() {
        return this.rows;
    }

    /**
     * Returns the count given to the constructor, held apart from the rows list.
     */
    public int getTotalRows() {
        return this.totalRowCount;
    }

    public IWorkListView getWorkListView() {
        return this.workListView;
    }
}
