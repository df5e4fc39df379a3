package com.quatator.utils;

import com.quatator.shared.APException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application's server-side properties. The main properties file is loaded at boot
 * ({@link #loadApplicationPropertiesFile(String)}); further files follow through
 * {@link #loadAdditionalApplicationProperties()}. Values may refer to other properties as
 * <code>${name}</code>; list values are separated by {@link #TOKEN_DELIMITER}.
 */
public final class AppProperties {

	/** The line separator of this platform. */
	public static final String LINE_BREAK = System.getProperty("line.separator");

	/** Separates the tokens of a list value. */
	public static final String TOKEN_DELIMITER = ";";

	/** Property listing further properties files (relative to the context path) to load after the main file. */
	public static final String ADDITIONAL_PROPERTY_FILES = "additional_property_files";

	/** System property naming the runtime environment, which selects <code>&lt;main&gt;_&lt;env&gt;.properties</code>. */
	public static final String ENVIRONMENT_SYSTEM_PROPERTY = "quatator.env";

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final int MAX_SUBSTITUTION_DEPTH = 10;

	private static final AppProperties INSTANCE = new AppProperties();

	private static String contextPath;
	private static String mainPropertiesFileName;

	private final Properties properties = new Properties();

	private AppProperties() {
	}

	/** @return the application properties */
	public static AppProperties getAppProperties() {
		return INSTANCE;
	}

	/** @param path the physical root path of the web application */
	public static void setContextPath(String path) {
		contextPath = path;
	}

	/** @return the physical root path of the web application, or null when not set */
	public static String getContextPath() {
		return contextPath;
	}

	/**
	 * Loads the main properties file, then its environment file (see
	 * {@link #loadAdditionalApplicationProperties()}), as the web application does; their values
	 * replace values of the same names.
	 * @param fileName the file path
	 * @throws APException when the file cannot be read
	 */
	public static void loadApplicationPropertiesFile(String fileName) throws APException {
		mainPropertiesFileName = loadFile(fileName);
		loadEnvironmentProperties();
	}

	private static String loadFile(String fileName) throws APException {
		File file = new File(fileName);
		try (InputStream in = new FileInputStream(file)) {
			loadApplicationPropertiesFile(in, true, file.getPath());
		}
		catch (IOException ex) {
			throw new APException("Cannot read properties file '" + fileName + "'", ex);
		}
		return file.getPath();
	}

	/**
	 * Loads properties from a stream, which is closed afterwards.
	 * @param in the stream in java.util.Properties format
	 * @param overwrite whether loaded values replace existing values of the same names
	 * @param sourceName the name of the source, for messages
	 * @throws APException when the stream cannot be read
	 */
	public static void loadApplicationPropertiesFile(InputStream in, boolean overwrite, String sourceName)
			throws APException {
		Properties loaded = new Properties();
		try {
			loaded.load(in);
		}
		catch (IOException | IllegalArgumentException ex) {
			throw new APException("Cannot read properties from '" + sourceName + "'", ex);
		}
		finally {
			try {
				in.close();
			}
			catch (IOException ignored) {
				// nothing left to do
			}
		}
		Properties target = INSTANCE.properties;
		synchronized (target) {
			for (String name : loaded.stringPropertyNames()) {
				if (overwrite || !target.containsKey(name)) {
					target.setProperty(name, loaded.getProperty(name));
				}
			}
		}
	}

	/**
	 * Loads, in order, the files listed in {@link #ADDITIONAL_PROPERTY_FILES} (relative to the
	 * context path unless absolute), then the environment file
	 * <code>&lt;main file name&gt;_&lt;env&gt;.properties</code> next to the main file when the system
	 * property {@link #ENVIRONMENT_SYSTEM_PROPERTY} is set and that file exists. Later values win.
	 * @throws APException when a listed file cannot be read
	 */
	public static void loadAdditionalApplicationProperties() throws APException {
		for (String name : INSTANCE.getPropertyAsTokens(ADDITIONAL_PROPERTY_FILES)) {
			File file = new File(name);
			if (!file.isAbsolute() && contextPath != null) {
				file = new File(contextPath, name);
			}
			loadFile(file.getPath());
		}
		loadEnvironmentProperties();
	}

	private static void loadEnvironmentProperties() throws APException {
		String env = System.getProperty(ENVIRONMENT_SYSTEM_PROPERTY);
		if (mainPropertiesFileName != null && env != null && !env.trim().isEmpty()) {
			String base = mainPropertiesFileName.endsWith(".properties")
					? mainPropertiesFileName.substring(0, mainPropertiesFileName.length() - ".properties".length())
					: mainPropertiesFileName;
			File envFile = new File(base + "_" + env.trim() + ".properties");
			if (envFile.isFile()) {
				loadFile(envFile.getPath());
			}
		}
	}

	/**
	 * Replaces every <code>${name}</code> in the text by the value of that name in the variables,
	 * or else by the application property of that name; unknown variables are left as they are.
	 * @param text the template (null gives null)
	 * @param variables the variables (may be null)
	 * @return the text with the variables substituted
	 */
	public static String checkForSubstitutions(String text, Map<?, ?> variables) {
		return substitute(text, variables, 0);
	}

	private static String substitute(String text, Map<?, ?> variables, int depth) {
		if (text == null || text.indexOf("${") < 0 || depth > MAX_SUBSTITUTION_DEPTH) {
			return text;
		}
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			Object value = variables == null ? null : variables.get(name);
			String replacement;
			if (value != null) {
				replacement = value.toString();
			}
			else {
				String property = INSTANCE.properties.getProperty(name);
				replacement = property == null ? matcher.group() : substitute(property, null, depth + 1);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Interprets "true" or "false" (any case, surrounding blanks ignored).
	 * @param value the text
	 * @param defaultValue the result for null, empty or other text
	 * @return the boolean value
	 */
	public static boolean determineTrueFalseValue(String value, boolean defaultValue) {
		if (value != null) {
			String trimmed = value.trim();
			if ("true".equalsIgnoreCase(trimmed)) {
				return true;
			}
			if ("false".equalsIgnoreCase(trimmed)) {
				return false;
			}
		}
		return defaultValue;
	}

	/**
	 * @param name the property name
	 * @return the value, with <code>${...}</code> references substituted, or null when not set
	 */
	public String getStringProperty(String name) {
		return getStringProperty(name, true, null);
	}

	/**
	 * Looks the name up under each prefix in turn (<code>prefix.name</code>; an empty prefix
	 * means the bare name); without prefixes the bare name is looked up.
	 * @param name the property name
	 * @param defaultValue the value when none is set
	 * @param prefixes the prefixes in order of precedence
	 * @return the first value found, with <code>${...}</code> references substituted, or the default
	 */
	public String getStringProperty(String name, String defaultValue, String... prefixes) {
		if (prefixes == null || prefixes.length == 0) {
			return getStringProperty(name, true, defaultValue);
		}
		for (String prefix : prefixes) {
			String key = prefix == null || prefix.isEmpty() ? name : prefix + "." + name;
			String value = getStringProperty(key, true, null);
			if (value != null) {
				return value;
			}
		}
		return defaultValue;
	}

	/**
	 * @param name the property name
	 * @param substitute whether <code>${...}</code> references in the value are substituted
	 * @param defaultValue the value when none is set
	 * @return the value or the default
	 */
	public String getStringProperty(String name, boolean substitute, String defaultValue) {
		String value = properties.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		return substitute ? substitute(value, null, 0) : value;
	}

	/**
	 * @param name the property name
	 * @param defaultValue the value when none is set or the value is neither true nor false
	 * @return the boolean value
	 */
	public boolean getTrueFalseBooleanProperty(String name, boolean defaultValue) {
		return determineTrueFalseValue(getStringProperty(name), defaultValue);
	}

	/**
	 * @param name the property name
	 * @return true only when the value is "true" (any case)
	 */
	public boolean getBooleanProperty(String name) {
		return getTrueFalseBooleanProperty(name, false);
	}

	/**
	 * @param name the property name
	 * @return the integer value, or 0 when not set
	 * @throws NumberFormatException when the value is not an integer
	 */
	public int getIntProperty(String name) {
		return getIntProperty(name, 0);
	}

	/**
	 * @param name the property name
	 * @param defaultValue the value when none is set or it is empty
	 * @return the integer value
	 * @throws NumberFormatException when the value is not an integer
	 */
	public int getIntProperty(String name, int defaultValue) {
		String value = getStringProperty(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * @param name the property name
	 * @return the value's tokens, trimmed, without empty ones; an empty list when not set
	 */
	public List<String> getPropertyAsTokens(String name) {
		return getPropertyAsTokens(name, null, true);
	}

	/**
	 * @param name the property name
	 * @param defaultValue the value to split when none is set (may be null)
	 * @param trim whether each token is trimmed
	 * @return a modifiable list of the non-empty tokens
	 */
	public List<String> getPropertyAsTokens(String name, String defaultValue, boolean trim) {
		return tokenize(getStringProperty(name, defaultValue), trim);
	}

	/**
	 * @param name the property name
	 * @param defaultValue the value to split when none is set (may be null)
	 * @param trim whether each token is trimmed
	 * @param prefixes the prefixes in order of precedence, as in {@link #getStringProperty(String, String, String...)}
	 * @return a modifiable list of the non-empty tokens
	 */
	public List<String> getPropertyAsTokens(String name, String defaultValue, boolean trim, String[] prefixes) {
		return tokenize(getStringProperty(name, defaultValue, prefixes), trim);
	}

	private static List<String> tokenize(String value, boolean trim) {
		List<String> tokens = new ArrayList<String>();
		if (value != null) {
			for (String token : value.split(TOKEN_DELIMITER)) {
				String t = trim ? token.trim() : token;
				if (!t.trim().isEmpty()) {
					tokens.add(t);
				}
			}
		}
		return tokens;
	}

	/**
	 * Sets a property.
	 * @param name the property name
	 * @param value the value
	 * @param append whether the value is added as a further token to a non-empty existing value
	 */
	public void setProperty(String name, String value, boolean append) {
		synchronized (properties) {
			String existing = properties.getProperty(name);
			if (append && existing != null && !existing.isEmpty()) {
				properties.setProperty(name, existing + TOKEN_DELIMITER + value);
			}
			else {
				properties.setProperty(name, value);
			}
		}
	}

	/**
	 * @param maskSecrets whether values of names containing "password" or "secret" are masked
	 * @return all properties as (name, raw value) pairs, ordered by name
	 */
	@SuppressWarnings("unchecked")
	public NameValuePair<String, String>[] getContent(boolean maskSecrets) {
		List<String> names = new ArrayList<String>(new TreeSet<String>(properties.stringPropertyNames()));
		NameValuePair<String, String>[] content = new NameValuePair[names.size()];
		for (int ix = 0; ix < content.length; ix++) {
			String name = names.get(ix);
			String lower = name.toLowerCase();
			boolean secret = maskSecrets && (lower.contains("password") || lower.contains("secret"));
			content[ix] = new NameValuePair<String, String>(name, secret ? "********" : properties.getProperty(name));
		}
		return content;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Application properties:").append(LINE_BREAK);
		for (NameValuePair<String, String> pair : getContent(true)) {
			sb.append('\t').append(pair).append(LINE_BREAK);
		}
		return sb.toString();
	}
}
