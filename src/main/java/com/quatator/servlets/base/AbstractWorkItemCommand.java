package com.quatator.servlets.base;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.http.HttpRequestHelper;
import com.quatator.id.Id;
import com.quatator.jsp.JSPHelper;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContextStore;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.exception.URLVerificationFailedException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.webshared.URLBuilder;
import com.quatator.workitem.command.Command;
import com.quatator.workitem.command.CommandProcessor;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.impl.WorkItemOpenMode;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemActionResolver;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.worklist.WorkListHelper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/*
 * <p>Title: QuataTor</p>
 * 
 * <p>Description: QuataTor System.</p>
 * 
 * <b>Subsystem: Servlets</b> <b>Executed: By dispatcher servlet</b>
 * 
 * <p>
 * <b>Purpose: Perform tasks specific to the Abstract work item command</b>.
 * </p>
 * 
 */
public abstract class AbstractWorkItemCommand extends APCommand {

	/** Display an existing work item */
	final static protected int DISPLAY_WORKITEMS = 0;
	/** Perform an initial launch of the work item */
	final static protected int LAUNCH_WORKITEM = 1;
	/** Perform a server side action against the work item */
	final static protected int WORKITEM_ACTION = 2;
	/** Gets the wip as a JSON string */
	final static protected int DISPLAY_WORKITEMS_AS_JSON = 3;
	/** Gets the wip meta data */
	final static protected int GET_WIP_META_DATA = 4;

	/**
	 * Gets the type something applies to
	 * 
	 * @return The type of work item this command applies to
	 */
	abstract protected WorkItemType appliesTo();

