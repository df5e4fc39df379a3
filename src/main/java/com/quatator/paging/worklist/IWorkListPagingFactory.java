/*
 * Extends the paging factory with worklist parts; providers get their WorkListManager from
 * createWorkListManager.
 */
package com.quatator.paging.worklist;

import com.quatator.paging.IPagingFactory;
import com.quatator.worklist.WorkListManager;

public interface IWorkListPagingFactory extends IPagingFactory {
	WorkListManager createWorkListManager();

	IWorkListView createWorkListView();

	IColumnMetaData createColumnMetaData();
}
