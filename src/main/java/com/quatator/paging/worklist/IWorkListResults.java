/*
 * Paged results that also return the column metadata and view they were built from.
 */
package com.quatator.paging.worklist;

import com.quatator.paging.IResults;

import java.util.List;

/**
 * @see IResults
 */
public interface IWorkListResults extends IResults {

	List<IColumnMetaData> getResultColumnMetadata();

	IWorkListView getWorkListView();

}
