/*
 * Builds a work list page request from form parameters and checks that its offset, size and sort
 * reach the paging SQL. The helper wraps four single-valued parameters in an HTMLDataContainer and
 * reads them through WorkListHelper with a StandardPagingFactory. The resulting parameters feed
 * MySQLDatabaseAgent.getPagingSql, which appends the limit and offset. A sort column or direction
 * outside the accepted form gives no sort condition at all.
 */
package com.quatator.paging.worklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatator.database.MySQLDatabaseAgent;
import com.quatator.webshared.HTMLDataContainer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A work list page request carries its offset, size and sort into the SQL of the page.
 */
public class WorkListPageTest {

	private static IWorkListParameters request(String offSet, String pageSize, String columnNumber, String sortOrder) {
		Map<String, String[]> values = new HashMap<String, String[]>();
		values.put("offSet", new String[] { offSet });
		values.put("pageSize", new String[] { pageSize });
		values.put("columnNumber", new String[] { columnNumber });
		values.put("sortOrder", new String[] { sortOrder });
		return WorkListHelper.getWorkListParameter(new StandardPagingFactory(), "WorkItemsView",
				new HTMLDataContainer(values));
	}

	@Test
	public void pageIsReadAndPaged() {
		IWorkListParameters page = request("40", "20", "3", "DESC");
		assertEquals(40, page.getOffSet());
		assertEquals(20, page.getPageSize());
		assertEquals("order by 3 DESC", page.getSortCondition());
		assertEquals("WorkItemsView", page.getWorkListType());
		// Size 20 and offset 40 become LIMIT 20 OFFSET 40, placed after the sort clause.
		assertEquals("select * from work_item order by 3 DESC LIMIT 20 OFFSET 40",
				new MySQLDatabaseAgent().getPagingSql("select * from work_item " + page.getSortCondition(), page));
	}

	@Test
	public void unsafeSortIsIgnored() {
		assertNull(request("0", "10", "3;drop table work_item", "asc").getSortCondition());
		assertNull(request("0", "10", "3", "sideways").getSortCondition());
	}
}
