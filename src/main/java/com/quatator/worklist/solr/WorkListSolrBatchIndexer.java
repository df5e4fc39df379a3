package com.quatator.worklist.solr;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.search.indexing.AbstractSolrBatchIndexer;
import com.quatator.workitem.model.WorkItemType;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The WorkListSolrBatchIndexer class provides an implementation of the {@link
 * AbstractSolrBatchIndexer} class to create Solr documents for the worklist
 * core. For each result from the database query, the class indexes aspects
 * of the item into the Solr worklist repository.
 * 
 */
public class WorkListSolrBatchIndexer extends AbstractSolrBatchIndexer {
	/**
	 * The left outer joins keep work items that have no account member or no 'W' external
	 * relation. Because the relation_type test sits in the ON clause, unmatched items still
	 * appear. One item can yield several rows, one per joined match.
	 */
	private static final String QUERY_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement(
			"select * from ${db_table_prefix}work_item w " +
					"left outer join ${db_table_prefix}account_member am on w.work_item_id = am.work_item_id " +
					"left outer join ${db_table_prefix}external_relation er on w.work_item_id = er.internal_id and er.relation_type = 'W'");

/**
 * Creates an indexer for the worklist core and regular LOB work items.
 */
public WorkListSolrBatchIndexer()
	{
	// Defaults to the "worklist" core and regular LOB work items.
	super("worklist", WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
	}

/**
 * Creates an indexer for the given core and work item type.
 * @param solrIndex Name of the Solr core where the index document will be written.
 * @param workItemType Work item type
 */
public WorkListSolrBatchIndexer(String solrIndex, WorkItemType workItemType) {
	super(solrIndex, workItemType);
}

@Override
protected PreparedStatement getPreparedStatement(DatabaseResourceAgent dra) throws SQLException {
	// Every call prepares the same statement text, normalised once when the class loads.
	return dra.getPreparedStatement(QUERY_STATEMENT);
}
}
