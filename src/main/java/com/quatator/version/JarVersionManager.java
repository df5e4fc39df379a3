package com.quatator.version;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the titles and versions of the libraries on the class path from their manifests and
 * checks them against minimum versions. Properties: {@value #VERIFY_PROPERTY} (true to verify)
 * and {@value #RULES_PROPERTY} (rules <code>title:minimum version</code>, separated by ';').
 */
public final class JarVersionManager {

	/** Property that turns the verification on. */
	public static final String VERIFY_PROPERTY = "verify_jar_versions";
	/** Property listing the minimum version rules. */
	public static final String RULES_PROPERTY = "jar_minimum_versions";

	private static final Logger logger = LoggingManager.getLogger(JarVersionManager.class.getPackage().getName());

	private static final Pattern LEADING_VERSION = Pattern.compile("^\\d+(\\.\\d+)*");

	private final List<JarVersionInfo> infos;

	private JarVersionManager(List<JarVersionInfo> infos) {
		this.infos = infos;
	}

	/** @return a manager for the manifests visible to the class loader of this class (unreadable ones are skipped) */
	public static JarVersionManager getDefaultInstance() {
		List<JarVersionInfo> infos = new ArrayList<JarVersionInfo>();
		Enumeration<URL> urls;
		try {
			urls = JarVersionManager.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		}
		catch (IOException ex) {
			logger.log(Level.WARNING, "Cannot list the jar manifests", ex);
			return new JarVersionManager(infos);
		}
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			try (InputStream in = url.openStream()) {
				Attributes attributes = new Manifest(in).getMainAttributes();
				String title = first(attributes.getValue("Implementation-Title"), attributes.getValue("Bundle-SymbolicName"));
				if (title != null) {
					infos.add(new JarVersionInfo(title, first(attributes.getValue("Implementation-Version"),
							attributes.getValue("Bundle-Version")), url.toString()));
				}
			}
			catch (IOException ex) {
				logger.log(Level.WARNING, "Cannot read the manifest " + url, ex);
			}
		}
		return new JarVersionManager(infos);
	}

	private static String first(String value, String fallback) {
		return value != null ? value : fallback;
	}

	/** @return the libraries found */
	public JarVersionInfo[] getVersionInfo() {
		return infos.toArray(new JarVersionInfo[infos.size()]);
	}

	/**
	 * @param title a library title
	 * @return the minimum version that {@value #RULES_PROPERTY} sets for it, or null
	 * @throws IllegalArgumentException when a rule is malformed
	 */
	static VersionNumber getMinimumVersion(String title) {
		for (String rule : AppProperties.getAppProperties().getPropertyAsTokens(RULES_PROPERTY)) {
			int colon = rule.lastIndexOf(':');
			if (colon <= 0) {
				throw new IllegalArgumentException("Invalid jar version rule '" + rule + "'; expected title:version");
			}
			if (rule.substring(0, colon).trim().equals(title)) {
				return new VersionNumber(rule.substring(colon + 1).trim());
			}
		}
		return null;
	}

	/**
	 * @param version a library's version text
	 * @return its leading dotted number (2.3.1 of 2.3.1-b42), or null
	 */
	static VersionNumber leadingVersion(String version) {
		Matcher matcher = LEADING_VERSION.matcher(version == null ? "" : version.trim());
		return matcher.find() ? new VersionNumber(matcher.group()) : null;
	}

	/**
	 * @param force whether to verify even when {@value #VERIFY_PROPERTY} is not true
	 * @return false when verification is switched off, true when every rule holds
	 * @throws JarVersionException when a rule is malformed, or its library is missing, has no readable version, or is older
	 */
	public boolean verifyMinimumVersionRequirements(boolean force) throws JarVersionException {
		if (!force && !AppProperties.getAppProperties().getTrueFalseBooleanProperty(VERIFY_PROPERTY, false)) {
			return false;
		}
		for (String rule : AppProperties.getAppProperties().getPropertyAsTokens(RULES_PROPERTY)) {
			int colon = rule.lastIndexOf(':');
			if (colon <= 0) {
				throw new JarVersionException("Invalid jar version rule '" + rule + "'; expected title:version");
			}
			String title = rule.substring(0, colon).trim();
			JarVersionInfo found = null;
			for (JarVersionInfo info : infos) {
				if (info.getTitle().equals(title)) {
					found = info;
					break;
				}
			}
			if (found == null || !found.meetsMinimumRequirements()) {
				throw new JarVersionException("Jar '" + title + "' " + (found == null ? "not found" : "has version "
						+ found.getVersion()) + "; at least " + rule.substring(colon + 1).trim() + " required");
			}
		}
		return true;
	}
}
