package com.quatator.database;

import com.quatator.product.install.SqlScriptManager;
import com.quatator.utils.AppProperties;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.rules.ExternalResource;

/**
 * A MariaDB database of its own for a test class, with a user of its own (random password), and
 * the application properties pointing at it. The server is reached as the system properties
 * test.database.host (default localhost), test.database.port (3306), test.database.admin_user
 * (root) and test.database.admin_password (empty) say.
 */
public final class TestDatabase {

	private final String name;
	private final String user;

	private TestDatabase(String name, String user) {
		this.name = name;
		this.user = user;
	}

	private static String serverUrl() {
		return "jdbc:mariadb://" + System.getProperty("test.database.host", "localhost") + ":"
				+ System.getProperty("test.database.port", "3306") + "/";
	}

	private static Connection admin() throws SQLException {
		return DriverManager.getConnection(serverUrl(), System.getProperty("test.database.admin_user", "root"),
				System.getProperty("test.database.admin_password", ""));
	}

	/**
	 * Creates an empty database and its user, and points the application properties at them.
	 *
	 * @return the database
	 * @throws SQLException if the server refuses
	 */
	public static TestDatabase create() throws SQLException {
		SecureRandom random = new SecureRandom();
		String suffix = Long.toString(Math.abs(random.nextLong()), 36);
		String password = Long.toString(Math.abs(random.nextLong()), 36) + "Aa1";
		TestDatabase db = new TestDatabase("qt_test_" + suffix, "qt_" + suffix.substring(0, Math.min(8, suffix.length())));
		try (Connection connection = admin(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE DATABASE " + db.name + " CHARACTER SET utf8mb4");
			statement.execute("CREATE USER '" + db.user + "'@'%' IDENTIFIED BY '" + password + "'");
			statement.execute("GRANT ALL ON " + db.name + ".* TO '" + db.user + "'@'%'");
		}
		AppProperties properties = AppProperties.getAppProperties();
		properties.setProperty("jdbc_driver", "org.mariadb.jdbc.Driver", false);
		properties.setProperty("database_url", serverUrl() + db.name, false);
		properties.setProperty("database_username", db.user, false);
		properties.setProperty("database_password", password, false);
		properties.setProperty("database_agent_class_name", MySQLDatabaseAgent.class.getName(), false);
		properties.setProperty("db_table_prefix", "", false);
		properties.setProperty("base_sql_directory", "sql/mariadb", false);
		properties.setProperty("ordered_sql_package_list", "core;audit;security", false);
		DatabaseAgent.reinitialize();
		return db;
	}

	/**
	 * Drops the database and its user.
	 *
	 * @throws SQLException if the server refuses
	 */
	public void drop() throws SQLException {
		try (Connection connection = admin(); Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS " + name);
			statement.execute("DROP USER IF EXISTS '" + user + "'@'%'");
		}
	}

	/**
	 * @return a class rule: a database with the core schema for the tests of a class, dropped after them
	 */
	public static ExternalResource withCoreSchema() {
		return new ExternalResource() {
			private TestDatabase db;

			@Override
			protected void before() throws Throwable {
				db = create();
				new SqlScriptManager("sql/mariadb").loadSQLPackage("core");
			}

			@Override
			protected void after() {
				try {
					db.drop();
				} catch (SQLException ex) {
					throw new IllegalStateException(ex);
				}
			}
		};
	}
}