	/**
	 * @see com.quatator.servlets.base.APCommand#process()
	 */
	@Override
	public void process() throws ServletException, IOException {
		// Entry logging and the parameter dump run before the session check, so a request that
		// bounces on an expired session is still traced.
		logDoPostEntry(getClass().getName());
		printRequestParameters();
		// verify that there is an existing session.
		if (!verifyExistingSession()) {
			// verification routine wrote out a special page, just return.
			return;
		}
		// Each branch logs its checked failure and wraps it in IOException, because process may
		// only throw ServletException or IOException.
		int action = determineAction();
		switch (action) {
			case DISPLAY_WORKITEMS:
				try {
					buildWorkItemList();
				} catch (APException apexp) {
					ExceptionLogger.log(apexp, getClass(), "buildWorkItemList");
					throw new IOException(apexp);
				}
				break;
			case LAUNCH_WORKITEM:
				try {
					launchWorkItem();
				} catch (WorkItemException wiexp) {
					ExceptionLogger.log(wiexp, getClass(), "launchWorkItem");
					throw new IOException(wiexp);
				}
				break;
			case WORKITEM_ACTION:
				try {
					doWorkItemAction();
				} catch (APException e) {
					ExceptionLogger.log(e, getClass(), "doWorkItemAction");
					throw new IOException(e);
				}
				break;
			case DISPLAY_WORKITEMS_AS_JSON:
				try {
					buildWorkItemListAsJSON();
				} catch (APException e) {
					ExceptionLogger.log(e, getClass(), "buildWorkItemListAsJSON");
					throw new IOException(e);
				}
				break;
			case GET_WIP_META_DATA:
				try {
					getWIPMetaData();
				} catch (APException e) {
					ExceptionLogger.log(e, getClass(), "#getWIPMetaData");
					throw new IOException(e);
				}
				break;
			// Any other code, including the -1 from determineAction, ends the request with an
			// IllegalStateException that names the URI.
			default:
				throw new IllegalStateException(String.format(
						"Unable to derive action from URI: '%s'", request.getRequestURI()));
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.servlets.base.APBaseServlet#needToCleanSession()
	 */
	@Override
	protected boolean needToCleanSession() {
		return true;
	}

	/**
	 * Determines which action the URL indicates we should perform
	 * 
	 * @return the action code, or -1 if the servlet path matches no action
	 */
	protected int determineAction() {
		Integer action = null;

		String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
		// The order matters because "DisplayWorkInProgressAsJSON" contains
		// "DisplayWorkInProgress". The JSON test must come first or JSON requests would get the
		// HTML list. Matching is by substring, so ".../DisplayWorkInProgressAsJSON" gives 3.
		if (servletPath.indexOf("DisplayWorkInProgressAsJSON") > -1) {
			action = DISPLAY_WORKITEMS_AS_JSON;
		} else if (servletPath.indexOf("DisplayWorkInProgress") > -1) {
			action = DISPLAY_WORKITEMS;
		} else if (servletPath.indexOf("LaunchWorkItem") > -1) {
			action = LAUNCH_WORKITEM;
		} else if (servletPath.indexOf("WorkItemAction") > -1) {
			action = WORKITEM_ACTION;
		} else {
			action = -1;
		}

		return action;

	}

	/**
	 * Perform an action against the work item
	 * 
	 * @throws ServletException
	 * @throws IOException
	 * @throws APException
	 */
	public void doWorkItemAction() throws ServletException, IOException, APException {
		CommandProcessor processor = new CommandProcessor();
		Command command = new Command(request, response);

		String action = request.getParameter("action");
		command.setAction(action);
		command.setWorkItemType(appliesTo());
		command.setWorkListType(WorkListHelper.getWorkListType(request));

		try {
			// GetRows and SavedFilter actions act on the list and carry no WORKITEMID, so -1 is
			// set instead. Any other action without a numeric id fails here, and the
			// WorkItemException is rethrown as APException.
			if (!action.contains("GetRows") && !action.contains("SavedFilter")) {
				command.setWorkItemId(getWorkItemId());
			} else {
				command.setWorkItemId(-1);
			}
			command.setWorkItemType(appliesTo());
		} catch (WorkItemException e) {
			throw new APException(e);
		}
		command = processor.execute(command);
		setHTTPResponseFields(null, "UTF-8");
		// matches needs the whole action to equal Copy, Delete or DoAssign; "DoAssignAll" would
		// take the forward branch. These three reply with the JSON the processor left in the
		// ResultJSONString request attribute.
		if (action.matches("Copy|Delete|DoAssign")) {
			response.getWriter().append((String) request.getAttribute("ResultJSONString"));
		} else {
			// The command chooses the next page, so it is checked before forwarding. A rejected
			// page is written to the security audit and raised as IOException, and nothing is
			// forwarded.
			boolean isSafe = SecurityModelFactory.get().getURLVerifier()
					.isSafeForwardResource(command.getNextpage());
			if (!isSafe) {
				String urlVerificationFailureMsg = ResourceBundleManager.get()
						.getExceptionText("message.Security.ForwardURLVerificationFailure");
				String resolvedMsg = ResourceBundleStringUtils.makeSubstitutions(
						urlVerificationFailureMsg, command.getNextpage());
				URLVerificationFailedException ex = new URLVerificationFailedException(resolvedMsg);
				SecurityAuditor.writeAuditRecord(SecurityProfileManager.get().acquire(),
						LoggingContextStore.getLoggingContext().getRequest(), null, ex);
				throw new IOException(ex);
			}

			RequestDispatcher dispatcher = context.getRequestDispatcher(command.getNextpage());
			dispatcher.forward(request, response);
		}
	}

	/**
	 * Gets the id of the work item we are operating on from the request
	 * 
	 * @return the id of the work item in the request
	 * @throws WorkItemException
	 *             if the id is missing or badly formatted
	 */
	protected Integer getWorkItemId() throws WorkItemException {
		Integer workItem = null;
		String rawWorkItemId = request.getParameter("WORKITEMID");
		try {
			// Integer.valueOf throws NumberFormatException for a null parameter as well as for
			// non-numeric text, so a missing id and a malformed id both become WorkItemException.
			workItem = Integer.valueOf(rawWorkItemId);
		} catch (NumberFormatException e) {
			ExceptionLogger.log(e, getClass(), "getWorkItemId()");
			throw new WorkItemException(String.format(
					"No or badly formatted work item id in the request: %s", rawWorkItemId), e);
		}
		return workItem;

	}

	/**
	 * Attempts to launch the work item that is specified in the request and
	 * redirects to its first page (or its summary page in summary only mode).
	 * 
	 * @throws WorkItemException
	 */
	@SuppressWarnings("deprecation")
	protected void launchWorkItem() throws WorkItemException, IOException {
		DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
		try {

			Id workItemId = new Id(getWorkItemId());

			WorkItemContext wiContext = WorkItemContextStore.load(workItemId,
					null, dbResourceAgent, getSecurityProfile());

			IWorkItem workItem = wiContext.getWorkItem();
			Transaction transaction = wiContext.getTransaction();

			String pageToOpen = transaction.getFirstPageName();

			// An explicit openmode parameter takes precedence; only when it is absent does
			// determineOpenMode decide from the security profile.
			String workItemOpenModeValue = request.getParameter("openmode");
			if (null == workItemOpenModeValue) {
				workItemOpenModeValue = determineOpenMode(workItem).getOpenMode();
			}

			// The comparison ignores case, so "SUMMARYONLY" from the request also opens the
			// summary page.
			if (workItemOpenModeValue.equalsIgnoreCase("summaryOnly")) {
				pageToOpen = transaction.getSummaryPageId();
			}

			// Redirect with a relative url.
			String nextPageURL = URLBuilder.buildFrontServletURL(workItemId.intValue(), pageToOpen,
					Boolean.FALSE.toString(), transaction.getId(), "Display", true);
			setHTTPResponseFields();

			StringBuilder relativePath = new StringBuilder();
			relativePath.append(request.getContextPath());
			relativePath.append(nextPageURL);
			// Resources are closed before the custom hook and the redirect. The finally block
			// calls closeDatabaseResources again on every path.
			dbResourceAgent.closeDatabaseResources(this);

			// The URL passed to the hook already starts with the context path.
			relativePath = customLaunchWorkItem(workItem, workItemOpenModeValue, relativePath);

			LOGGER.fine("Redirect Relative URL : " + relativePath.toString());
			response.sendRedirect(relativePath.toString());
		} catch (APException e) {
			// Only APException triggers a rollback; an IOException from sendRedirect passes
			// through with just the close in finally.
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(e, getClass(), "launchWorkItem()");
			throw new WorkItemException("Could not launch work item, retry your request.", e);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Insert custom launching behavior here.
	 * 
	 * @return the url to launch to
	 */
	protected StringBuilder customLaunchWorkItem(IWorkItem workItem, String workItemOpenMode,
			StringBuilder launchURL) throws APException {
		// By default the launch URL is returned unchanged.
		return launchURL;
	}

	/**
	 * Determines how the work item should be opened
	 * 
	 * @param workItem
	 * @return the open mode for the work item
	 */
	protected WorkItemOpenMode determineOpenMode(IWorkItem workItem) {

		IWorkItemActionResolver actionResolver = WorkItemFactory.getWorkItemActionResolver();

		WorkItemOpenMode workItemMode = actionResolver.getWorkItemOpenMode(getSecurityProfile(),
				workItem);

		// When the resolver asks for summary only but this transaction version defines no summary
		// page, full edit is returned. This way the resolved mode never points at a missing
		// summary page.
		if (workItemMode.getOpenMode().equalsIgnoreCase("summaryOnly")) {

			// If this transaction has no summary page
			// we return WorkItemOpenMode.FULL_EDIT_OPEN_MODE instead
			// of the summary only mode.
			Transaction transaction = TransactionDefinitionManager.getTransaction(
					workItem.getTransactionId(), workItem.getVersion());

			if (transaction.getSummaryPageId() == null) {
				return WorkItemOpenMode.FULL_EDIT_OPEN_MODE;
			}
		}

		return workItemMode;
	}

	/**
	 * Outputs the work item display page
	 * 
	 * @throws ServletException
	 * @throws IOException
	 * @throws APException
	 */
	protected void buildWorkItemList() throws ServletException, IOException, APException {

		setHTTPResponseFields();

		// The site shell is forwarded to and receives the content page in NEXT_PAGE; the path is
		// relative to /site/.
		request.setAttribute("NEXT_PAGE", "../home/wip.jsp");

		RequestDispatcher dispatcher = context
				.getRequestDispatcher("/site/site_shell.jsp");

		dispatcher.forward(request, response);
	}

	/**
	 * Gets the WIP meta data
	 * 
	 * @throws ServletException
	 * @throws IOException
	 * @throws APException
	 */
	protected void getWIPMetaData() throws ServletException, IOException, APException {
		JSPHelper jspHelper = JSPHelper.get(request);
		CommandProcessor processor = new CommandProcessor();
		Command command = new Command(request, response);
		command.setWorkItemType(appliesTo());
		command.setAction("GetWIPMetaData");
		command.setWorkListType(WorkListHelper.getWorkListType(request));
		// The processor runs first, and the namespace attribute is taken from the command it
		// returns.
		command = processor.execute(command);
		setHTTPResponseFields();

		request.setAttribute("NEXT_PAGE", "../home/wip.jsp");
		request.setAttribute("nameSpace", command.getWorkListType());
		request.setAttribute("urlLinks", (jspHelper.getNewWorkItemLinks(false)));

		IResourceBundle coreProductRB = ResourceBundleManager.get().getHTMLEncodedResourceBundle(
				ILocaleConstants.CORE_PROMPTS_BUNDLE);
		request.setAttribute("CORE_RB", coreProductRB.getEntries());

		RequestDispatcher dispatcher = context
				.getRequestDispatcher("/site/site_shell.jsp");

		dispatcher.forward(request, response);
	}

	/**
	 * Outputs the work list in JSON Format
	 * 
	 * @throws IOException
	 * @throws APException
	 */
	protected void buildWorkItemListAsJSON() throws APException, IOException {
		CommandProcessor processor = new CommandProcessor();
		Command command = new Command(request, response);
		command.setWorkItemType(appliesTo());
		command.setAction("GetRows");
		command.setWorkListType(WorkListHelper.getWorkListType(request));
		// The returned command is not used; the rows come back through the ResultJSONString
		// request attribute.
		processor.execute(command);

		response.getWriter().append((String) request.getAttribute("ResultJSONString"));
	}

}
