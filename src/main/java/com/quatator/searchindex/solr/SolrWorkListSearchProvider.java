/*
 * Builds one Solr query in initialize and keeps it, with the chosen core, in fields that search
 * then reads, so initialize must run before search. initialize fills the query in a set order:
 * main text, filter queries for selected options, the group filter, sort, returned fields, start
 * and rows. Filter, sort and field ids from the view are turned into index field names through the
 * stored view definition, not through the view itself. search borrows a server for the core, runs
 * the query and gives the server back.
 */
package com.quatator.searchindex.solr;

import com.quatator.api.worklist.pojo.Field;
import com.quatator.api.worklist.pojo.Filter;
import com.quatator.api.worklist.pojo.FilterOption;
import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.id.Id;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.searchindex.CompiledIndexMapping;
import com.quatator.searchindex.IQueryResults;
import com.quatator.searchindex.IWorkListSearchProvider;
import com.quatator.searchindex.IndexNames;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.worklist.view.CompiledWorkListView;
import com.quatator.worklist.view.WorkListViewResourceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrException;

/**
 * Searches a work list in Solr: the core of the work item type ({@link IndexNames}), the view's
 * search text in the view's query fields, the selected options of its filters (on the fields the
 * definition gives them), its sort and page, and only the documents of the user's groups (the index
 * field of the column <code>user_group_id</code> of the core's index mapping).
 */
public class SolrWorkListSearchProvider implements IWorkListSearchProvider {

	/**
	 * Set by initialize before groupFilter runs, because the group field is looked up in this
	 * core's index mapping; search also queries this core.
	 */
	private String core;
	private SolrQuery query;

	@Override
	public void initialize(MediaType mediaType, WorkItemType workItemType, WorkListView view, ISecurityProfile securityProfile)
			throws APException {
		this.core = WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals(workItemType) ? IndexNames.ACCOUNT_SOLR_INDEX_NAME
				: IndexNames.WORKITEM_SOLR_INDEX_NAME;
		CompiledWorkListView definition = ((WorkListViewResourceProvider) ResourceProvider
				.getResourceProvider(ResourceType.WORK_LIST_VIEW_DEFINITION)).getWorkListViewResource(view.getName());
		this.query = new SolrQuery(searchText(view.getSearchText(), definition.getQueryFields()));
		Map<String, String> filterFields = new HashMap<String, String>();
		for (Filter filter : definition.getFilters()) {
			filterFields.put(filter.getName(), filter.getRelatedFieldId());
		}
		for (Filter filter : view.getFilters()) {
			List<String> values = new ArrayList<String>();
			for (FilterOption option : filter.getOptions()) {
				// Unselected options and options without a value add nothing; values are escaped
				// so that spaces and query syntax stay literal.
				if (option.isSelected() && option.getValue() != null) {
					values.add(ClientUtils.escapeQueryChars(option.getValue()));
				}
			}
			// A filter with no selected option does not restrict the results; two selected options
			// A and B give indexField:(A OR B).
			if (!values.isEmpty()) {
				this.query.addFilterQuery(definition.getField(filterFields.get(filter.getName())).getIndexFieldName() + ":("
						+ String.join(" OR ", values) + ")");
			}
		}
		// Always added, so results are limited to the user's groups even when no other filter is
		// set.
		this.query.addFilterQuery(groupFilter(securityProfile));
		if (view.getSort() != null) {
			this.query.addSort(definition.getField(view.getSort().getRelatedFieldId()).getIndexFieldName(),
					view.getSort().getAscending() ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
		}
		for (Field field : view.getFields()) {
			this.query.addField(definition.getField(field.getId()).getIndexFieldName());
		}
		this.query.setStart(view.getStart());
		// Zero or negative rows fall back to the configured default, which is 20 when the property
		// is unset.
		this.query.setRows(view.getRows() > 0 ? view.getRows()
				: AppProperties.getAppProperties().getIntProperty("search_index.default_rows", 20));
	}

	/**
	 * @return the query of the text: every word of it in one of the fields; all documents when empty
	 */
	private static String searchText(String text, List<Field> fields) {
		// Example: the text "red car" with query fields t and d gives t:(red AND car) OR d:(red
		// AND car); blank text or no query fields matches every document.
		if (StringUtilities.isEmptyOnTrim(text) || fields.isEmpty()) {
			return "*:*";
		}
		List<String> words = new ArrayList<String>();
		// Trimming first keeps a leading space from producing an empty first word.
		for (String word : text.trim().split("\\s+")) {
			words.add(ClientUtils.escapeQueryChars(word));
		}
		List<String> clauses = new ArrayList<String>();
		for (Field field : fields) {
			clauses.add(field.getIndexSearchFieldName() + ":(" + String.join(" AND ", words) + ")");
		}
		return String.join(" OR ", clauses);
	}

	private String groupFilter(ISecurityProfile securityProfile) throws APException {
		Field groupField = CompiledIndexMapping.get(this.core).getField("user_group_id");
		if (groupField == null) {
			throw new APException("The index mapping of " + this.core + " maps no user_group_id column.");
		}
		List<String> groups = new ArrayList<String>();
		for (Id id : securityProfile.getUserGroups().getUserGroupIds(securityProfile.getSubject().getPrincipal())) {
			groups.add(ClientUtils.escapeQueryChars(id.toString()));
		}
		// With no groups the filter -*:* matches nothing, so such a user gets no results rather
		// than all of them.
		return groups.isEmpty() ? "-*:*" : groupField.getIndexFieldName() + ":(" + String.join(" OR ", groups) + ")";
	}

	@Override
	public IQueryResults search() throws APException {
		ISolrManager solrManager = SolrManager.getSolrManager();
		HttpSolrServer server = solrManager.reserveSolrServerInstance(this.core);
		try {
			return new SolrQueryResults(server.query(this.query).getResults());
		} catch (SolrServerException | SolrException exception) {
			throw new APException("The search of the Solr core " + this.core + " failed", exception);
		} finally {
			// Runs on success and on failure, so the reserved server is always handed back; Solr
			// errors reach the caller as an APException.
			solrManager.unreserveSolrServerInstance(server);
		}
	}
}
