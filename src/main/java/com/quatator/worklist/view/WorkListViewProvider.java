/*
 * Serves work list views in two ways. Defined views come from the compiled definition that the
 * WORK_LIST_VIEW_DEFINITION resource provider returns for a view id, and filters, sort options and
 * query fields are read from it again on each call. Saved views are rows of
 * work_list_saved_search, found by saved search id, user login id, work item type and view name,
 * with the view kept as JAXB XML. getView chooses between them by layoutId. Each database method
 * opens a DatabaseResourceAgent, binds its parameters, wraps SQLException in APException and
 * closes the agent's resources in a finally block.
 */
package com.quatator.worklist.view;

import com.quatator.api.worklist.pojo.Filter;
import com.quatator.api.worklist.pojo.FilterOption;
import com.quatator.api.worklist.pojo.QueryInfo;
import com.quatator.api.worklist.pojo.SavedSearch;
import com.quatator.api.worklist.pojo.SortInfo;
import com.quatator.api.worklist.pojo.SortOption;
import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.model.WorkItemType;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Serves work list views from their definitions (resources of type WORK_LIST_VIEW_DEFINITION) and
 * keeps the views that users save (saved searches) in the table
 * <code>work_list_saved_search</code>, as XML.
 */
public class WorkListViewProvider implements IWorkListViewProvider {

	/**
	 * Returns only the id and name of each saved search of one user, work item type and view,
	 * sorted by name; the view XML is not fetched.
	 */
	private static final String SELECT_SEARCHES = DatabaseAgent.databaseNormalizeSQLStatement(
			"SELECT saved_search_id, search_name FROM ${db_table_prefix}work_list_saved_search"
					+ " WHERE user_name = ? AND work_item_type = ? AND view_name = ? ORDER BY search_name");
	/**
	 * SELECT_VIEW, UPDATE_VIEW and DELETE_VIEW end with the same four key columns in the same
	 * order, so setSearchKey can bind them from any starting index.
	 */
	private static final String SELECT_VIEW = DatabaseAgent.databaseNormalizeSQLStatement(
			"SELECT view_xml FROM ${db_table_prefix}work_list_saved_search"
					+ " WHERE saved_search_id = ? AND user_name = ? AND work_item_type = ? AND view_name = ?");
	/**
	 * The column order here must match the six setters in the insert branch of saveView.
	 */
	private static final String INSERT_VIEW = DatabaseAgent.databaseNormalizeSQLStatement(
			"INSERT INTO ${db_table_prefix}work_list_saved_search"
					+ " (saved_search_id, user_name, work_item_type, view_name, search_name, view_xml) VALUES (?, ?, ?, ?, ?, ?)");
	/**
	 * search_name and view_xml are bound first, so the key starts at parameter 3.
	 */
	private static final String UPDATE_VIEW = DatabaseAgent.databaseNormalizeSQLStatement(
			"UPDATE ${db_table_prefix}work_list_saved_search SET search_name = ?, view_xml = ?"
					+ " WHERE saved_search_id = ? AND user_name = ? AND work_item_type = ? AND view_name = ?");
	private static final String DELETE_VIEW = DatabaseAgent.databaseNormalizeSQLStatement(
			"DELETE FROM ${db_table_prefix}work_list_saved_search"
					+ " WHERE saved_search_id = ? AND user_name = ? AND work_item_type = ? AND view_name = ?");

	/**
	 * The cast needs the provider registered for WORK_LIST_VIEW_DEFINITION to be a
	 * WorkListViewResourceProvider; any other provider raises ClassCastException.
	 */
	private static CompiledWorkListView getDefinition(String viewId) throws APException {
		return ((WorkListViewResourceProvider) ResourceProvider.getResourceProvider(ResourceType.WORK_LIST_VIEW_DEFINITION))
				.getWorkListViewResource(viewId);
	}

	private static String getUserName(ISecurityProfile securityProfile) {
		// This login id fills user_name in every statement here, so each query, update and delete
		// reaches only the rows of the profile's own user.
		return securityProfile.getSubject().getLoginId();
	}

