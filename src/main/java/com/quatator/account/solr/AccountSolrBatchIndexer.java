package com.quatator.account.solr;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.search.indexing.AbstractSolrBatchIndexer;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;
import com.quatator.workitem.model.WorkItemType;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The purpose of this class is to update the solr index
 * for all of the account work items that are not inactive.
 */
public class AccountSolrBatchIndexer extends AbstractSolrBatchIndexer 
{
    /**
     * The query to retrieve all account rows whose status
     * differs from the given one.
     */
    private static final String SELECT_ACCOUNT = DatabaseAgent.databaseNormalizeSQLStatement(
            "select * from ${db_table_prefix}account where status <> ?");

    /**
     * constructor.
     */
    public AccountSolrBatchIndexer() 
    {
        super( "account", WorkItemType.ACCOUNT_WORK_ITEM_TYPE );
    }

    /**
     * {@inheritDoc}
     * @throws SQLException
     */
    @Override
    protected PreparedStatement getPreparedStatement(DatabaseResourceAgent dra)
            throws SQLException {
        PreparedStatement pstmt = dra.getPreparedStatement(SELECT_ACCOUNT);
        IWorkItemStatusManager statusManager = WorkItemFactory.createWorkItemStatusManager();
        // The inactive status is looked up through the status manager on each call instead of
        // using a fixed code. Every account row whose status differs from that code is indexed, so
        // only inactive accounts are left out.
        IWorkItemStatus accountInactiveStatus = statusManager.get( "INACTIVE" );
        pstmt.setInt(1,accountInactiveStatus.getStatusCodeValue().intValue());
        return pstmt;
    }
}
