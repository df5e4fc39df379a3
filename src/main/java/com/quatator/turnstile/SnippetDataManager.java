/*
 * Stores and reads back the snippet XML of a work item in the snippet table, one row per work item
 * id. Saving inserts a row with a placeholder in snippet_xml and then writes the real XML into
 * that column as a character LOB. Reading selects snippet_xml by work item id and parses the first
 * row into a JDOM document wrapped in an APDataCollection. Both methods release the provider's
 * database resources in a finally block, so each call opens and closes its own connection work.
 */
package com.quatator.turnstile;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.xml.JDOMFactory;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class SnippetDataManager extends BaseDBProvider {

    private static final Logger LOGGER = LoggingManager.getLogger(SnippetDataManager.class.getPackage().getName());

    /**
     * The SQL text is normalized once, when the class loads, and shared by every instance.
     */
    private static final String INSERT_SNIPPET_DATA = databaseAgent
            .normalizeSQLStatement("insert into ${db_table_prefix}snippet ( work_item_id, snippet_xml, last_update  ) values (? , ? , ${db_current_time_function})");

    private static final String SELECT_SNIPPET_DATA = databaseAgent
            .normalizeSQLStatement("select snippet_xml from  ${db_table_prefix}snippet  WHERE work_item_id = ? ");

    public SnippetDataManager() {
    }

    /**
     * A null agent is ignored, so the provider keeps whatever agent the base class set up.
     */
    public SnippetDataManager(DatabaseResourceAgent dbResourceAgent) {
        if (dbResourceAgent != null) {
            this.useDatabaseResourceAgent(dbResourceAgent);
        }

    }

    /**
     * Stores the snippet XML document for the given work item.
     *
     * @param workItemId
     *            the work item id
     * @param snippetData
     *            the snippet data collection to store
     * @throws APException
     *             if the snippet data cannot be stored
     */
    public void persistSnippetData(Id workItemId, APDataCollection snippetData) throws APException {

        LOGGER.info("Perisisting Snippet data for WorkItem " + workItemId.intValue());

        if (StringUtilities.isEmpty(String.valueOf(workItemId.intValue()))) {
            LOGGER.severe("Finding an empty workItemId. Cannot continue snippet persistence");
            throw new APException("Empty WorkItem Id. Something went hairy during upload. Please check logs");
        }

        try {
            Connection conn = dbResourceAgent.getConnection(true);
            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_SNIPPET_DATA);
            pstmt.setInt(1, workItemId.intValue());
            // The row must exist before updateLOB can write to it, so a short placeholder fills
            // snippet_xml first and is overwritten by the next step.
            pstmt.setString(2, "empty"); // for snippet_xml column
            pstmt.executeUpdate();
            InputStream inputStream = DatabaseAgent.stringToInputStream(snippetData.getXMLDocument());
            // The LOB is located through a DatabaseKey built from the same work item id that was
            // just inserted, so the two steps must use one id.
            DATABASE_AGENT.updateLOB(conn, "snippet", "snippet_xml",
                    new DatabaseKey(workItemId.intValue()), inputStream, DatabaseAgent.LOB_CHARACTER, null);
            inputStream.close();
        } catch (SQLException ex) {
            ExceptionLogger.log(ex, SnippetDataManager.class, "insert");
            throw APException.create(ex);
        } catch (IOException ex) {
            ExceptionLogger.log(ex, SnippetDataManager.class, "insert");
            throw APException.create(ex);
        } finally {
            // Runs on success and on both failure paths, so a failed insert or LOB write still
            // releases the connection and statement.
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /**
     * Reads the stored snippet XML for the given work item.
     *
     * @param workItemId
     *            the work item id
     * @return the snippet data collection, or null if none is stored
     * @throws APException
     *             if the snippet data cannot be read or parsed
     */
    public APDataCollection getSnippetDataCollection(int workItemId) throws APException {

        SAXBuilder saxBuilder = null;
        InputStream snippetXML = null;

        try {

            dbResourceAgent.getConnection(true);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_SNIPPET_DATA);

            pstmt.setInt(1, workItemId);

            ResultSet rs = dbResourceAgent.executeQuery(pstmt);

            Document doc = null;

            // Only the first row for the work item is parsed; the builder is reserved only here,
            // so it stays null when no row exists.
            if (rs.next()) {
                saxBuilder = JDOMFactory.get().reserveSAXBuilder();

                snippetXML = DATABASE_AGENT.getLOB(rs, 1, DatabaseAgent.LOB_CHARACTER);
                doc = saxBuilder.build(snippetXML);
                snippetXML.close();
            }
            // With no stored row, the caller gets null rather than an empty collection.
            if (doc == null) {
                return null;
            }

            return new APDataCollection("Snippets", doc);

        } catch (SQLException | IOException | JDOMException ex) {
            ExceptionLogger.log(ex, SnippetDataManager.class, "getSnippetDataCollection");
            throw APException.create(ex);
        } finally {
            // The builder is handed back whether parsing succeeded, failed or never ran.
            JDOMFactory.get().unreserveSAXBuilder(saxBuilder);
            dbResourceAgent.closeDatabaseResources(this);
        }
    }
}
