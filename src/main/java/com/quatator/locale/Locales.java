package com.quatator.locale;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Maps locales to the locale ids under which the database keeps localized rows. The table
 * <code>${db_table_prefix}locale</code> (columns <code>locale_id</code>, <code>locale_cd</code>,
 * e.g. 1, "en_US") is read once. A locale without a row of its own takes the id of its language
 * (fr_CA, then fr), else the id of the property <code>default_locale_id</code> (1).
 */
public final class Locales {

	private static final Logger logger = LoggingManager.getLogger(Locales.class.getPackage().getName());

	private static final String SELECT_LOCALES = "SELECT locale_id, locale_cd FROM ${db_table_prefix}locale";

	private static final Locales INSTANCE = new Locales();

	/** Locale code to id, once read. */
	private volatile Map<String, Integer> localeIds;

	private Locales() {
	}

	/**
	 * @return the instance
	 */
	public static Locales get() {
		return INSTANCE;
	}

	/**
	 * @param dbResourceAgent the agent of the caller; the table is read through the manager's own
	 *            agent, so that the caller's transaction is left alone
	 * @return the locale id of the locale of the current thread
	 */
	public Integer getLocaleId(DatabaseResourceAgent dbResourceAgent) {
		return getLocaleId(LocaleStore.getLocale());
	}

	/**
	 * @param dbResourceAgent the agent of the caller; see {@link #getLocaleId(DatabaseResourceAgent)}
	 * @param locale the locale
	 * @return the locale id of the locale
	 */
	public Integer getLocaleId(DatabaseResourceAgent dbResourceAgent, Locale locale) {
		return getLocaleId(locale);
	}

	/**
	 * @param locale the locale
	 * @return the locale id of the locale
	 */
	public Integer getLocaleId(Locale locale) {
		Map<String, Integer> ids = getLocaleIds();
		List<String> suffixes = ResourceBundleManager.getCandidateSuffixes(locale);
		for (String suffix : suffixes) {
			if (!suffix.isEmpty()) {
				Integer id = ids.get(suffix.substring(1));
				if (id != null) {
					return id;
				}
			}
		}
		return Integer.valueOf(AppProperties.getAppProperties().getIntProperty("default_locale_id", 1));
	}

	private Map<String, Integer> getLocaleIds() {
		Map<String, Integer> ids = this.localeIds;
		if (ids == null) {
			synchronized (this) {
				if (this.localeIds == null) {
					Map<String, Integer> read = readLocaleIds();
					if (read == null) {
						return new HashMap<String, Integer>();
					}
					this.localeIds = read;
				}
				ids = this.localeIds;
			}
		}
		return ids;
	}

	private Map<String, Integer> readLocaleIds() {
		Map<String, Integer> ids = new HashMap<String, Integer>();
		DatabaseResourceAgent agent = new DatabaseResourceAgent(this);
		try {
			agent.getConnection(true);
			PreparedStatement statement = agent.getPreparedStatement(DatabaseAgent.databaseNormalizeSQLStatement(SELECT_LOCALES));
			ResultSet resultSet = agent.executeQuery(statement);
			try {
				while (resultSet.next()) {
					ids.put(resultSet.getString("locale_cd").trim(), Integer.valueOf(resultSet.getInt("locale_id")));
				}
			} finally {
				resultSet.close();
			}
		} catch (APException | SQLException exception) {
			ExceptionLogger.log(exception, Locales.class, "readLocaleIds");
			ids = null;
			logger.warning("The locale table could not be read; every locale takes the default locale id.");
		} finally {
			agent.closeDatabaseResources(this);
		}
		return ids;
	}
}
