/*
 * Builds the startup meta data for a work list page. execute picks the forward page, and
 * getWIPMetaData then loads the view and its column meta data through a factory made for the
 * command's list and item types. These are merged with account, link, turnstile and filter data
 * into one JSON request attribute. The current filter is also kept in the session under the view
 * id.
 */
package com.quatator.workitem.command;

import com.quatator.constants.TurnstileConstantsProvider;
import com.quatator.jsp.JSPHelper;
import com.quatator.paging.worklist.IColumnMetaData;
import com.quatator.paging.worklist.IWorkListPagingFactory;
import com.quatator.paging.worklist.IWorkListParameters;
import com.quatator.paging.worklist.IWorkListView;
import com.quatator.paging.worklist.StandardPagingFactory;
import com.quatator.paging.worklist.WorkListException;
import com.quatator.paging.worklist.WorkListHelper;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;
import com.quatator.worklist.WorkListManager;
import com.quatator.worklist.filter.IWorkItemFilteringManager;
import com.quatator.worklist.filter.WorkItemFilteringManagerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Implementation for the paging command.
 *
 */
public class CommandGetWIPMetaDataImpl extends BaseCommandImpl {
    /**
     * The paging factory.
     */
    private IWorkListPagingFactory factory = new StandardPagingFactory();

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.workitem.command.BaseCommandImpl#execute
     */
    @Override
    public Command execute(Command command) throws APException {
        // Replaces the field's default factory with one built for this command's work list and
        // work item types, so the parameters and manager below match them.
        factory = new StandardPagingFactory(command.getWorkListType(), command.getWorkItemType());

        initialize(command);

        String nextPage = "/worklist/worklistResponse.jsp";

        // NEXT_PAGE is optional. When it is absent the default JSP stays; when it is present it is
        // used only if resolveNextPage accepts it.
        if (null != request.getParameter("NEXT_PAGE")) {
            nextPage = resolveNextPage(request.getParameter("NEXT_PAGE"), nextPage);
        }

        command.setNextPage(nextPage);

        getWIPMetaData(command.getWorkListType());

        return command;
    }

    /**
     * Returns the requested page unless it leaves the web context or points into
     * WEB-INF or META-INF, in which case the default page is returned.
     * @param requested the requested page
     * @param defaultPage the default page
     * @return the page to forward to
     */
    private static String resolveNextPage(String requested, String defaultPage) {
        // The check drops the query string, turns backslashes into slashes, removes ';...' segment
        // parameters and collapses repeated slashes, so '/WEB-INF;x//a.jsp' is checked as
        // '/WEB-INF/a.jsp'.
        int query = requested.indexOf('?');
        String path = (query < 0 ? requested : requested.substring(0, query))
                .replace('\\', '/').replaceAll(";[^/]*", "").replaceAll("/{2,}", "/");
        String normalized;
        try {
            // normalize resolves '.' and 'name/..' segments, so '/a/../WEB-INF/x.jsp' becomes
            // '/WEB-INF/x.jsp'. A path the URI class cannot parse falls back to the default page.
            normalized = new URI(null, null, path, null).normalize().getPath();
        } catch (URISyntaxException uriException) {
            return defaultPage;
        }
        String upper = normalized == null ? "" : normalized.toUpperCase(Locale.ROOT);
        // Upper-casing with the root locale makes 'web-inf' match as well, and a null path counts
        // as empty. Leading '/' and './' are stripped, so '/web-inf/x' is compared as 'WEB-INF/X'.
        while (upper.startsWith("/") || upper.startsWith("./")) {
            upper = upper.substring(upper.indexOf('/') + 1);
        }
        // A '..' that normalize cannot resolve, as in '/../x', remains as '../X' and is rejected
        // like WEB-INF and META-INF.
        if (upper.equals("..") || upper.startsWith("../")
                || upper.equals("WEB-INF") || upper.startsWith("WEB-INF/")
                || upper.equals("META-INF") || upper.startsWith("META-INF/")) {
            return defaultPage;
        }
        // When accepted, the original value is returned as requested, query string included,
        // rather than the normalized form.
        return requested;
    }

    /**
     * Builds the meta data of the given work list as JSON and stores it, with the
     * column meta data and the session filter, as request attributes.
     * @param workListType The list of work list type to get
     * @throws WorkListException if worklist query fails
     */
    protected void getWIPMetaData(String workListType) throws WorkListException {
        request.setAttribute("WORK_LIST_VIEW", workListType);
        IWorkListParameters parameters = WorkListHelper.getWorkListParameter(factory, request, response);
        try {
            APSession apSession = APSession.getExistingSession(this.request);
            JSPHelper jspHelper = JSPHelper.get(request);
            String currentFilterXML = (String) parameters.getFilter();
            WorkListManager workListManager = factory.createWorkListManager();
            // The view's id keys the session filter and the request attributes below.
            IWorkListView workListView = workListManager.getWorkListView(workListType, true, SecurityProfileManager.get().acquire());
            List<IColumnMetaData> columnMetaData = workListManager.getColumnMetaDataList(workListView);
            JSONObject json = new JSONObject();
            JSONObject columnnMetaDataJSON = XML.toJSONObject(WorkListHelper.columnMetadataXmlString(columnMetaData));
            json.put("columnMetaData", columnnMetaDataJSON);
            json.put("account_id", parameters.getReferenceAccountId().asString());
            json.put("worklistId", workListView.getWorkListId());
            WorkListHelper.addMiscellaneousJSONData(json);
            // The filter from the request parameters is written to the session under the view id
            // and read back, so the attribute reflects what the session now holds.
            apSession.setFilterXML(workListView.getWorkListId(), currentFilterXML);
            String sessionFilter = apSession.getFilterXML(workListView.getWorkListId());
            if (!StringUtilities.isEmpty(sessionFilter)) {
                // Each single quote gets a backslash, so name='x' becomes name=\'x\'. Null or
                // empty values are left unchanged.
                sessionFilter = sessionFilter.replace("'", "\\'");
            }
            request.setAttribute("FILTER_XML" + workListView.getWorkListId(), sessionFilter);
            request.setAttribute("WORK_LIST_VIEW_ID", workListView.getWorkListId());
            boolean isAccountCopyToWorkItem = false;
            if (workListType.equals("AccountItemsView")) {
                isAccountCopyToWorkItem = true;
            }
            JSONArray linksList = jspHelper.getNewWorkItemLinksJSONArray(isAccountCopyToWorkItem);
            json.put("lobLinksList", linksList);
            json.put("turnstileEnabled", TurnstileConstantsProvider.isTurnstileEnabled());
            // Unlike the rows command, this attribute holds the meta data list itself rather than
            // a JSON string.
            request.setAttribute("ColumnMetadata", columnMetaData);
            IWorkItemFilteringManager manager = WorkItemFilteringManagerFactory.get();
            ISecurityProfile profile = SecurityProfileManager.get().acquire(getRequest().getSession());
            JSONObject filterData = manager.getData(profile.getSubject().getId());
            json.put("filterData", filterData);
            request.setAttribute("WORK_LIST_META_DATA", json.toString());
        } catch (APException apException) {
            throw new WorkListException(apException);
        } catch (JSONException jsonException) {
            throw new WorkListException(jsonException);
        }
    }
}