	@Override
	public List<Filter> getFilters(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException {
		return getDefinition(viewId).getFilters();
	}

	@Override
	public List<FilterOption> getFilterOptions(Filter filter, String viewId, ISecurityProfile securityProfile) throws APException {
		// The filter is matched by name alone against the definition's filters, and the options of
		// the first match are returned.
		for (Filter defined : getDefinition(viewId).getFilters()) {
			if (defined.getName().equals(filter.getName())) {
				return defined.getOptions();
			}
		}
		// An unknown filter name is an error rather than an empty option list.
		throw new APException("Work list view " + viewId + " has no filter " + filter.getName() + ".");
	}

	@Override
	public SortInfo getSortInfo(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException {
		SortInfo sortInfo = new SortInfo();
		sortInfo.setSortOptions(getDefinition(viewId).getSortOptions());
		return sortInfo;
	}

	@Override
	public QueryInfo getQueryInfo(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException {
		QueryInfo queryInfo = new QueryInfo();
		queryInfo.setFields(getDefinition(viewId).getQueryFields());
		return queryInfo;
	}

	/**
	 * @param layoutId the id of a saved search of the user, or 0 for the view as defined
	 * @param getDetails whether the defined view comes with its fields, filters and sort
	 */
	@Override
	public WorkListView getView(WorkItemType workItemType, String viewId, int layoutId, ISecurityProfile securityProfile,
			boolean getDetails) throws APException {
		// Any positive layoutId returns the stored view as a whole and ignores getDetails; 0 or a
		// negative id builds the view from its definition.
		if (layoutId > 0) {
			return readSavedView(workItemType, viewId, layoutId, securityProfile);
		}
		CompiledWorkListView definition = getDefinition(viewId);
		WorkListView view = new WorkListView();
		view.setName(definition.getViewName());
		view.setTitle(definition.getTitle());
		view.setListType(definition.getListType());
		if (getDetails) {
			view.setFields(definition.getListViewFields());
			view.setFilters(definition.getFilters());
			List<SortOption> sortOptions = definition.getSortOptions();
			// The first option marked selected becomes the sort, and later ones are skipped
			// because getSort is no longer null: with A unselected and B and C selected, B is
			// used.
			for (SortOption option : sortOptions) {
				if (option.getSelected() && view.getSort() == null) {
					view.setSort(option);
				}
			}
			// When no option is selected the first one is used; with no sort options at all the
			// sort stays null.
			if (view.getSort() == null && !sortOptions.isEmpty()) {
				view.setSort(sortOptions.get(0));
			}
		}
		return view;
	}

	@Override
	public List<SavedSearch> getSavedSearches(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile) throws APException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			PreparedStatement statement = dra.getPreparedStatement(SELECT_SEARCHES);
			statement.setString(1, getUserName(securityProfile));
			statement.setInt(2, workItemType.intValue());
			statement.setString(3, viewId);
			List<SavedSearch> searches = new ArrayList<SavedSearch>();
			// The result set is only read here; closeDatabaseResources in the finally block is
			// left to close it.
			for (ResultSet rows = dra.executeQuery(statement); rows.next();) {
				searches.add(new SavedSearch(rows.getInt(1), rows.getString(2)));
			}
			return searches;
		} catch (SQLException e) {
			throw new APException("The saved searches of view " + viewId + " cannot be read.", e);
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	/**
	 * Stores the view as a saved search of the user: a new one (whose id is set into the view) when
	 * the view has no saved search id, else the one it names.
	 */
	@Override
	public void saveView(WorkItemType workItemType, String viewId, ISecurityProfile securityProfile, WorkListView workListView)
			throws APException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			// The view title becomes search_name; without a title the view id is used.
			String name = workListView.getTitle() != null ? workListView.getTitle() : viewId;
			PreparedStatement statement;
			// A positive saved search id updates that row; otherwise a new id is drawn from
			// IDCreator and set on the view before toXML runs, so the inserted XML is written from
			// the view that already has its id.
			if (workListView.getSavedSearchId() > 0) {
				statement = dra.getPreparedStatement(UPDATE_VIEW);
				statement.setString(1, name);
				statement.setString(2, toXML(workListView));
				setSearchKey(statement, 3, workListView.getSavedSearchId(), workItemType, viewId, securityProfile);
			} else {
				workListView.setSavedSearchId(new IDCreator(dra.getConnection(true)).createId("WorkListSavedSearchId").intValue());
				statement = dra.getPreparedStatement(INSERT_VIEW);
				statement.setInt(1, workListView.getSavedSearchId());
				statement.setString(2, getUserName(securityProfile));
				statement.setInt(3, workItemType.intValue());
				statement.setString(4, viewId);
				statement.setString(5, name);
				statement.setString(6, toXML(workListView));
			}
			// An update that matches no row, because the id is wrong or the row belongs to another
			// user, type or view, counts 0 and is reported as a missing saved search.
			if (dra.executeUpdate(statement) != 1) {
				throw new APException("Saved search " + workListView.getSavedSearchId() + " of view " + viewId + " does not exist.");
			}
		} catch (SQLException e) {
			throw new APException("The view " + viewId + " cannot be saved.", e);
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	@Override
	public void deleteView(WorkItemType workItemType, String viewId, int layoutId, ISecurityProfile securityProfile) throws APException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			PreparedStatement statement = dra.getPreparedStatement(DELETE_VIEW);
			setSearchKey(statement, 1, layoutId, workItemType, viewId, securityProfile);
			// The update count is ignored, so deleting a saved search that does not exist passes
			// silently.
			dra.executeUpdate(statement);
		} catch (SQLException e) {
			throw new APException("Saved search " + layoutId + " of view " + viewId + " cannot be deleted.", e);
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	private WorkListView readSavedView(WorkItemType workItemType, String viewId, int savedSearchId, ISecurityProfile securityProfile)
			throws APException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			PreparedStatement statement = dra.getPreparedStatement(SELECT_VIEW);
			setSearchKey(statement, 1, savedSearchId, workItemType, viewId, securityProfile);
			ResultSet rows = dra.executeQuery(statement);
			// No row means the id is not one of this user's saved searches for this type and view.
			if (!rows.next()) {
				throw new APException("The user has no saved search " + savedSearchId + " of view " + viewId + ".");
			}
			WorkListView view = (WorkListView) createContext().createUnmarshaller().unmarshal(new StringReader(rows.getString(1)));
			// The id from the argument overrides whatever the unmarshalled XML held, so the
			// returned view always names the row it came from.
			view.setSavedSearchId(savedSearchId);
			return view;
		} catch (SQLException | JAXBException e) {
			throw new APException("Saved search " + savedSearchId + " of view " + viewId + " cannot be read.", e);
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	/**
	 * first is the parameter index of saved_search_id. For UPDATE_VIEW first is 3, so parameters 3
	 * to 6 are bound; SELECT_VIEW and DELETE_VIEW use 1, binding 1 to 4.
	 */
	private static void setSearchKey(PreparedStatement statement, int first, int savedSearchId, WorkItemType workItemType,
			String viewId, ISecurityProfile securityProfile) throws SQLException {
		statement.setInt(first, savedSearchId);
		statement.setString(first + 1, getUserName(securityProfile));
		statement.setInt(first + 2, workItemType.intValue());
		statement.setString(first + 3, viewId);
	}

	/**
	 * A new JAXBContext is built for every read and write, from the classes that
	 * WorkListView.obtainClassInfo returns.
	 */
	private static JAXBContext createContext() throws JAXBException {
		return JAXBContext.newInstance(WorkListView.obtainClassInfo());
	}

	/**
	 * JAXB failures are rethrown as an APException that names the view, so callers handle a single
	 * exception type.
	 */
	private static String toXML(WorkListView view) throws APException {
		try {
			StringWriter xml = new StringWriter();
			createContext().createMarshaller().marshal(view, xml);
			return xml.toString();
		} catch (JAXBException e) {
			throw new APException("The view " + view.getName() + " cannot be written as XML.", e);
		}
	}
}
