package com.quatator.searchindex;

import com.quatator.account.impl.reader.AccountResultSetDataReader;
import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.factory.GenericFactory;
import com.quatator.searchindex.solr.SolrIndexDataMapper;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.impl.reader.WorkItemResultSetDataReader;
import com.quatator.workitem.model.WorkItemType;

import javax.ws.rs.core.MediaType;

/**
 * Creates the objects that search and fill the search indexes. The classes are named by the
 * properties <code>search_index.work_list_search_provider_classname</code> (required) and
 * <code>search_index.index_data_mapper_classname</code> (default {@link SolrIndexDataMapper}).
 */
public final class SearchIndexFactory {

	private static final String SEARCH_PROVIDER_PROPERTY = "search_index.work_list_search_provider_classname";

	private static final SearchIndexFactory FACTORY = new SearchIndexFactory();

	private SearchIndexFactory() {
	}

	/**
	 * @return the factory
	 */
	public static SearchIndexFactory get() {
		return FACTORY;
	}

	/**
	 * @param mediaType the media type of the results
	 * @param workItemType the type of the work items searched
	 * @param view the view that defines the search
	 * @param securityProfile the profile of the user searching
	 * @return an initialized search provider
	 * @throws APException when no provider is configured or it cannot be created or initialized
	 */
	public IWorkListSearchProvider createWorkListSearchProvider(MediaType mediaType, WorkItemType workItemType, WorkListView view,
			ISecurityProfile securityProfile) throws APException {
		String className = AppProperties.getAppProperties().getStringProperty(SEARCH_PROVIDER_PROPERTY, null);
		if (className == null || className.trim().isEmpty()) {
			throw new APException("No work list search provider is configured (property " + SEARCH_PROVIDER_PROPERTY + ").");
		}
		IWorkListSearchProvider provider = GenericFactory.create(className.trim());
		provider.initialize(mediaType, workItemType, view, securityProfile);
		return provider;
	}

	/**
	 * @param workItemType a work item type
	 * @return a reader of the database rows of work items of that type
	 */
	public IDataReader createDataReader(WorkItemType workItemType) {
		return WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals(workItemType) ? new AccountResultSetDataReader()
				: new WorkItemResultSetDataReader();
	}

	/**
	 * @param index the name of the index
	 * @param reader the reader of the data
	 * @return a mapper of data to documents of that index
	 * @throws APException when the mapper cannot be created (for example when the index has no mapping)
	 */
	public IndexDataMapper createIndexDataMapper(String index, IDataReader reader) throws APException {
		return GenericFactory.create("search_index.index_data_mapper_classname", SolrIndexDataMapper.class.getName(),
				new Object[] { index, reader, IDataReader.class });
	}
}
