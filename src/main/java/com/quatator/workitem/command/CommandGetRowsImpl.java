package com.quatator.workitem.command;

import com.quatator.paging.IListProvider;
import com.quatator.paging.IParameters;
import com.quatator.paging.IResults;
import com.quatator.paging.worklist.IWorkListPagingFactory;
import com.quatator.paging.worklist.IWorkListParameters;
import com.quatator.paging.worklist.IWorkListResults;
import com.quatator.paging.worklist.StandardPagingFactory;
import com.quatator.paging.worklist.WorkListException;
import com.quatator.paging.worklist.WorkListHelper;
import com.quatator.paging.worklist.WorkListResultsImpl;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.APSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Implementation for the paging command.
 *
 */
public class CommandGetRowsImpl extends BaseCommandImpl {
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
        // The factory is rebuilt on every call from the command's list and item types, replacing
        // the field's default.
        factory = new StandardPagingFactory(command.getWorkListType(), command.getWorkItemType());

        initialize(command);

        String nextPage = "/worklist/worklistResponse.jsp";

        if (null != request.getParameter("NEXT_PAGE")) {
            nextPage = resolveNextPage(request.getParameter("NEXT_PAGE"), nextPage);
        }

        command.setNextPage(nextPage);

        getWorkItemList(command.getWorkListType());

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
        // The path is checked in a canonical form. The query is dropped, backslashes become
        // slashes, ';' segment parameters are removed and repeated slashes are collapsed. Example:
        // '/a;x=1//../WEB-INF/v.jsp?p=1' becomes '/a/../WEB-INF/v.jsp'.
        int query = requested.indexOf('?');
        String path = (query < 0 ? requested : requested.substring(0, query))
                .replace('\\', '/').replaceAll(";[^/]*", "").replaceAll("/{2,}", "/");
        String normalized;
        try {
            // normalize() resolves '.' and '..' segments, so the example gives '/WEB-INF/v.jsp'. A
            // path the URI class rejects falls back to the default page.
            normalized = new URI(null, null, path, null).normalize().getPath();
        } catch (URISyntaxException uriException) {
            return defaultPage;
        }
        // Upper-casing with Locale.ROOT makes the WEB-INF and META-INF checks case-insensitive
        // without locale-specific letter mappings.
        String upper = normalized == null ? "" : normalized.toUpperCase(Locale.ROOT);
        // Strips every leading '/' and './', so '/../x' is checked as '../X'.
        while (upper.startsWith("/") || upper.startsWith("./")) {
            upper = upper.substring(upper.indexOf('/') + 1);
        }
        if (upper.equals("..") || upper.startsWith("../")
                || upper.equals("WEB-INF") || upper.startsWith("WEB-INF/")
                || upper.equals("META-INF") || upper.startsWith("META-INF/")) {
            return defaultPage;
        }
        // An accepted page is returned as requested, query string included, not in its normalized
        // form.
        return requested;
    }

    /**
     * Gets the rows of the given work list based on the parameters passed to the
     * servlet and stores them, with their JSON forms and the session filter, as
     * request attributes.
     * 
     * @param workListType The type of work list to get
     * @throws WorkListException workItemException
     */
    protected void getWorkItemList(String workListType) throws WorkListException {

        IListProvider listProvider = factory.createListProvider();
        request.setAttribute("WORK_LIST_VIEW", workListType);
        IParameters parameters = WorkListHelper.getWorkListParameter(factory, request, response);
        try {
            APSession apSession = APSession.getExistingSession(this.request);
            String currentFilterXML = (String) parameters.getFilter();
            IResults results = listProvider.getResults(parameters);
            request.setAttribute("IResults", results);
            // results must be an IWorkListResults and parameters an IWorkListParameters. results
            // must also be a WorkListResultsImpl for the column metadata below.
            String jsonString = WorkListHelper.listResultsToJSON((IWorkListResults) results, (IWorkListParameters) parameters);
            request.setAttribute("ResultJSONString", jsonString);
            String columnMetadata = WorkListHelper.listColumnMetadataToJSON((IWorkListResults) results);
            request.setAttribute("ColumnMetadata", columnMetadata);
            request.setAttribute("HEADERS", results.getHeader());
            request.setAttribute("ROWS", results.getRows());
            request.setAttribute("COLUMN_METADATA",
                    ((WorkListResultsImpl) results).getResultColumnMetadata());
            String worklistId = ((IWorkListResults) results).getWorkListView().getWorkListId();

            // The filter from this request is stored in the session under the worklist id, then
            // read back.
            apSession.setFilterXML(worklistId, currentFilterXML);
            String sessionFilter = apSession.getFilterXML(worklistId);
            if (!StringUtilities.isEmpty(sessionFilter)) {
                sessionFilter = sessionFilter.replace("'", "\\'");
            }
            // The attribute name carries the worklist id: 'FILTER_XML' plus 'W1' gives
            // 'FILTER_XMLW1'.
            request.setAttribute("FILTER_XML" + worklistId, sessionFilter);
        } catch (APException apException) {
            throw new WorkListException(apException);
        }
    }
}
