package com.quatator.env;

import com.quatator.logging.ConsoleAppLogger;

/**
 * The runtime environment of the application (for example dev or prod), kept in the system property
 * {@value #ENVIRONMENT_PROPERTY}, which selects environment-specific application properties.
 */
public final class EnvironmentContext {

	/** The system property holding the environment id. */
	public static final String ENVIRONMENT_PROPERTY = "quatator.env";

	private EnvironmentContext() {
	}

	/**
	 * Sets the environment from the system property that <code>envId</code> names (for example
	 * ENV_ID=APP_ENV and -DAPP_ENV=prod give prod). Without envId, or when that property is empty,
	 * the environment stays as it is.
	 * @param envId the name of the system property holding the environment, or null
	 */
	public static void initialize(String envId) {
		String current = System.getProperty(ENVIRONMENT_PROPERTY);
		if (envId == null || envId.trim().isEmpty()) {
			ConsoleAppLogger.INFO.print("No environment id given; " + ENVIRONMENT_PROPERTY + " stays '" + current + "'");
			return;
		}
		String value = System.getProperty(envId.trim());
		if (value == null || value.trim().isEmpty()) {
			ConsoleAppLogger.INFO.print("Environment id " + envId + " has no value; " + ENVIRONMENT_PROPERTY + " stays '" + current + "'");
			return;
		}
		System.setProperty(ENVIRONMENT_PROPERTY, value.trim());
		ConsoleAppLogger.INFO.print(ENVIRONMENT_PROPERTY + " changed from '" + current + "' to '" + value.trim() + "'");
	}
}
