package com.quatator.version;

/**
 * The title and version of one library (jar) on the class path, from its manifest.
 */
public final class JarVersionInfo {

	private final String title;
	private final String version;
	private final String location;

	/**
	 * @param title the library title (Implementation-Title or Bundle-SymbolicName)
	 * @param version its version text (may be null)
	 * @param location where its manifest was found
	 */
	public JarVersionInfo(String title, String version, String location) {
		this.title = title;
		this.version = version;
		this.location = location;
	}

	/** @return the library title */
	public String getTitle() {
		return title;
	}

	/** @return the version text, or null */
	public String getVersion() {
		return version;
	}

	/**
	 * @return whether the version is at least the minimum that the property
	 *         {@value JarVersionManager#RULES_PROPERTY} sets for this title (true without such a rule)
	 */
	public boolean meetsMinimumRequirements() {
		VersionNumber minimum = JarVersionManager.getMinimumVersion(title);
		if (minimum == null) {
			return true;
		}
		VersionNumber actual = JarVersionManager.leadingVersion(version);
		return actual != null && actual.compareTo(minimum) >= 0;
	}

	@Override
	public String toString() {
		return "Jar '" + title + "' version '" + version + "' at " + location;
	}
}
