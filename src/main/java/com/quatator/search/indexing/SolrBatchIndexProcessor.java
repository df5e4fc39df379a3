/*
 * Runs batch indexing into Solr, one pass per configured index type. The static block reads
 * "solr_batch_indexers" and fills the indexers map and indexerList. proccessBatchIndex takes one
 * configured indexer and, if it asks for it, clears that type's index first. It then gives the
 * indexer a queuing ISolrDocumentIndexer, which sends documents to SolrManager in batches and then
 * commits. Last, it calls the indexer's post-processing with the count the indexer returned.
 */
package com.quatator.search.indexing;

import com.quatator.account.AccountManagementFeature;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

public class SolrBatchIndexProcessor {
	/**
	 * This runs first, before the static block, so the factory-built instance must not depend on
	 * the indexers map being filled yet.
	 */
	private static final SolrBatchIndexProcessor SINGLETON = createSolrBatchIndexProcessor();
	private static final Logger LOGGER = LoggingManager.getLogger(SolrBatchIndexProcessor.class.getPackage().getName());
	/**
	 * Keyed by index type. Being a HashMap, it does not keep the configured order; indexerList
	 * does.
	 */
	private static Map<String, ISolrBatchIndexer> indexers = new HashMap<String, ISolrBatchIndexer>();
	private static List<String> indexerList = new ArrayList<String>();

	public static SolrBatchIndexProcessor get() {
		return SINGLETON;
	}

	// Entries of "solr_batch_indexers" are separated by ';', each as "indexType|className"
	static {
		 String solrBatchIndexers = AppProperties.getAppProperties().getStringProperty("solr_batch_indexers");
		 String[] indexerPieces = solrBatchIndexers.split(";");
		 for (int i = 0; i < indexerPieces.length; i++) {
			 String[] currIndexerPieces = indexerPieces[i].split("\\|");
			 if (AccountManagementFeature.get().isOn() || !"account".equalsIgnoreCase(currIndexerPieces[0])) {
				 try {
					 indexers.put(currIndexerPieces[0], (ISolrBatchIndexer) GenericFactory.create(currIndexerPieces[1]));
					 indexerList.add(currIndexerPieces[0]);
				 }
				 catch (APException e) {
					 LOGGER.severe(e.getMessage());
					 ExceptionLogger.log(e, SolrBatchIndexProcessor.class, "<static initializer>");
				 }
			 }
		 }
	}

	private static SolrBatchIndexProcessor createSolrBatchIndexProcessor() {
		final String METHOD = "createSolrBatchIndexProcessor";
		SolrBatchIndexProcessor processor = null;

		try {
			processor = (SolrBatchIndexProcessor) GenericFactory.create("solr_batch_index_processor", SolrBatchIndexProcessor.class.getName());
		}
		catch (APException e) {
			ExceptionLogger.log(e, SolrBatchIndexProcessor.class, METHOD);
			throw new IllegalStateException("Unable to instantiate instance of SolrBatchIndexProcessor.", e);
		}

		return processor;
	}

	public List<String> getIndexerList() {
		return indexerList;
	}

	public boolean validateIndexType(String indexType) {
		return indexers.containsKey(indexType);
	}

	public void proccessBatchIndex(String indexType) throws APException {
		if (indexers.containsKey(indexType)) {
			ISolrBatchIndexer indexer = indexers.get(indexType);
			ISolrManager solrManager = SolrManager.getSolrManager();
			// The batch size comes from "<indexType>.batch_index_size_threshold" and defaults to
			// 10000.
			int batchIndexSizeThreshold = AppProperties.getAppProperties().getIntProperty(indexType + ".batch_index_size_threshold", 10000);
			if (indexer.shouldCleanIndex()) {
				solrManager.deleteAll(indexType);
			}
			int documentsIndexed = indexer.provideDocumentsToIndexer(new ISolrDocumentIndexer() {
				private final List<SolrInputDocument> documentQueue = new ArrayList<SolrInputDocument>();

				@Override
				public void indexDocument(final SolrInputDocument documentToIndex) throws APException {
					documentQueue.add(documentToIndex);

					// Documents are flushed only when the queue size equals the threshold exactly.
					// With a threshold of 3 and 7 documents, flushes happen at 3 and at 6, and the
					// last document goes out in commit().
					if (documentQueue.size() == batchIndexSizeThreshold) {
						indexBatch();
					}
				}

				private void indexBatch() throws APException {

					if (!documentQueue.isEmpty()) {
						PerfObject batchPerf = PerfObjectCollector.startNew("SolrBatchIndexProcessor$ISolrDocoumentIndexer.indexBatch() for indexType: " + indexType);
						solrManager.index(documentQueue, indexType);

						documentQueue.clear();
						batchPerf.stop();
					}
				}

				@Override
				public void commit() throws APException {
					// Documents still queued are sent only if the batch indexer calls commit(), so
					// the Solr commit also depends on that call.
					if (!documentQueue.isEmpty()) {
						indexBatch();
					}
					solrManager.commit(indexType);
				}

			});
			// The count passed on is the one returned by provideDocumentsToIndexer, not a count of
			// documents queued here.
			indexer.postProcessBatchIndex(documentsIndexed);
		}
		else {
			throw new IllegalArgumentException(String.format("Invalid indexType value provided. '%s' indexType was not recognized", indexType));
		}
	}

	public void processAllBatchIndexers() throws APException {
		// The types run one after another in HashMap order. An APException from any type stops the
		// remaining ones.
		for (Map.Entry<String, ISolrBatchIndexer> entry : indexers.entrySet()) {
			proccessBatchIndex(entry.getKey());
		}
	}

}
