/*
 * Runs against a MariaDB database that TestDatabase.withCoreSchema creates for this class and
 * drops after it. One test draws keys from IDCreator counters. The other inserts an xmlstore row,
 * writes its XML into the LOB column with updateLOB, commits, reads it back through getLOB and
 * deletes it. Each step goes through a DatabaseResourceAgent owned by the test object.
 */
package com.quatator.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A key is created and a record saved, read and deleted through the database classes.
 */
public class DatabaseRecordTest {

	@ClassRule
	public static final ExternalResource DATABASE = TestDatabase.withCoreSchema();

	@Test
	public void keysFollowEachOtherPerCounter() throws Exception {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			IDCreator ids = new IDCreator(dra.getConnection(true));
			// The first value depends on the counter's stored state, so only the step of one to
			// the next call is checked; a counter never used before starts at 1.
			int first = ids.createId("TestCounter").intValue();
			assertEquals(first + 1, ids.createId("TestCounter").intValue());
			assertEquals(1, ids.createId("OtherCounter").intValue());
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	@Test
	public void recordIsSavedReadAndDeleted() throws Exception {
		DatabaseAgent agent = DatabaseAgent.getDatabaseInstance();
		String insert = agent.normalizeSQLStatement(BaseDBProvider.buildInsertStatement("xmlstore", "work_item_id",
				new String[] { "xmlstring", "last_update_by" }));
		String select = agent.normalizeSQLStatement(BaseDBProvider.buildSelectStatement("xmlstore", "work_item_id",
				new String[] { "xmlstring" }));
		String delete = agent.normalizeSQLStatement(BaseDBProvider.buildDeleteStatement("xmlstore", new String[] { "work_item_id" }));
		String document = "<Policy><Name>M\u00fcller &amp; S\u00f6hne</Name></Policy>";

		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		int key;
		try {
			// The connection is taken with false and this work is committed explicitly below; the
			// read and delete connections use true and are not committed.
			Connection connection = dra.getConnection(false);
			key = new IDCreator(connection).createId("WorkItemId").intValue();
			PreparedStatement pstmt = dra.getPreparedStatement(insert);
			pstmt.setInt(1, key);
			// Parameters follow the built insert: key, then xmlstring, then last_update_by; the
			// row starts with a small placeholder document that updateLOB then overwrites.
			pstmt.setString(2, "<Policy/>");
			pstmt.setString(3, "tester");
			assertEquals(1, dra.executeUpdate(pstmt));
			agent.updateLOB(connection, "xmlstore", "xmlstring", new DatabaseKey(key), DatabaseAgent.stringToInputStream(document), DatabaseAgent.LOB_CHARACTER, null);
			// Only the object that created the agent can commit: a commit asked for by any other
			// object returns false, and the owner's commit still succeeds afterwards.
			assertFalse("a helper does not commit the owner's work", dra.commit(new Object()));
			assertTrue(dra.commit(this));
		} finally {
			dra.closeDatabaseResources(this);
		}

		// The umlauts and the &amp; entity must come back unchanged, which checks the character
		// LOB round trip in UTF-8.
		assertEquals(document, read(select, key));

		dra = new DatabaseResourceAgent(this);
		try {
			dra.getConnection(true);
			PreparedStatement pstmt = dra.getPreparedStatement(delete);
			pstmt.setInt(1, key);
			assertEquals(1, dra.executeUpdate(pstmt));
		} finally {
			dra.closeDatabaseResources(this);
		}
		assertEquals(null, read(select, key));
	}

	private String read(String select, int key) throws Exception {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			dra.getConnection(true);
			PreparedStatement pstmt = dra.getPreparedStatement(select);
			pstmt.setInt(1, key);
			ResultSet rs = dra.executeQuery(pstmt);
			if (!rs.next()) {
				return null;
			}
			InputStream in = DatabaseAgent.getDatabaseInstance().getLOB(rs, 2, DatabaseAgent.LOB_CHARACTER);
			return DatabaseAgent.streamToString(in, "UTF-8");
		} finally {
			dra.closeDatabaseResources(this);
		}
	}
}
