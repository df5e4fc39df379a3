package com.quatator.search.indexing;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.LoggingManager;
import com.quatator.searchindex.IndexDataMapper;
import com.quatator.searchindex.SearchIndexFactory;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.model.WorkItemType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

/**
 * Indexes every row a database query returns as one Solr document: a subclass supplies the query,
 * and the index mapping of the core with the data reader of the work item type turn each row into
 * a document.
 */
public abstract class AbstractSolrBatchIndexer implements ISolrBatchIndexer {

	private static final Logger LOGGER = LoggingManager.getLogger(AbstractSolrBatchIndexer.class.getPackage().getName());

	private final String solrIndex;
	private final WorkItemType workItemType;

	/**
	 * @param solrIndex the Solr core, which is also the name of its index mapping
	 * @param workItemType the type of the work items the rows describe
	 */
	protected AbstractSolrBatchIndexer(String solrIndex, WorkItemType workItemType) {
		this.solrIndex = solrIndex;
		this.workItemType = workItemType;
	}

	/**
	 * @param dra the resource agent that holds the connection and closes the statement
	 * @return the query of the rows to index, with its parameters set
	 * @throws SQLException when the statement cannot be prepared
	 */
	protected abstract PreparedStatement getPreparedStatement(DatabaseResourceAgent dra) throws SQLException;

	@Override
	public int provideDocumentsToIndexer(ISolrDocumentIndexer solrDocumentIndexer) throws APException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		int documents = 0;
		try {
			IndexDataMapper mapper = SearchIndexFactory.get().createIndexDataMapper(solrIndex,
					SearchIndexFactory.get().createDataReader(workItemType));
			dra.getConnection(true);
			ResultSet rows = dra.executeQuery(getPreparedStatement(dra));
			while (rows.next()) {
				solrDocumentIndexer.indexDocument((SolrInputDocument) mapper.createIndexDocument(rows));
				documents++;
			}
			solrDocumentIndexer.commit();
		} catch (SQLException sqlException) {
			throw new APException("Batch indexing of the Solr core '" + solrIndex + "' failed", sqlException);
		} finally {
			dra.closeDatabaseResources(this);
		}
		return documents;
	}

	@Override
	public void postProcessBatchIndex(int documentsIndexed) {
		LOGGER.info("Batch indexed " + documentsIndexed + " documents into the Solr core '" + solrIndex + "'");
	}

	/**
	 * @return the setting {@code <core>.batch_index_clean}, true by default: a batch index rebuilds
	 *         the whole core
	 */
	@Override
	public boolean shouldCleanIndex() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(solrIndex + ".batch_index_clean", true);
	}
}
