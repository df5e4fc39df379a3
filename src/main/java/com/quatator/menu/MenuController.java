package com.quatator.menu;

import com.quatator.data.containers.PageDataContainer;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.TranManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.shared.APException;
import com.quatator.trandef.MenuDefinitionMetaData;
import com.quatator.trandef.MenuLineItem;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.URLBuilder;
import com.quatator.xml.JDOMFactory;
import com.quatator.xml.XMLOutputterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * The MenuController class controls the menu process. It builds a DOM
 * document tracking the state of each menu page and persists it in the
 * menu information table for the work item.
 *
 * <pre>
 * 	            menuImage ... menu xml
 * 				status
 * 					0         not enabled
 * 					1         enabled
 *					4		  excluded
 * 				visited
 * 					0         not visited
 * 					1		  visited
 * 				active
 *					8		  current page
 * 				control
 *					2		  contains validation error
 * </pre>
 *
 * The DOM document is similar to the following example.
 *
 * <pre>
 * <transactionName title="...">
 * 	<pages>
 * 		<page name="MainPage" status="3" visited="1" />
 * 		<page name="ThirdPage" status="1" visited="0" />
 * 	</pages>
 * </transactionName>
 * </pre>
 */
public final class MenuController {
    /** The pages string. */
    private static final String PAGES = "pages";
    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(MenuController.class.getPackage().getName());
    /**
     * The databaseAgent.
     */
    private static final DatabaseAgent DATABASEAGENT = DatabaseAgent.getDatabaseInstance();
    /**
     * The insert query.
     */
    private static final String INSERT_QUERY = DatabaseAgent
            .databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}menuInformation values(?, ?, ?,  'system' , "
                    + "${db_current_time_function})");
    /**
     * The update query.
     */
    private static final String UPDATE_QUERY = DatabaseAgent.databaseNormalizeSQLStatement(
            "UPDATE ${db_table_prefix}menuInformation SET menu = ?, last_update_by = 'system', last_update = "
                    + "${db_current_time_function} WHERE  work_item_id = ? and transactionName = ? ");
    /**
     * The select query.
     */
    private static final String SELECT_QUERY = DATABASEAGENT.normalizeSQLStatement(
            "SELECT menu FROM ${db_table_prefix}menuInformation WHERE work_item_id = ? and transactionName = ? ");
    /**
     * Used only for its result set metadata in the static initializer.
     */
    private static final String META_DATA_QUERY = DATABASEAGENT
            .normalizeSQLStatement("SELECT menu FROM ${db_table_prefix}menuInformation WHERE work_item_id = 0");
    /**
     * The JDOM Document.
     */
    private Document trackerPagesDocument;
    /**
     * The tracker pages root element.
     */
    private Element trackerPagesRoot;
    /**
     * The tracker pages.
     */
    private List<Element> trackerPages;
    /**
     * The work item id.
     */
    private Integer workItemId;
    /**
     * The transaction name
     */
    private String transactionName;
    /**
     * The transaction instance.
     */
    private Transaction transaction;
    /**
     * All menu entries enabled.
     */
    private boolean allMenuEntriesEnabled;
    /**
     * True if this menu controller has been intialized.
     */
    private boolean loaded = false;
    /**
     * This flag will be set to true when the underlying tracked page element(s) have been changed since the last get/store operation.
     * If the tracked elements have changed, they need to be re-written to the database on the next store operation.
     */
    private boolean dirtyFlag = true;
    /**
     * A map of tracker elements keyed by page name. This map is initialized on demand and provides easy
     * look up of tracker page elements by page name.
     */
    private Map<String, Element> trackerPagesByPageName;
    /**
     * Indicates how the menuControllerImage will be sent to the database
     * during inserts and updates
     */
    private static boolean menuColumnIsLOBType = true;
    /**
     * Holds logic to access the underlying generic SQL Connection object for
     * this Menu Controller.
     */
    private final DatabaseResourceAgent dra;

    /*
     * static initializer block
     */
    static {
        // Probes the type of the menu column once per class load. CHAR and VARCHAR columns are
        // read and written as plain strings; any other type goes through the database agent's LOB
        // calls. Only the result set metadata is used, and the rows are never read. If the probe
        // fails, the exception is logged and the LOB mechanism, which is the field's default,
        // stays in effect.
        TranManager tranMgr = new TranManager();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            Connection conn = tranMgr.getConnectionByJNDI();
            pstmt = conn.prepareStatement(META_DATA_QUERY);
            rs = pstmt.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnType = metaData.getColumnType(1);
            switch (columnType) {
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
                menuColumnIsLOBType = false;
                break;
            default:
                menuColumnIsLOBType = true;
                break;
            }
        } catch (Exception ex) {
            ExceptionLogger.log(ex, MenuController.class, "<static init>");
        } finally {
            // Runs even after a failed probe, so the log always states which access mechanism is
            // in use.
            if (menuColumnIsLOBType) {
                LOGGER.info("Using AgencyPortal's internal database agent's LOB mechanism for menu column access");
            } else {
                LOGGER.info("Using legacy jdbc result set string field mechanism for menu column access");
            }
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
            tranMgr.closeConnection();
        }
    }

    /**
     * Instantiates a new menu controller.
     */
    public MenuController() {
        this((DatabaseResourceAgent) null);
    }

    /**
     * Instantiates a new menu controller.
     *
     * @param dra
     *            A valid and initialized DatabaseResourceAgent object or null
     */
    public MenuController(DatabaseResourceAgent dra) {
        // With null, the controller gets its own agent bound to it.
        if (dra == null) {
            this.dra = new DatabaseResourceAgent(this);
        } else {
            this.dra = dra;
        }
    }

    /**
     * Instantiates a new menu controller with a connection object
     *
     * @param connection
     *            A valid SQL Connection object
     */
    private MenuController(Connection connection) {
        super();
        if (connection == null) {
            throw new IllegalArgumentException("Menu controller does not accept a null connection");
        }
        this.dra = new DatabaseResourceAgent(connection);
    }

    /**
     * Creates a DOM document from the menu definition of the current transaction.
     *
     * @param controlData
     *            The ControlData object.
     */
    public void create(ControlData controlData) {
        // Builds the menu in memory from the transaction definition only. Nothing is read from or
        // written to the database, and loaded is left unchanged, so a following store inserts.
        this.workItemId = controlData.getWorkItemId();
        transactionName = controlData.getStringValue("TRANSACTION_NAME");
        transaction = controlData.getTransaction();
        allMenuEntriesEnabled = transaction.allMenuEntriesEnabled();
        Element root = generatePageTrackerTemplate();
        trackerPagesDocument = new Document(root);
        trackerPagesRoot = trackerPagesDocument.getRootElement();
        trackerPages = trackerPagesRoot.getChild(PAGES).getChildren();
    }

    /**
     * This method initializes the menu metadata used to track POJO-based changes for a given user.
     *
     * The menu information is first pulled from the database. If no information is found, a menu
     * tracker will be created from the menu definition metadata of the transaction and persisted.
     *
     * If menu information is found in the database, menu entries lacking a 'visited' attribute are
     * upgraded. If such changes exist, the changes will be persisted.
     *
     * @param controlData A valid user context
     * @exception IllegalStateException if the menu information cannot be read from the database.
     *
     */
    public void init(ControlData controlData) {
        this.workItemId = controlData.getWorkItemId();
        this.transactionName = controlData.getStringValue("TRANSACTION_NAME");
        this.transaction = TransactionDefinitionManager.getTransaction(transactionName);
        try {
            // Reads the stored menu first. Only when none exists is one built from the transaction
            // definition and inserted; store inserts because loaded is still false at that point.
            trackerPagesDocument = get();
            if (trackerPagesDocument == null) {
                create(controlData);
                store();
                loaded = true;
                return;
            } else {
                // The loaded document matches the database, so nothing needs writing until it
                // changes.
                this.setDirtyFlag(false);
            }
        } catch (APException e) {
            ExceptionLogger.log(e, getClass(), "init");
            throw new IllegalStateException(e);
        }
        trackerPagesRoot = trackerPagesDocument.getRootElement();
        trackerPages = trackerPagesRoot.getChild(PAGES).getChildren();
        loaded = true;
        // upgradeMenu returns true only if every page lacked a visited attribute. Pages upgraded
        // before it stops have still set the dirty flag, so they are written by a later store.
        if (upgradeMenu()) {
            this.store();
        }
    }

    /**
     * Upgrade menu.
     *
     * @return true if every menu item was upgraded
     */
    private boolean upgradeMenu() {
        // Stops at the first page that already has a visited attribute. An empty page list returns
        // true, and the update is then skipped because nothing is dirty.
        for (Element trackerPage : this.trackerPages) {
            if (!upgradeMenuItem(trackerPage)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Upgrade the menu item.
     * This will occur on older menu's that do not have a visisted track attribute
     * @param menuElement
     *            XML DOM representing a page query
     * @return true if upgrade completes and the menu has been changed and needs to be persisted
     */
    private boolean upgradeMenuItem(Element menuElement) {
        String visitedValue = menuElement.getAttributeValue("visited");
        if (visitedValue != null) {
            return false;
        }
        // Old entries get visited = 1 when their status has the enabled bit, or when the
        // transaction does not support empty initial work items.
        boolean pageAvailable = testStatus(menuElement, "status");
        int updatePageVisited = IMenuConstants.PAGE_NOT_VISISTED;
        // if page was available or the transaction has a predefined set of pages, update the visited status
        if (pageAvailable || defaultAllPagesToVisitedOnTransaction()) {
            updatePageVisited = IMenuConstants.PAGE_VISISTED;
        }
        setStatusAttribute(menuElement, updatePageVisited, "visited");
        return true;
    }

    /**
     * Determines if pages should be defaulted to visited at menu creation/upgrade.
     * This scenario exists when a transaction doesn't support empty work items.
     * This method is used in the upgrade scenario to determine the default value for the 'visited' status.
     * It is also used by default in {@link #setTrackerElement(Element, MenuLineItem)} when setting a 'visited' status
     * on new entries.
     * @return true if all pages should be marked as visited on menu creation/upgrade
     */
    private boolean defaultAllPagesToVisitedOnTransaction() {
        return !transaction.supportsEmptyInitialWorkItems();
    }

    /**
     * Dump contents of this document to an output stream.
     *
     * @param outputStream
     *            an output stream to write document to.
     *
     * @exception IOException
     *                If any io error occurs.
     */
    public void dump(OutputStream outputStream) throws IOException {
        XMLOutputter xmlOutputter = XMLOutputterFactory.create("", true);
        xmlOutputter.output(this.trackerPagesDocument, outputStream);
    }

    /**
     * Has page been visited.
     *
     * @param pageName
     *            the page name
     *
     * @return true, if successful
     */
    public boolean hasPageBeenVisited(String pageName) {
        Element trackerPage = getTrackerElementByName(pageName);
        if (trackerPage != null) {
            return testStatus(trackerPage, "visited");
        }
        return false;
    }

    /**
     * Has page been visited.
     *
     * @param controlData
     *            the control data
     *
     * @return true, if successful
     */
    public boolean hasPageBeenVisited(ControlData controlData) {
        final String pageName = controlData.getStringValue("PAGE_NAME");
        return hasPageBeenVisited(pageName);
    }

    /**
     * Checks if menu is enabled for the specified page name.
     *
     * @param pageName
     *            the page name
     *
     * @return true, if is menu enabled
     */
    public boolean isMenuEnabled(String pageName) {
        Element trackerPage = getTrackerElementByName(pageName);
        if (trackerPage != null) {
            return testStatus(trackerPage, "status");
        }
        return false;
    }

    /**
     * Checks if tracker has enabled the current page.
     *
     * @param controlData
     *            the ControlData object
     *
     * @return true, if menu is enabled
     */
    public boolean isMenuEnabled(ControlData controlData) {
        String pageName = controlData.getStringValue("PAGE_NAME");
        return isMenuEnabled(pageName);
    }

    /**
     * Checks if the menu entry corresponding to the specified page name is problematic.
     *
     * @param pageName
     *            the page name
     *
     * @return true, if the menu entry is problematic.
     */
    public boolean isProblematic(String pageName) {
        Element trackerPage = getTrackerElementByName(pageName);
        if (trackerPage != null) {
            int status = getNumericBasedAttributeValue(trackerPage,
                                                       "status", 0);
            // Bit 2 marks a validation error, and a missing or non-numeric status counts as 0.
            // Example: status 3 is both enabled and problematic.
            return  ((status & IMenuConstants.PAGE_STATUS_PROBLEM) > 0);
        }
        return false;
    }

    /**
     * Checks if the tracker is problematic for the current page.
     *
     * @param controlData The context data object
     *
     * @return true, if the Tracker is problematic
     */
    public boolean isProblematic(ControlData controlData) {
        String pageName = controlData.getStringValue("PAGE_NAME");
        return isProblematic(pageName);
    }

    /**
     * Gets the numeric based attribute value.
     *
     * @param trackerPage the tracker page
     * @param attributeName the attribute name
     * @param defaultValueToReturn the default value to return
     * @return the numeric based attribute value
     */
    private int getNumericBasedAttributeValue(Element trackerPage, String attributeName, int defaultValueToReturn) {
        // A missing attribute, like a non-numeric one, yields the caller's default.
        String value = trackerPage.getAttributeValue(attributeName);
        if (value == null) {
            return defaultValueToReturn;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfEx) {
            // not a numeric value; fall back to the default
        }
        return defaultValueToReturn;
    }

    /**
     * Test status.
     *
     * @param trackerPage
     *            the tracker page
     * @param attributeName
     *            the attribute name
     *
     * @return true, if successful
     */
    private boolean testStatus(Element trackerPage, String attributeName) {
        // Make sure this a status value that can be represented in the new
        // system, so that we don't throw exceptions when something ends up
        // in the tracker string that doesn't belong there
        int iStatus = this.getNumericBasedAttributeValue(trackerPage, attributeName, -1);
        if (iStatus == -1) {
            return false;
        }
        // Bit 1 means enabled for "status" and visited for "visited". Example: "3" and "9" give
        // true, while "4" (excluded) gives false. Missing or non-numeric values give false.
        return (iStatus & 1) > 0;
    }

    /**
     * Sets the page status.
     *
     * @param pageName
     *            the page name
     * @param pageStatus
     *            the status
     *
     * @return true, if successful
     */
    public boolean setPageStatus(String pageName, int pageStatus) {
        return setPageStatus(pageName, pageStatus, "status");
    }

    /**
     * This method will set the transaction page visitied
     * value to whatever is passed in, which can be 0 or 1.
     * There will be times when we want to reset the visited
     * flag, and this will be useful in those times.
     *
     * @param pageName
     *            the page name
     * @param visitedStatus
     *            The new visited status
     * @return true, if successful
     */
    public boolean setVisited(String pageName, int visitedStatus) {
        return setPageStatus(pageName, visitedStatus, "visited");
    }


    /**
     * Sets the page status.
     *
     * @param pageName
     *            the page name
     * @param pageStatus
     *            the page status value
     * @param attributeName
     *            the attribute name
     * @return true, if successful
     */
    public boolean setPageStatus(String pageName, int pageStatus, String attributeName) {
        return updateTracker(pageName, pageStatus, attributeName);
    }


    /**
     * This method creates the template for the tracker.
     *
     * @return an XML element
     */
    private Element generatePageTrackerTemplate() {
        // the root will be the transaction name.
        Element tracker = new Element(transactionName);
        // set the tracker title attribute to the transaction title. For logging and diagnostic
        // purposes
        tracker.setAttribute("title", transaction.getTitle());
        Element pages = new Element(PAGES);
        tracker.addContent(pages);
        // add a tracker page for each menu line item
        MenuDefinitionMetaData menuDefinitionMetaData = TransactionDefinitionManager
                .getMenuInformation(transactionName);
        for (int i = 0; i < menuDefinitionMetaData.getMenuLineItemCount(); i++) {
            addTrackerPage(menuDefinitionMetaData, i, pages);
        }
        return tracker;
    }

    /**
     * Adds a tracker page for the menu line item at the given index.
     *
     * @param mdmd the menu definition metadata
     * @param i the index of the menu line item
     * @param pages the element receiving the new tracker page
     */
    private void addTrackerPage(MenuDefinitionMetaData mdmd, int i, Element pages) {
        MenuLineItem menuLineItem = mdmd.getMenuLineItem(i);
        Element trackerPage = createNewElement();
        setTrackerElement(trackerPage, menuLineItem);
        pages.addContent(trackerPage);
    }

    /**
     * Get a new tracker page element object
     *
     */
    private static Element createNewElement() {
        return new Element("page");
    }
    /**
     * updates tracker element with menu item information.
     *
     * @param trackerPage
     *            the tracker page
     * @param menuLineItem
     *            the menu line item
     */
    private void setTrackerElement(Element trackerPage, MenuLineItem menuLineItem) {
        String pageName = menuLineItem.getPageId();
        String displayName = menuLineItem.getTitle();
        String visible = menuLineItem.getVisible();
        String parentId = menuLineItem.getParentId();
        int menuLineStatus = menuLineItem.getStatus();
        trackerPage.setAttribute("name", pageName);
        trackerPage.setAttribute("displayName", displayName);
        trackerPage.setAttribute("visible", visible);
        // A definition status of 4 (excluded) is kept. Otherwise the entry starts enabled (1) only
        // if the transaction enables all menu entries, and not enabled (0) otherwise.
        if (menuLineStatus == IMenuConstants.PAGE_STATUS_EXCLUDED) {
            trackerPage.setAttribute("status", Integer.toString(menuLineStatus));
        } else if (allMenuEntriesEnabled) {
            trackerPage.setAttribute("status", Integer.toString(IMenuConstants.PAGE_STATUS_AVAILABLE));
        } else {
            trackerPage.setAttribute("status", Integer.toString(IMenuConstants.PAGE_STATUS_NOT_AVAILABLE));
        }
        // New entries start as visited when the transaction does not support empty initial work
        // items.
        if (defaultAllPagesToVisitedOnTransaction()) {
            trackerPage.setAttribute("visited", Integer.toString(IMenuConstants.PAGE_VISISTED));
        } else {
            trackerPage.setAttribute("visited", Integer.toString(IMenuConstants.PAGE_NOT_VISISTED));
        }
        trackerPage.setAttribute("parentId", parentId);
    }

    /**
     * Sets a status attribute value and marks the menu dirty if the value changed.
     *
     * @param menuElement The menu's XML element to set an attribute value on.
     * @param status The new status value to set.
     * @param attributeName The name of the attribute to update.
     */
    private void setStatusAttribute(Element menuElement, int status, String attributeName) {
        String strCurrentValue = menuElement.getAttributeValue(attributeName);
        // The attribute is written, and the menu marked dirty, only when the value actually
        // changes. An empty or non-numeric current value is always overwritten.
        if (!StringUtilities.isEmpty(strCurrentValue)) {
            try {
                int currentValue = Integer.parseInt(strCurrentValue);
                if (currentValue == status) {
                    return;
                }
            } catch (NumberFormatException ex) {
                // do nothing -- old menu
            }
        }
        menuElement.setAttribute(attributeName, Integer.toString(status));
        setDirtyFlag(true);
    }

    /**
     * Updates the given attribute of the named tracker page.
     *
     * @param pageName
     *            the page name.
     * @param status
     *            the new attribute value.
     * @param attributeName
     *            the attribute name.
     *
     * @return true, if successful
     */
    private boolean updateTracker(String pageName, int status, String attributeName) {
        boolean updated = false;
        // Stops at the first page whose name matches. Returns false, changing nothing, if no page
        // has that name.
        for (Element trackerPage : trackerPages) {
            if (updated) {
                setStatusAttribute(trackerPage, status, attributeName);
                break;
            }
            String name = trackerPage.getAttributeValue("name");
            if (name.equals(pageName)) {
                setStatusAttribute(trackerPage, status, attributeName);
                updated = true;
                break;
            }
        }
        return updated;
    }

    /**
     * Stores the current tracker in the database.
     */
    public void store() {
        try {
            // The first store of a controller that was never loaded inserts a row, and later ones
            // update it. Database failures surface as IllegalStateException.
            if (!loaded()) {
                insert();
                loaded = true;
            } else {
                update();
            }
        } catch (APException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True if the menu tracker is instantiated.
     *
     * @return true if menu tracker is instantiated.
     */
    public boolean loaded() {
        return loaded;
    }

    /**
     * Inserts the menu into the database.
     */
    public void insert() throws APException {
        PreparedStatement pstmt = null;
        try {
            LOGGER.fine("Query: " + MenuController.INSERT_QUERY + " for workItemId ==> " + workItemId);
            Connection conn = dra.getConnection(false);
            pstmt = dra.getPreparedStatement(MenuController.INSERT_QUERY);
            Format format = XMLOutputterFactory.createFormat("", false); // set the format to no new
            // line
            format.setOmitDeclaration(true);
            XMLOutputter xmlOutputter = XMLOutputterFactory.create(format);
            String theDOM = xmlOutputter.outputString(trackerPagesDocument);
            pstmt.setInt(1, workItemId.intValue());
            pstmt.setString(2, transactionName);
            if (MenuController.menuColumnIsLOBType) {
                // For a LOB column the row is first inserted with a short placeholder that can be
                // read back. The full document is then streamed into it by updateLOB, keyed by
                // work item id plus transaction name. Both writes are committed together below,
                // and any failure rolls back both.
                pstmt.setString(3, "<menu/>");// if we are updating LOBs, set the initial row value to something we can read
            } else {
                pstmt.setString(3, theDOM);
            }
            pstmt.executeUpdate();
            if (MenuController.menuColumnIsLOBType) {
                // The insert statement is closed before the LOB update runs on the same
                // connection.
                DBCloseObjectMgr.closeStatement(pstmt);
                pstmt = null;
                Map<String, Object> additionalKeys = new HashMap<String, Object>();
                additionalKeys.put("transactionName", transactionName);
                InputStream inputStream = DatabaseAgent.stringToInputStream(theDOM);
                DATABASEAGENT.updateLOB(conn, "menuInformation", "menu", new DatabaseKey(
                        workItemId.intValue()), inputStream, 1, additionalKeys);
                inputStream.close();
            }
            dra.commit(this);
            // Cleared only after a successful commit, so a failed write leaves the menu dirty and
            // a later store writes it again.
            setDirtyFlag(false);
        } catch (Exception ex) {
            dra.rollback(this);
            ExceptionLogger.log(ex, MenuController.class, "insert");
            throw APException.create(ex);
        } finally {
            LOGGER.fine("End query");
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * Updates the menu for the same workItemId if it has changed.
     */
    public void update() throws APException {
        // Skipped when nothing changed since the last get or store. A freshly constructed
        // controller starts dirty.
        if (!isDirty()) {
            LOGGER.log(Level.FINE,
                       "Menu image for workItemId ==> " + workItemId + " has not changed. Deferring update to database.");
            return;
        }
        try {
            LOGGER.fine("Query: " + MenuController.UPDATE_QUERY + " for workItemId ==> " + workItemId);
            Connection conn = dra.getConnection(false);
            PreparedStatement pstmt = dra.getPreparedStatement(MenuController.UPDATE_QUERY);
            Format format = XMLOutputterFactory.createFormat("", false); // set the format to no new
            // line
            format.setOmitDeclaration(true);
            XMLOutputter xmlOutputter = XMLOutputterFactory.create(format);
            String theDOM = xmlOutputter.outputString(trackerPagesDocument);
            // Same two-step write as insert: a placeholder goes into the UPDATE, then the document
            // is streamed into the LOB.
            if (MenuController.menuColumnIsLOBType) {
                pstmt.setString(1, "<menu/>");
            } else {
                pstmt.setString(1, theDOM);
            }
            pstmt.setInt(2, workItemId.intValue());
            pstmt.setString(3, transactionName);
            pstmt.executeUpdate();
            if (MenuController.menuColumnIsLOBType) {
                Map<String, Object> additionalKeys = new HashMap<String, Object>();
                additionalKeys.put("transactionName", transactionName);
                InputStream inputStream = DatabaseAgent.stringToInputStream(theDOM);
                DATABASEAGENT.updateLOB(conn, "menuInformation", "menu", new DatabaseKey(
                        workItemId.intValue()), inputStream, 1, additionalKeys);
                inputStream.close();
            }
            dra.commit(this);
            setDirtyFlag(false);
        } catch (APException | SQLException | IOException ex) {
            dra.rollback(this);
            ExceptionLogger.log(ex, MenuController.class, "update");
            throw APException.create(ex);
        } finally {
            LOGGER.fine("End query");
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * Reads the menu document for the current work item and transaction
     * from the database.
     *
     * @return the JDOM document stored in the database or NULL if no
     *         imformation exists
     */
    public Document get() throws APException {
        Document doc = null;
        SAXBuilder saxBuilder = null;
        try {
            LOGGER.fine("Query: " + MenuController.SELECT_QUERY + " for workItemId/transactionName ==> " + workItemId
                    + '/' + transactionName);
            dra.getConnection(true);
            PreparedStatement pstmt = dra.getPreparedStatement(MenuController.SELECT_QUERY);
            pstmt.setInt(1, workItemId.intValue());
            pstmt.setString(2, transactionName);
            ResultSet rs = dra.executeQuery(pstmt);
            // Read the DOM out from the result set
            if (rs.next()) {
                // With no row for this work item and transaction, doc stays null, which init
                // treats as the signal to create and insert a new menu. The SAX builder is
                // reserved only when a row exists, and it is handed back in finally.
                saxBuilder = JDOMFactory.get().reserveSAXBuilder();
                if (!MenuController.menuColumnIsLOBType) {
                    String theDOM = rs.getString(1);
                    StringReader reader = new StringReader(theDOM);
                    doc = saxBuilder.build(reader);
                } else {
                    InputStream menuXML = MenuController.DATABASEAGENT.getLOB(rs, 1, DatabaseAgent.LOB_CHARACTER);
                    doc = saxBuilder.build(menuXML);
                    menuXML.close();
                }
            }
        } catch (IOException | SQLException | JDOMException ex) {
            ExceptionLogger.log(ex, MenuController.class, "get");
            throw APException.create(ex);
        } finally {
            LOGGER.fine("End query");
            JDOMFactory.get().unreserveSAXBuilder(saxBuilder);
            dra.closeDatabaseResources(this);
        }
        return doc;
    }

    /**
     * This method generates the menu entries based on the "visible"
     * property of a menu entry and the page status or "CONDITIONAL" and the page status.
     *
     * @param controlData the docref, pageName, etc. jbean.
     *
     * @return a new instance of the menu.
     */
    public Menu getMenu(ControlData controlData) {
        Menu menu = new Menu(this.trackerPagesRoot.getAttributeValue("title"));
        buildVisibleMenu(this.trackerPages, menu, controlData);
        return menu;
    }

    /**
     * Iterates through the list of page elements provided and
     * filters out elements that should not be displayed in the menu and adds the visible elements to the given
     * menu structure.
     *
     * @param pages The list of page elements to build the menu from.
     * @param menu The menu to add the visible entries to.
     * @param controlData The context data object.
     *
     */
    private void buildVisibleMenu(List<Element> pages, Menu menu, ControlData controlData) {
        MenuEntry menuEntry;
        for (Element trackerPage : pages) {

            String isVisible = trackerPage.getAttributeValue("visible");

            // NEVER entries are never shown. CONDITIONAL entries are shown only while enabled (bit
            // 1). Any other visible value is shown regardless of status.
            if ("NEVER".equals(isVisible)) {
                continue;
            }
            int status = getNumericBasedAttributeValue(trackerPage, "status", 0);
            if ("CONDITIONAL".equals(isVisible)
                    && ((status & IMenuConstants.PAGE_STATUS_AVAILABLE) == 0)) {
                continue;
            }
            menuEntry = createMenuEntry(trackerPage, controlData);
            menu.addEntry(menuEntry);
        }
    }

    /**
     * Creates and initializes a menu entry object for use in display.
     *
     * @param trackerPage An XML element representing an entry in the menu tracker.
     * @param controlData The current user context jbean
     */
    private MenuEntry createMenuEntry(Element trackerPage, ControlData controlData) {
        boolean isSlowLoader;
        String name = trackerPage.getAttributeValue("name");

        String currentPageName = (String) controlData.get("PAGE_NAME");
        MenuDefinitionMetaData menuMetaData = this.transaction.getMenuInformation(false);
        MenuLineItem menuLineItem = menuMetaData.getMenuLineItem(name);
        isSlowLoader = false;
        // A page missing from the transaction's menu definition is shown as not slow loading.
        if(menuLineItem != null) {
            isSlowLoader = menuLineItem.isSlowLoader();
        }
        String displayName = trackerPage.getAttributeValue("displayName");
        int status = Decoder.decodeStatusString(trackerPage.getAttributeValue("status"));
        String parentId = trackerPage.getAttributeValue("parentId");
        int pageVisitedStatus = Decoder.decodeStatusString(trackerPage.getAttributeValue("visited"));
        // this is the current page, so set the first time
        // if specified on the request parameter
        boolean isFirstTime = false;
        // Only the current page is shown with status 9, the active bit 8 plus the enabled bit 1,
        // in place of its stored status. The FIRST_TIME request flag is read only for this page.
        if (name.equals(currentPageName)) {
            status = IMenuConstants.PAGE_STATUS_SELECTED;  // active and enabled
            isFirstTime = AppProperties.determineTrueFalseValue((String) controlData
                    .get("FIRST_TIME"), false);
        }
        String url = URLBuilder.buildURLforMenuHyperLink(controlData
                .getWorkItemId(), trackerPage, isFirstTime, transactionName);
        return
            new MenuEntry(name, displayName, parentId, status, pageVisitedStatus, url, isSlowLoader);
    }

    /**
     * Sets the work item id.
     *
     * @param workItemId
     *            the wi.
     */
    public void setWorkItemId(Integer workItemId) {
        this.workItemId = workItemId;
    }

    /**
     * Gets the name of the next page in the menu after the current page.
     *
     * @param controlData the jbean to get current page name.
     *
     * @return the next page name. null if next page can not be determined.
     */
    public String getNextPage(ControlData controlData) {
        List<String> pagesIncludedInCurrentMenu = new ArrayList<String>();
        String currentPageBeingProcessed = controlData.getStringValue("PAGE_NAME");
        for (Element trackerPage : trackerPages) {
            int status = getPageStatus(trackerPage);
            // Only a status of exactly 4 is skipped, so excluded pages are never returned as the
            // next page.
            if (status == IMenuConstants.PAGE_STATUS_EXCLUDED) { // Skip excluded pages
                continue;
            }
            pagesIncludedInCurrentMenu.add(trackerPage.getAttributeValue("name"));
        }
        
        if(LOGGER.isLoggable(Level.FINE)){
            LOGGER.fine("Menu page name list : " + pagesIncludedInCurrentMenu );
        }
        
        int count = pagesIncludedInCurrentMenu.size();
        int logicalEnd = count - 1; //Final valid index before wrap-around logic kicks in
        int ix = pagesIncludedInCurrentMenu.indexOf(currentPageBeingProcessed);

        if (ix == -1) {
            /*
             * if we end up in this code path, the current page is not reflected in the menu.
             * The logic needs to resolve what the next page in the menu is after the page we are on by going to the
             * definition of the transaction to define the next page in the pending transaction page list.
             */
            PreConditions restorePoint = PreConditionsStore.getPreConditions();
            // Preconditions are cleared so getAllPageIds lists every page of the transaction, then
            // restored right after.
            PreConditionsStore.clearPreConditions();
            //Retrieve all page ids of the transaction with the preconditions cleared
            List<String> allPotentialPages = transaction.getAllPageIds();
            PreConditionsStore.setPreConditions(restorePoint);
            int allPageIx = allPotentialPages.indexOf(currentPageBeingProcessed);
            if (allPageIx == -1) { //Current page is not defined in the transaction; no next page can be computed.
                StringBuilder logMsg = new StringBuilder("Could not resolve current page id : ");
                logMsg.append(currentPageBeingProcessed).append(" from the current page set: ");
                logMsg.append(allPotentialPages).append(". Computation of next page in transaction will be defaulted to null.");
                LOGGER.warning(logMsg.toString());
                return null;
            }
            int allPageCount = allPotentialPages.size();
            // Returns the first page after the current one in transaction order that is also in
            // the menu. If there is none, falls through to the wrap-around below.
            for (int searchIx = allPageIx + 1; searchIx < allPageCount; searchIx++) {
                String searchPageId = allPotentialPages.get(searchIx);
                int returnIx = pagesIncludedInCurrentMenu.indexOf(searchPageId);
                if (returnIx != -1) { // This is the page we are looking for, the logical next page
                    return searchPageId;
                }
            }
            // No logical next page, wrap back around to the first page in the list.
            ix = logicalEnd;
        }

        // Wraps around: from the last included page, or when no later page was found, the first
        // page is returned. Example: with included pages A, B, C, current C gives A and current B
        // gives C.
        if (ix >= logicalEnd) {
            return pagesIncludedInCurrentMenu.get(0);
        }
        return pagesIncludedInCurrentMenu.get(ix + 1);
    }
    /**
     * isDirty Property, which is set by any update type method (add, set, update, etc.) on this object.
     *
     */
    public boolean isDirty() {
        return this.dirtyFlag;
    }

    /**
     * Sets the Dirty Flag indicating if the current menu needs to be written to the database.
     *
     * @param dirtyFlag the new flag value
     */
    public void setDirtyFlag(boolean dirtyFlag) {
        this.dirtyFlag = dirtyFlag;
    }

    /**
     * Synchronizes the current menu tracker with changes to the menu page list. This method will check to see if
     * there are additions/modifications/deletions to the menu and will update the underlying menu tracker accordingly.
     *
     * In particular, the following is done to keep the menu consistent with the metadata represented by a
     * {@link com.quatator.trandef.MenuDefinitionMetaData} instance:
     *
     *  - Menu items not yet in the menu are added at the matching position.
     *  - Menu items no longer defined by the menu metadata are removed, or marked as "excluded" if they are visible
     *    even when excluded.
     *  - Entries whose status changed to or from "excluded" are excluded or restored.
     *  - The display name of existing, not excluded entries is updated.
     *
     * @return true if the menu has changed
     */
    public boolean synchronize() {
        // Re-read because new pages added below take their enabled status from it.
        allMenuEntriesEnabled = transaction.allMenuEntriesEnabled();
        MenuDefinitionMetaData menuDefinitionMetaData = transaction.getMenuInformation();
        int menuCount = menuDefinitionMetaData.getMenuLineItemCount();
        Map<String, MenuLineItem> menuMap = new HashMap<String, MenuLineItem>();
        MenuLineItem menuLineItem;
        // First pass, in definition order, so pages earlier in the definition are already placed
        // when later new pages look for their position.
        for (int menuIx = 0; menuIx < menuCount; menuIx++) {
            // add menu line items in the correct order or defined sequence
            menuLineItem = menuDefinitionMetaData.getMenuLineItem(menuIx);
            addOrUpdateTrackerPage(menuLineItem, menuIx, menuDefinitionMetaData, menuMap);
        }
        //At this point any pages defined in the existing menu entry but not defined in the menu metadata should be excluded
        Iterator<Element> itExistingTrackerPages = trackerPages.iterator();
        // Second pass: handles tracker pages the definition no longer lists. Removing through the
        // iterator deletes them from the live child list and thus from the document. Pages visible
        // EVEN_WHEN_EXCLUDED are kept with status 4 instead.
        while (itExistingTrackerPages.hasNext()) {
            Element trackerPage = itExistingTrackerPages.next();
            String name = trackerPage.getAttributeValue("name");
            if (menuMap.containsKey(name)) {
                // still defined in the menu metadata
                continue;
            }
            excludeItem(name, trackerPage, itExistingTrackerPages);
        }
        // Returns the dirty flag, so changes made before this call and not yet stored also count
        // as a change.
        return this.isDirty();
    }

    /**
     * Gets the previous status of a page to be re-enabled after being excluded.
     *
     * @param trackerPage the tracker page
     * @return the previous status, or the default status if none can be read
     */
    private int getPreviousStatus(Element trackerPage) {
        String previousStatus = trackerPage.getAttributeValue("previousStatus");
        // if we do not have a previous status, we will fall back to the default status
        if (!StringUtilities.isEmptyOnTrim(previousStatus)) {
            try {
                return Integer.parseInt(previousStatus);
            } catch (NumberFormatException ex) {
                // do nothing -- if we cannot parse the previous status, fall back to the default status
            }
        }
        // Fallback when no previous status was recorded or it is not numeric.
        if (allMenuEntriesEnabled) {
            return IMenuConstants.PAGE_STATUS_AVAILABLE;
        }
        return IMenuConstants.PAGE_STATUS_NOT_AVAILABLE;
    }

    /**
     * Determines the menu position in the existing menu entries for this controller. Note that this method will
     * always attempt to resolve the menu position in the internal 'menu tracker' list for this controller.
     *
     * @param menuDefinitionMetaData The meta data containing the menu entries to be processed.
     * @param menuIx The current menu position to be processed.
     * @return The menu position in the existing internal menu tracker for this controller.
     */
    private int getNewMenuPosition(MenuDefinitionMetaData menuDefinitionMetaData, int menuIx) {
        Element previousElement = null;
        int workMenuIx = menuIx;
        MenuLineItem prevMenuLineItem;
        // Walks backwards through the menu definition to the nearest earlier line item that
        // already has a tracker page. Example: the definition is A, B, C and the tracker holds A,
        // C. Adding B (menuIx 1) finds A at tracker index 0 and returns 1, so B lands between A
        // and C. If no earlier item is tracked, the page goes first, at index 0.
        while (--workMenuIx >= 0 && previousElement == null) {
            prevMenuLineItem = menuDefinitionMetaData.getMenuLineItem(workMenuIx);
            previousElement = getTrackerElementByName(prevMenuLineItem.getPageId());
        }
        // Find the position of the nearest preceding tracker page; the new page goes right after it
        Iterator<Element> itExistingTrackerPages = trackerPages.iterator();
        int previousMenuItem = 0;
        boolean foundPreviousPage = false;
        while (itExistingTrackerPages.hasNext()) {
            Element trackerPage = itExistingTrackerPages.next();
            if (previousElement == trackerPage) {
                foundPreviousPage = true;
                break;
            }
            previousMenuItem++;
        }
        if (foundPreviousPage) {
            return previousMenuItem + 1;
        }
        return 0;
    }

    /**
     * Adds a new tracker page to or updates the state of an existing tracker page into the internal menu that has been loaded.
     * @param menuLineItem A menu line item representing a menu entry to be added/updated for the current menu controller.
     * @param menuIx The index of the menu line item in the menu definition metadata.
     * @param menuDefinitionMetaData The menu definition metadata.
     * @param menuMap Collects the processed menu line items keyed by page id.
     * @return 1 if a tracker page was added, otherwise 0
     */
    private int addOrUpdateTrackerPage(MenuLineItem menuLineItem, int menuIx,
            MenuDefinitionMetaData menuDefinitionMetaData, Map<String, MenuLineItem> menuMap) {
        String pageId = menuLineItem.getPageId();
        // Every defined page id is recorded whatever its status, so the second pass keeps it.
        menuMap.put(pageId, menuLineItem);
        // get the element corresponding to the current menu line item.
        Element trackerPage = getTrackerElementByName(pageId);
        // No tracker page exists yet for this menu line item: create one at the matching position.
        if (trackerPage == null) {
            trackerPage = createNewElement();
            // The by-name map already exists here because getTrackerElementByName has just built
            // it. The new page must be registered so later lookups in the same synchronize pass
            // find it.
            trackerPagesByPageName.put(pageId, trackerPage);
            setTrackerElement(trackerPage, menuLineItem);
            int menuPosition = getNewMenuPosition(menuDefinitionMetaData, menuIx);
            // trackerPages is the live child list of the pages element, so inserting into it also
            // inserts the page into the document that gets stored.
            trackerPages.add(menuPosition, trackerPage);
            this.setDirtyFlag(true);
            // Unless the page is excluded, the status is set again here from allMenuEntriesEnabled,
            // replacing the value setTrackerElement wrote. The dirty flag is already set, so the new
            // page is persisted on the next store.
            if (menuLineItem.getStatus() != IMenuConstants.PAGE_STATUS_EXCLUDED) {
                setStatusAttribute(trackerPage,
                                   allMenuEntriesEnabled ? IMenuConstants.PAGE_STATUS_AVAILABLE : IMenuConstants.PAGE_STATUS_NOT_AVAILABLE, "status");
            }
            return 1;
        }
        // If the status defined in the menu metadata differs from the tracked one, only the special case of
        // exclusion is handled: an excluded entry is restored, or an entry becoming excluded is excluded.
        int oldStatus = getPageStatus(trackerPage);
        int newStatus = menuLineItem.getStatus();
        // Only transitions into or out of the excluded status 4 are acted on. Any other difference
        // between the definition and the tracked status is left as tracked.
        if (newStatus != oldStatus) {
            if (oldStatus == IMenuConstants.PAGE_STATUS_EXCLUDED) {
                // if the new status is different from the old status and the pre-existing state is excluded,
                // reset the status to the original pre-exclusion status (entry might have been disabled, or be in some
                // other state
                // when it was previously excluded.
                int restoreStatus = getPreviousStatus(trackerPage);
                // The restored value comes from the previousStatus attribute saved at exclusion
                // time. If that attribute is absent, it falls back to 1 or 0.
                updateTracker(pageId, restoreStatus, "status");
            } else if (newStatus == IMenuConstants.PAGE_STATUS_EXCLUDED) {
                excludeItem(pageId, trackerPage, null);
            }
        }
        //Now that the status of the menu item has been updated, if the item has not been excluded, update the title in the tracker page
        //elements to reflect any changes defined in the menu line item's title.
        if (newStatus != IMenuConstants.PAGE_STATUS_EXCLUDED) {
            // Titles are refreshed only for entries the definition does not exclude, and a changed
            // title marks the menu dirty.
            String currentMenuTitle = trackerPage.getAttributeValue("displayName");
            String configuredMenuTitle = menuLineItem.getTitle();
            if (!currentMenuTitle.equals(configuredMenuTitle)) {
                trackerPage.setAttribute("displayName", configuredMenuTitle);
                setDirtyFlag(true);
            }
        }
        return 0;
    }

    /**
     * Excludes an entry from a menu. If an iterator is given and the page is not visible even when excluded,
     * the tracker page will be removed from the internal menu structure; otherwise it is marked as excluded.
     *
     * @param pageId The pageId identifier
     * @param trackerPage The element representing the menu entry.
     * @param it The iterator positioned on the tracker page, or null
     */
    private void excludeItem(String pageId, Element trackerPage, Iterator<Element> it) {
        String visible = trackerPage.getAttributeValue("visible");
        // Called from the first pass of synchronize (it is null), the page is always kept and
        // marked excluded. It is removed only when the caller's iterator is positioned on it and
        // the page is not visible EVEN_WHEN_EXCLUDED.
        if (it == null || visible.equals("EVEN_WHEN_EXCLUDED")) {
            // Remember the status before the items was excluded so that we can update it.
            String previousStatus = trackerPage.getAttributeValue("status");
            // The status must be saved before updateTracker overwrites it with 4, since
            // getPreviousStatus restores from this attribute.
            trackerPage.setAttribute("previousStatus", previousStatus);
            updateTracker(pageId, IMenuConstants.PAGE_STATUS_EXCLUDED, "status");
        } else {
            it.remove();
            trackerPagesByPageName = null;
        }
        this.setDirtyFlag(true);
    }

    /**
     * Gets an XML element from the internal document by pageName.
     *
     * @param pageName The page name
     * @return the XML element representing the specified tracker page or null if not found.
     */
    private Element getTrackerElementByName(String pageName) {
        // Built once from the current tracker pages. Pages added later must be put into this map
        // by the code that adds them. If two pages share a name, the last one wins.
        if (trackerPagesByPageName == null) {
            trackerPagesByPageName = new HashMap<String, Element>();
            Iterator<Element> itExistingTrackerPages = trackerPages.iterator();
            while (itExistingTrackerPages.hasNext()) {
                Element trackerPage = itExistingTrackerPages.next();
                String name = trackerPage.getAttributeValue("name");
                trackerPagesByPageName.put(name, trackerPage);
            }
        }
        return trackerPagesByPageName.get(pageName);
    }

    /**
     * This method returns the status for a page in the menu
     *
     * @param trackerPage
     *            the page in the menu
     *
     * @return the status of this page.
     */
    private static int getPageStatus(Element trackerPage) {
        String statusString = trackerPage.getAttributeValue("status");
        return Decoder.decodeStatusString(statusString);
    }

    /**
     * Provides a factory method to access and return a cached menu controller
     * object in a controlData context. If a menu controller does not exits in the
     * specified context, a 'new' menu controller will be instantiated and
     * added to the specified context.
     *
     * @param controlData
     * The ControlData object.
     * @return a menu controller or null if controlData is null
     */
    public static MenuController getMenuController(ControlData controlData) {
        return MenuController.getMenuController(controlData, null);
    }

    /**
     * Provides a factory method to access and return a cached menu controller
     * object in a controlData context. If a menu controller does not exits in the
     * specified context, a 'new' menu controller will be instantiated and
     * added to the specified context.
     *
     * @param controlData
     *            The ControlData object.
     * @param dra
     *            A valid initialized DatabaseResource agent. The DatabaseResource
     *            agent will be used during database operations performed by the
     *            menuController object. If null, a new DatabaseResourceAgent owned by the menu controller is used.
     * @return a menu controller or null if controlData is null
     */
    public static MenuController getMenuController(ControlData controlData, DatabaseResourceAgent dra) {
        MenuController menuController = null;
        if (controlData != null) {
            // Cached under MENU_CONTROLLER. The dra argument matters only when a new controller is
            // created and initialized; an existing one is returned as is.
            menuController = (MenuController) controlData
                    .get("MENU_CONTROLLER");
            if (menuController == null) {
                if (dra != null) {
                    menuController = new MenuController(dra);
                } else {
                    menuController = new MenuController();
                }
                menuController.init(controlData);
                controlData.put("MENU_CONTROLLER", menuController);
            }
        }
        return menuController;
    }

    /**
     * This method sets the page status for the pages that were validated in the
     * transaction. If <code>assignActiveStatusUpThroughAndIncludingPageId</code> is
     * given, all pages up to and including that page are enabled and marked as visited.
     *
     * @param transactionValidationReport
     *            The report containing the source data and validation
     *            results.
     * @param assignActiveStatusUpThroughAndIncludingPageId
     *            the page id through which status value is updated.
     * @param markMenuItemsWithIssuesNotEnabled if true, the status is also updated for
     * pages whose menu entry is not enabled; otherwise only enabled entries are updated.
     */
    public void adjustMenu(TransactionValidationReport transactionValidationReport,
            String assignActiveStatusUpThroughAndIncludingPageId, boolean markMenuItemsWithIssuesNotEnabled) {
        PageDataContainer[] pageDataContainers = transactionValidationReport.getSourceDataContainer()
                .getPageDataContainers();
        String pageId;
        int defaultStatusUpToIncludingPageId = 0;
        // When a page id is given, every page up to and including it gets the enabled bit and
        // visited = 1. The flag resets after that page, so later pages keep only their own bits.
        if (assignActiveStatusUpThroughAndIncludingPageId != null) {
            defaultStatusUpToIncludingPageId = 1;
        }
        int statusBits;
        boolean isEnabled;
        Page page;
        for (int ix = 0; ix < pageDataContainers.length; ix++) {
            page = pageDataContainers[ix].getPage();
            pageId = page.getId();
            // if the menu is already marked as 'not enabled' and we are not re-marking 'not enabled' entries, do not carry over the current status to the new menu.
            isEnabled = isMenuEnabled(pageId);
            // Pages not currently enabled are skipped unless markMenuItemsWithIssuesNotEnabled is
            // set.
            if (!isEnabled && !markMenuItemsWithIssuesNotEnabled) {
                continue;
            }
            statusBits = 0;
            if (isEnabled) {
                statusBits |= IMenuConstants.PAGE_STATUS_AVAILABLE;
            }
            // Example with pages P1, P2, P3 and through-page P2, with the flag set. Enabled P1
            // without issues gets 1. Disabled P2 with issues gets 2 | 1 = 3 and is marked visited.
            // Disabled P3 without issues gets 0.
            if (transactionValidationReport.pageHasIssues(pageId)) {
                statusBits |= IMenuConstants.PAGE_STATUS_PROBLEM;
            }
            statusBits |= defaultStatusUpToIncludingPageId;
            if (defaultStatusUpToIncludingPageId != 0) {
                this.setPageStatus(pageId,
                                   IMenuConstants.PAGE_VISISTED, "visited");
            }
            // The status is replaced by the computed bits, so bits such as 4 or 8 are not carried
            // over.
            this.setPageStatus(pageId, statusBits);
            if (pageId.equals(assignActiveStatusUpThroughAndIncludingPageId)) {
                defaultStatusUpToIncludingPageId = 0; // do not
                // visit or
                // enable
                // any page
                // after
                // this
                // one.
            }
        }
        // Writes to the database only if one of the updates above changed a value, once the menu
        // is loaded.
        store();
    }

    /**
     * Factory method used to create and initialize a menu on the database based on the information contained in the jbean.
     *
     * @param controlData The current controlData encapsulating the controlData
     *
     */
    public static MenuController createMenuController(ControlData controlData) {
        return MenuController.createMenuController(controlData, null);
    }

    /**
     * Factory method used to create and initialize a menu on the database based on the information contained in the jbean.
     * If a connection is given, the menu controller performs its database operations on it.
     *
     * @param controlData The current control Data
     * @param connection A valid connection object to be used with the menu controller, or null.
     *
     */
    public static MenuController createMenuController(ControlData controlData, Connection connection) {
        MenuController menuController = null;
        // Always builds and inserts a new menu row. The result is not put into controlData.
        if (connection == null) {
            menuController = new MenuController();
        } else {
            menuController = new MenuController(connection);
        }
        menuController.create(controlData);
        menuController.store();
        return menuController;
    }

    /**
     * Copies the menu for the specified work item to another menu controller instance and persists it to the database.
     *
     * @param copyFrom menu from which to copy the source information
     * @param copyTo menu that will have the menu source information applied to it.
     * @throws APException if database or write access exceptions occur during copy operations.
     */
    public static void copyMenus(MenuController copyFrom, MenuController copyTo) throws APException {
        copyMenus(copyFrom, copyTo, true);
    }

    /**
     * Copies the menu of the specified source work item to the specified target menu controller in memory and,
     * if requested, persists the destination menu controller in the database.
     *
     * @param copyFrom menu from which to copy the source information
     * @param copyTo menu that will have the menu source information applied to it.
     * @param persistImmediately if true, the copied menu data will be immediately persisted to the database. If false,
     * the menu controller will contain the source menu information but will need to be persisted explicitly.
     * @throws APException if database or write access exceptions occur during copy operations if the 'persistImmediately' parameter
     * is set to true.
     */
    public static void copyMenus(MenuController copyFrom, MenuController copyTo, boolean persistImmediately) throws APException {
        // The document is copied and copyTo's page list is rebuilt from it. The insert writes it
        // under copyTo's own work item id and transaction name, so both must already be set on copyTo.
        copyTo.trackerPagesDocument= copyFrom.trackerPagesDocument.clone();
        copyTo.trackerPagesRoot = copyTo.trackerPagesDocument.getRootElement();
        copyTo.trackerPages = copyTo.trackerPagesRoot.getChild(PAGES).getChildren();
        copyTo.trackerPagesByPageName = null;
        if (persistImmediately) {
            copyTo.insert();
            copyTo.loaded = true;
        }
    }

    /**
     * The work item identifier associated with this menu.
     * @return The work item identifier
     */
    public int getWorkItemId() {
        // Unboxes workItemId, so it must be set before this is called; toString relies on it as
        // well.
        return workItemId;
    }

    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder("Menu for work item id: ");
        stateAsString.append(getWorkItemId());
        stateAsString.append(", for transaction id: ").append(this.transactionName);
        if (trackerPagesDocument != null) {
            stateAsString.append(AppProperties.LINE_BREAK);
            XMLOutputter xmlOutputter = XMLOutputterFactory.create(" ", true);

            stateAsString.append(xmlOutputter.outputString(trackerPagesDocument));
        }
        return stateAsString.toString();
    }
}
