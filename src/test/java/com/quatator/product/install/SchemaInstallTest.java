package com.quatator.product.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.database.TestDatabase;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.product.install.database.AutomaticDatabaseInstaller;
import com.quatator.product.install.database.DatabaseVerifier;
import com.quatator.utils.AppProperties;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL packages install on an empty MariaDB database, and a second start finds them.
 */
public class SchemaInstallTest {

	private static TestDatabase db;

	@BeforeClass
	public static void createDatabase() throws Exception {
		db = TestDatabase.create();
		AppProperties.getAppProperties().setProperty("automatic_database_installer_enabled", "true", false);
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		db.drop();
	}

	private static int tableCount() throws Exception {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(SchemaInstallTest.class);
		try {
			Statement statement = dra.getConnection(true).createStatement();
			ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()");
			rs.next();
			int count = rs.getInt(1);
			statement.close();
			return count;
		} finally {
			dra.closeDatabaseResources(SchemaInstallTest.class);
		}
	}

	@Test
	public void installsOnceAndFindsItThen() throws Exception {
		assertFalse("empty database", DatabaseVerifier.getInstance().verifyDatabaseExists());

		assertTrue(new AutomaticDatabaseInstaller().init());
		assertTrue("installed", DatabaseVerifier.getInstance().verifyDatabaseExists());
		int tables = tableCount();
		assertTrue(tables > 30);

		// a second start finds the schema and leaves it as it is (a second run of the scripts
		// would fail on the existing tables and drop them again)
		assertTrue(new AutomaticDatabaseInstaller().init());
		assertTrue(DatabaseVerifier.getInstance().verifyDatabaseExists());
		assertEquals(tables, tableCount());
	}
}
