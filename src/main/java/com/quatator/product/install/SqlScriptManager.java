package com.quatator.product.install;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.LoggingManager;
import com.quatator.product.install.exception.PartialDatabaseInstallException;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs SQL packages: a package is a folder below the base SQL directory with the scripts
 * {@value InstallerConstants#CREATE_SCRIPT} and {@value InstallerConstants#DROP_SCRIPT}. The base
 * directory is a folder of the file system (absolute, or relative to the context path) or else a
 * folder on the class path. Statements end with ";" at the end of a line; lines starting with
 * "--" are comments; <code>${db_table_prefix}</code> is replaced as in all SQL of the program.
 */
public class SqlScriptManager {

	private static final Logger logger = LoggingManager.getLogger(SqlScriptManager.class.getPackage().getName());

	private final String baseSqlDirectory;

	/**
	 * @param baseSqlDirectory the base SQL directory
	 */
	public SqlScriptManager(String baseSqlDirectory) {
		this.baseSqlDirectory = baseSqlDirectory == null ? "" : baseSqlDirectory.trim();
	}

	/**
	 * Runs the create script of a package.
	 *
	 * @param sqlPackage the package name
	 * @throws PartialDatabaseInstallException if a statement fails
	 * @throws APException if no connection can be opened
	 * @throws IOException if the script cannot be read
	 */
	public void loadSQLPackage(String sqlPackage) throws APException, IOException {
		List<String> statements = readScript(sqlPackage, InstallerConstants.CREATE_SCRIPT);
		logger.info("Installing SQL package " + sqlPackage + " (" + statements.size() + " statements)");
		try {
			run(statements, false);
		} catch (SQLException ex) {
			throw new PartialDatabaseInstallException("SQL package " + sqlPackage + " failed: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Runs the drop script of a package; failing statements are logged and skipped.
	 *
	 * @param sqlPackage the package name
	 * @throws APException if no connection can be opened
	 * @throws IOException if the script cannot be read
	 */
	public void dropSQLPackage(String sqlPackage) throws APException, IOException {
		List<String> statements = readScript(sqlPackage, InstallerConstants.DROP_SCRIPT);
		logger.info("Dropping SQL package " + sqlPackage);
		try {
			run(statements, true);
		} catch (SQLException ex) {
			throw new APException("SQL package " + sqlPackage + " cannot be dropped", ex);
		}
	}

	private void run(List<String> statements, boolean continueOnError) throws APException, SQLException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		Statement statement = null;
		try {
			Connection connection = dra.getConnection(true);
			statement = connection.createStatement();
			for (String sql : statements) {
				try {
					statement.execute(sql);
				} catch (SQLException ex) {
					if (!continueOnError) {
						throw ex;
					}
					logger.log(Level.WARNING, "Statement failed: " + sql, ex);
				}
			}
		} finally {
			DBCloseObjectMgr.closeStatement(statement);
			dra.closeDatabaseResources(this);
		}
	}

	private List<String> readScript(String sqlPackage, String script) throws IOException {
		if (sqlPackage.contains("..") || sqlPackage.contains("/") || sqlPackage.contains("\\")) {
			throw new IOException("Not an SQL package name: " + sqlPackage);
		}
		DatabaseAgent agent = DatabaseAgent.getDatabaseInstance();
		List<String> statements = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(open(sqlPackage + "/" + script), StandardCharsets.UTF_8));
		try {
			StringBuilder current = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("--")) {
					continue;
				}
				current.append(line).append('\n');
				if (trimmed.endsWith(";")) {
					String sql = current.toString().trim();
					statements.add(agent.normalizeSQLStatement(sql.substring(0, sql.length() - 1)));
					current.setLength(0);
				}
			}
			if (current.toString().trim().length() > 0) {
				statements.add(agent.normalizeSQLStatement(current.toString().trim()));
			}
		} finally {
			reader.close();
		}
		return statements;
	}

	private InputStream open(String relativeName) throws IOException {
		File base = new File(baseSqlDirectory);
		if (!base.isAbsolute() && AppProperties.getContextPath() != null) {
			base = new File(AppProperties.getContextPath(), baseSqlDirectory);
		}
		File file = new File(base, relativeName);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		String resource = (baseSqlDirectory.isEmpty() ? "" : baseSqlDirectory.replace('\\', '/') + "/") + relativeName;
		while (resource.startsWith("/")) {
			resource = resource.substring(1);
		}
		InputStream in = SqlScriptManager.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException("SQL script " + relativeName + " not found in " + baseSqlDirectory);
		}
		return in;
	}
}
