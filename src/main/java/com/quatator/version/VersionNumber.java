package com.quatator.version;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A dotted version number such as 1.2.3. Versions order part by part numerically, missing parts
 * counting as 0 (so 1.2 equals 1.2.0). {@link #UNKNOWN} stands for "no particular version" and
 * orders before every other version.
 */
public final class VersionNumber implements Comparable<VersionNumber>, Serializable {

	private static final long serialVersionUID = 1L;

	/** No particular version (for look-ups: the latest). */
	public static final VersionNumber UNKNOWN = new VersionNumber();

	private static final VersionNumber DEFAULT_VERSION = new VersionNumber("1.0");

	private final int[] parts;
	private final String text;

	private VersionNumber() {
		this.parts = null;
		this.text = "UNKNOWN";
	}

	/**
	 * @param version the version text: numbers separated by dots, for example 5.0.1
	 * @throws IllegalArgumentException when the text is not such a version
	 */
	public VersionNumber(String version) {
		if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
			throw new IllegalArgumentException("Invalid version number: '" + version + "'");
		}
		this.text = version.trim();
		String[] tokens = text.split("\\.");
		this.parts = new int[tokens.length];
		for (int ix = 0; ix < tokens.length; ix++) {
			this.parts[ix] = Integer.parseInt(tokens[ix]);
		}
	}

	/** @return the version used where nothing names one (1.0) */
	public static VersionNumber getDefaultVersion() {
		return DEFAULT_VERSION;
	}

	/** @return the version text as given, for example 5.0.1 */
	public String getVersionNumber() {
		return text;
	}

	/** @return the version in a form usable inside names: the dots replaced by underscores (5_0_1) */
	public String normalize() {
		return text.replace('.', '_');
	}

	@Override
	public int compareTo(VersionNumber other) {
		if (parts == null || other.parts == null) {
			return (parts == null ? 0 : 1) - (other.parts == null ? 0 : 1);
		}
		for (int ix = 0; ix < Math.max(parts.length, other.parts.length); ix++) {
			int mine = ix < parts.length ? parts[ix] : 0;
			int theirs = ix < other.parts.length ? other.parts[ix] : 0;
			if (mine != theirs) {
				return mine < theirs ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VersionNumber && compareTo((VersionNumber) obj) == 0;
	}

	@Override
	public int hashCode() {
		if (parts == null) {
			return -1;
		}
		int length = parts.length;
		while (length > 0 && parts[length - 1] == 0) {
			length--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, length));
	}

	@Override
	public String toString() {
		return text;
	}
}
