/*
 * Runs the steps of the web installer. `process` reads the 'type' parameter, runs the matching
 * step and forwards to the installer shell page, naming the page to show in the NEXT_PAGE request
 * attribute and any failure in ERROR_MESSAGE. The database step refuses to run over an existing
 * database, picks an agent class from the built-in map, installs the core database and then
 * rewrites WEB-INF/framework.properties. The import step parses an uploaded archive and hands it
 * to ImportManager under a lock held on the class. Both steps publish the non-shared products as
 * INSTALLED_PRODUCTS for the templates page.
 */
package com.quatator.product.install.servlets;

import com.quatator.database.DatabaseAgent;
import com.quatator.jsp.JSPHelper;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.install.ImportManager;
import com.quatator.product.install.InstallAuditor;
import com.quatator.product.install.database.DatabaseInstaller;
import com.quatator.product.install.database.DatabaseVerifier;
import com.quatator.resource.ResourceException;
import com.quatator.servlets.base.APCommand;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileStreamHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Installs a product.
 * 
 */

public class InstallProductCommand extends APCommand {

    private static final Logger LOGGER = LoggingManager.getLogger(InstallProductCommand.class.getPackage().getName());
    /**
     * Maps the dbType request value to the agent class name that is stored as
     * database_agent_class_name; a value that is not a key here gives null from get.
     */
    private static final Map<String, String> BUILTIN_DATABASE_AGENTS = new HashMap<String, String>();
    static {

        BUILTIN_DATABASE_AGENTS.put("sqlserver", "com.quatator.database.SQLDatabaseAgent");
        BUILTIN_DATABASE_AGENTS.put("db2", "com.quatator.database.DB2DatabaseAgent");
        BUILTIN_DATABASE_AGENTS.put("db29", "com.quatator.database.DB2XMLDatabaseAgent");
        BUILTIN_DATABASE_AGENTS.put("oracle", "com.quatator.database.OracleDatabaseAgent");
        BUILTIN_DATABASE_AGENTS.put("mysql", "com.quatator.database.MySQLDatabaseAgent");
    }

