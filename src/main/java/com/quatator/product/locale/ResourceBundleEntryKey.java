package com.quatator.product.locale;

import com.quatator.key.MultiPartKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The key of an entry in a resource bundle: parts joined by dots, e.g. <code>page.field.label</code>.
 */
public final class ResourceBundleEntryKey {

	private static final String DELIMITER = ".";

	private static final ResourceBundleEntryKey NULL_KEY = new ResourceBundleEntryKey(new String[0]);

	private final String[] parts;

	private ResourceBundleEntryKey(String[] parts) {
		this.parts = parts;
	}

	/**
	 * Creates a key from parts; each part is split further at dots. A null part becomes the text
	 * "null" (which the bundle generator reports).
	 *
	 * @param parts the parts
	 * @return the key
	 */
	public static ResourceBundleEntryKey create(String... parts) {
		List<String> allParts = new ArrayList<String>();
		for (String part : parts) {
			allParts.addAll(Arrays.asList(String.valueOf(part).split(Pattern.quote(DELIMITER), -1)));
		}
		return new ResourceBundleEntryKey(allParts.toArray(new String[allParts.size()]));
	}

	/**
	 * Creates a key from the trailing parts of an entity key and a suffix.
	 *
	 * @param entityKey the key of the entity
	 * @param basis how many trailing parts of the entity key are used (all when it has fewer)
	 * @param suffix the last part, naming the text of the entity (e.g. "label")
	 * @return the key
	 */
	public static ResourceBundleEntryKey create(MultiPartKey entityKey, int basis, String suffix) {
		int count = entityKey.getPartCount();
		List<String> keyParts = new ArrayList<String>();
		for (int ix = Math.max(0, count - basis); ix < count; ix++) {
			keyParts.add(String.valueOf(entityKey.getPart(ix)));
		}
		keyParts.add(suffix);
		return create(keyParts.toArray(new String[keyParts.size()]));
	}

	/**
	 * @return the key without parts, used by entities that have no text of their own
	 */
	public static ResourceBundleEntryKey getNullKey() {
		return NULL_KEY;
	}

	/**
	 * @return the delimiter between parts
	 */
	public String getDelimiter() {
		return DELIMITER;
	}

	/**
	 * @return the number of parts
	 */
	public int getPartCount() {
		return this.parts.length;
	}

	/**
	 * @param index the 0-based index
	 * @return the part
	 */
	public String getPart(int index) {
		return this.parts[index];
	}

	/**
	 * @return the parts joined by the delimiter, the key in the bundle file
	 */
	public String asString() {
		StringBuilder text = new StringBuilder();
		for (int ix = 0; ix < this.parts.length; ix++) {
			if (ix > 0) {
				text.append(DELIMITER);
			}
			text.append(this.parts[ix]);
		}
		return text.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ResourceBundleEntryKey && Arrays.equals(this.parts, ((ResourceBundleEntryKey) obj).parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.parts);
	}

	@Override
	public String toString() {
		return asString();
	}
}
