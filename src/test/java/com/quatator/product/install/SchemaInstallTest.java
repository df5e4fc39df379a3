/*
 * Runs the database installers against the test application's MySQL database and checks its tables
 * through information_schema. One test runs the automatic installer again with its initialized
 * flag cleared and expects the table count to stay the same. The other points the SQL installer at
 * two packages in a temporary folder, the second of which fails, and expects neither package's
 * tables to remain. Finally blocks restore the flag and the properties for the tests that follow.
 */
package com.quatator.product.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.WebAppTestSupport;
import com.quatator.product.install.database.AutomaticDatabaseInstaller;
import com.quatator.product.install.database.DatabaseInstaller;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The schema the application installed at its start (on an empty database): a second start leaves
 * it as it is, and a package that fails is rolled back with the packages before it.
 */
public class SchemaInstallTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
	}

	/**
	 * Counts the current schema's tables whose names match the LIKE pattern; % counts them all.
	 */
	private static int tableCount(String like) throws Exception {
		try (Connection connection = app.connect(); PreparedStatement statement = connection.prepareStatement(
				"SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE ?")) {
			statement.setString(1, like);
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	@Test
	public void secondStartKeepsSchema() throws Exception {
		int tables = tableCount("%");
		// More than 30 tables shows that the start installed the schema.
		assertTrue(tables > 30);
		AutomaticDatabaseInstaller installer = new AutomaticDatabaseInstaller();
		// init runs with the flag cleared, and the finally block sets it back even when init
		// fails.
		installer.flagAsInitialized(false);
		try {
			assertTrue(installer.init());
		} finally {
			installer.flagAsInitialized(true);
		}
		assertEquals(tables, tableCount("%"));
	}

	private void write(String path, String sql) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void failedPackageRolledBack() throws Exception {
		write("first/create.sql", "CREATE TABLE rollback_first (id INT);\n");
		write("first/drop.sql", "DROP TABLE rollback_first;\n");
		// Creating the same table twice makes the second package fail partway, after its first
		// statement has succeeded.
		write("second/create.sql", "CREATE TABLE rollback_second (id INT);\nCREATE TABLE rollback_second (id INT);\n");
		write("second/drop.sql", "DROP TABLE rollback_second;\n");
		AppProperties properties = AppProperties.getAppProperties();
		// The original values are kept so that finally can restore them.
		String baseDirectory = properties.getStringProperty("base_sql_directory");
		String packages = properties.getStringProperty("ordered_sql_package_list");
		properties.setProperty("base_sql_directory", folder.getRoot().getPath(), false);
		// Packages run in list order, first before second.
		properties.setProperty("ordered_sql_package_list", "first;second", false);
		try {
			DatabaseInstaller.installDatabase();
			fail("the install of a failed package returned normally");
		} catch (SQLException expected) {
		} finally {
			properties.setProperty("base_sql_directory", baseDirectory, false);
			properties.setProperty("ordered_sql_package_list", packages, false);
		}
		// No rollback_ table remaining means both the failed package and the first one, which had
		// succeeded, were undone.
		assertEquals(0, tableCount("rollback_%"));
	}
}