    @Override
    public void process() throws ServletException, IOException {
        // Read later for datasource_prefix, whose current value is copied unchanged into
        // framework.properties.
        AppProperties properties = AppProperties.getAppProperties();
        RequestHelper requestHelper = new RequestHelper(request, false);
        // the 'type' parameter selects the installer step
        String action = requestHelper.getParameterValueFromRequest("type");
        try {
            DatabaseVerifier dbverifier;
            JSPHelper jspHelper = JSPHelper.get(request);
            String contentPrefix = jspHelper.getWebContentPrefix();
            // The content prefix and the running version are set as request attributes before any
            // step runs, so every page, error pages included, receives them.
            String versionNumber = ProductDefinitionsManager.getCurrentlyRunningVersion().toString();
            request.setAttribute("CONTENT_PREFIX", contentPrefix);
            request.setAttribute("VERSION_NUMBER", versionNumber);
            dbverifier = DatabaseVerifier.getInstance();
            // Process based on the action parameter:
            // dbSelect - database type selected, install the database
            // import - Uploaded a product template
            // returnToTemplates - go back to the list of templates
            // configure - show the configuration page
            // finished - ready to complete the wizard
            if ("dbSelect".equals(action)) {
                LOGGER.info("Begin installing database.");

                // verify database existence
                if (dbverifier.verifyDatabaseExists()) {
                    LOGGER.severe("Database already exists.");
                    String clientError = ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                            "installer.error.existing.database", null);
                    LOGGER.severe("Client error message: " + clientError);

                    request.setAttribute("ERROR_MESSAGE", clientError);
                    request.setAttribute("NEXT_PAGE", "../install/installError.jsp");
                } else {

                    // read dbType parameter
                    String dbType = requestHelper.getParameterValueFromRequest("dbType");
                    String dbAgentClass = BUILTIN_DATABASE_AGENTS.get(dbType);
                    // make sure the database is reachable
                    if (!dbverifier.verifyDatabaseConnectivity()) {
                        String errMessage = ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                                "installer.error.unreachable.database", null);
                        throw new APException(errMessage);
                    }

                    // The chosen agent class is set first, then the agent is reinitialised, and
                    // only then is the core database installed.
                    AppProperties.getAppProperties().setProperty("database_agent_class_name", dbAgentClass, false);
                    DatabaseAgent.reinitialize();

                    // On failure the agent property is cleared so that a failed install does not
                    // leave the chosen agent configured, and the exception is rethrown to the
                    // outer catch, which shows the error.
                    try {
                        // Install the core database
                        DatabaseInstaller.installDatabase();

                    } catch (APException | IOException | SQLException ex) {

                        // Clear the property that was set
                        AppProperties.getAppProperties().setProperty("database_agent_class_name", "", false);

                        // continue processing exception
                        throw ex;
                    }

                    // put installedProducts into INSTALLED_PRODUCTS (modified
                    // by install)
                    ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
                    // The product list is read only after the install, because the install changes
                    // the installed products.
                    setInstalledProducts(pdm);

                    String dataSourcePrefix = properties.getStringProperty("datasource_prefix");
                    // framework.properties is rewritten only after the install succeeded; a
                    // ServletException from this call is not in the outer catch list and so leaves
                    // process without forwarding.
                    updateProperties(dbAgentClass, dataSourcePrefix);

                    request.setAttribute("NEXT_PAGE", "../install/installTemplates.jsp");

                }
            } else if ("import".equals(action)) { // process import of a product template
                ProductDefinitionsManager pdm = ProductDefinitionsManager.get();

                setInstalledProducts(pdm);
                processInstallProduct(request, response, pdm);
                // Rebuilt after the import so that the templates page lists the newly imported
                // product.
                setInstalledProducts(pdm);

                request.setAttribute("NEXT_PAGE", "../install/installTemplates.jsp");
            } else if ("returnToTemplates".equals(action)) {
                ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
                setInstalledProducts(pdm);

                request.setAttribute("NEXT_PAGE", "../install/installTemplates.jsp");
            } else if ("configure".equals(action)) {
                request.setAttribute("NEXT_PAGE", "../install/installConfigure.jsp");
            } else if ("finished".equals(action)) {
                request.setAttribute("NEXT_PAGE", "../install/installComplete.jsp");
            } else {

                // Verify whether database exists.
                if (dbverifier.verifyDatabaseExists()) {

                    // Database exists - present error
                    request.setAttribute("ERROR_MESSAGE", ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                            "installer.error.existing.database", null));
                    request.setAttribute("NEXT_PAGE", "../install/installError.jsp");

                } else {
                    // default processing 
                    request.setAttribute("NEXT_PAGE", "../install/installHome.jsp");
                }
            }
        } catch (APException | SQLException | IOException | RuntimeException e) {
            // The page to return to comes from the 'page' parameter, for example
            // "installConfigure" gives ../install/installConfigure.jsp, while null, "" or "../x"
            // fall back to installError.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            String sourcePage = requestHelper.getParameterValueFromRequest("page");
            if (!isInstallPageName(sourcePage)) {
                sourcePage = "installError";
            }
            request.setAttribute("ERROR_MESSAGE", e.getMessage());
            request.setAttribute("NEXT_PAGE", "../install/" + sourcePage + ".jsp");
        }

        // The shell page gets the CONTENT_PREFIX, VERSION_NUMBER, NEXT_PAGE and ERROR_MESSAGE
        // attributes set above.
        RequestDispatcher dispatcher = context.getRequestDispatcher("/install/installShell.jsp");
        dispatcher.forward(request, response);
    }

    /**
     * Accepts only a bare, non-empty name with no '/', no '\' and no "..", so the built path stays
     * directly under ../install/; "installHome" passes, "a/b" and "..x" fail.
     */
    private static boolean isInstallPageName(String page) {
        return page != null && !page.isEmpty() && page.indexOf('/') < 0 && page.indexOf('\\') < 0
                && !page.contains("..");
    }

    /**
     * Builds a new list on each call and replaces the request attribute, so repeated calls never
     * add duplicate entries.
     */
    private void setInstalledProducts(ProductDefinitionsManager pdm) throws ResourceException {

        List<Map<String, String>> installedProducts = new ArrayList<Map<String, String>>();
        compileInstalledProductsList(pdm, installedProducts);

        request.setAttribute("INSTALLED_PRODUCTS", installedProducts);
    }

    private void compileInstalledProductsList(ProductDefinitionsManager pdm, List<Map<String, String>> installedProducts)
            throws ResourceException {

        Product[] products = pdm.getProducts();

        // Shared products are skipped; each other product becomes a map holding its "title" and
        // "version" strings.
        for (int i = 0; i < products.length; i++) {
            Product p = products[i];
            if (!p.isShared()) {
                Map<String, String> info = new HashMap<String, String>();
                info.put("title", p.getTitle());
                info.put("version", p.getVersionNumber().getVersionNumber());
                installedProducts.add(info);
            }
        }
    }

    /**
     * Rewrites the whole file. It reads every line trimmed, replaces the value on any line that
     * starts with one of the two keys, and writes all the lines back in their original order.
     */
    private void updateProperties(String dbAgentClass, String dataSourcePrefix) throws ServletException {

        // update framework.properties file
        String frameWorkPropertyPath = context.getRealPath("") + File.separator + "WEB-INF" + File.separator + "framework.properties";
        FileReader fileData = null;
        BufferedWriter fileWriter = null;
        LineNumberReader propertiesReader = null;
        List<String> lines = new ArrayList<String>();
        try {

            fileData = new FileReader(frameWorkPropertyPath);
            propertiesReader = new LineNumberReader(fileData);

            String rawline;
            // keep all the lines from framework properties in lines string
            // array
            while ((rawline = propertiesReader.readLine()) != null) {
                String line = rawline.trim();
                if (line.startsWith("database_agent_class_name")) {
                    // Only the text before the first '=' is kept. "datasource_prefix = jdbc/"
                    // becomes "datasource_prefix " + "=" + dataSourcePrefix.
                    String parts[] = line.split("=");
                    line = parts[0] + "=" + dbAgentClass;
                } else if (line.startsWith("datasource_prefix")) {
                    String parts[] = line.split("=");
                    line = parts[0] + "=" + dataSourcePrefix;

                }
                lines.add(line);
            }

            // write back into framework.properties file
            fileWriter = new BufferedWriter(new FileWriter(frameWorkPropertyPath));
            for (int i = 0; i < lines.size(); i++) {
                fileWriter.write(lines.get(i));
                fileWriter.newLine();
                fileWriter.flush();
            }

        } catch (IOException ioe) {
            // Read and write failures are both reported with the same "unreadable" installer
            // message.
            throw new ServletException(ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                    "installer.error.unreadable.framework.properties", null), ioe);
        } finally {

            // Close streams
            FileStreamHelper.safeClose(propertiesReader);
            FileStreamHelper.safeClose(fileData);
            FileStreamHelper.safeClose(fileWriter);

        }

    }

    /**
     * Parses the multipart upload, finds the saved archive through FILEATTACHMENT_PATH and
     * installs it as a zip through ImportManager; every failure is raised as a ServletException
     * carrying a localised installer message.
     */
    private void processInstallProduct(HttpServletRequest request, HttpServletResponse response, ProductDefinitionsManager pdm)
            throws IOException, ServletException {
        RequestHelper requestHelper = new RequestHelper(request, true);

        // deserialize the multi-part form data so that parameter values are
        // set for individual parts.
        try {
            // Parameters of a multipart request can only be read after this parse, so it must come
            // before FILEATTACHMENT_PATH is looked up.
            requestHelper.parseMultiPartFormData();
        } catch (APException ape) {
            throw new ServletException(ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                    "installer.error.failed.file.upload", null), ape);
        }

        // path of the uploaded product archive
        String filePath = requestHelper.getParameterValueFromRequest("FILEATTACHMENT_PATH");
        FileInputStream fileData = null;

        // A missing path means no file was uploaded and ends in the "path not available" error.
        if (filePath != null) {
            File file = new File(filePath);

            if (!file.exists()) {
                throw new ServletException(ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                        "installer.error.file.not.available", null)
                        + filePath);
            }

            fileData = new FileInputStream(file);

            ZipInputStream zip = new ZipInputStream(fileData);
            InstallAuditor audit = null;
            ImportManager importMgr = new ImportManager(new File(AppProperties.getContextPath()),
                                                        pdm, 7);

            try {
                // Only allow one install at any given time.
                synchronized (InstallProductCommand.class) {
                    audit = importMgr.install(zip);
                }

                LOGGER.info(audit.toString());

                // A successful install returns here; the finally block still closes both streams.
                return;

            } catch (Exception e) {
                ExceptionLogger.log(e, getClass(), "installProduct");

                // The auditor is fetched from the manager because the local audit is still null
                // when install threw before returning.
                audit = importMgr.getAuditor();

                if (audit != null) {
                    LOGGER.severe(audit.toString());
                }
                throw new ServletException(ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                        "installer.error.failed.product.install", null), e);
            } finally {
                // Close streams
                FileStreamHelper.safeClose(zip);
                FileStreamHelper.safeClose(fileData);
            }

        } else {
            throw new ServletException(ResourceBundleManager.get().getString(ILocaleConstants.INSTALLER_BUNDLE,
                    "installer.error.file.path.not.available", null));
        }
    }
}
