package com.quatator.key;

import com.quatator.version.VersionNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A key made of ordered parts, written as text with a delimiter between the parts (a/b/c).
 * A part that is null, empty or {@value #WILDCARD} is indeterminate and matches any part in
 * {@link #fuzzyEquals(MultiPartKey)}. Subclasses may forbid changes ({@link #isMutable()}) and
 * have text parts interned ({@link #shouldInternPart(String, int)}).
 */
public class MultiPartKey implements Serializable, Cloneable, Comparable<MultiPartKey> {

	private static final long serialVersionUID = 1L;

	/** The default delimiter. */
	public static final String DEFAULT_DELIMITER = "/";

	/** The text of an indeterminate part. */
	public static final String WILDCARD = "*";

	private final String delimiter;
	private ArrayList<Object> parts = new ArrayList<Object>();

	/** Creates an empty key with the default delimiter. */
	public MultiPartKey() {
		this(DEFAULT_DELIMITER);
	}

	/** @param delimiter the text between parts (null for the default) */
	public MultiPartKey(String delimiter) {
		this.delimiter = delimiter == null ? DEFAULT_DELIMITER : delimiter;
	}

	/** @param source the key whose delimiter and parts are copied */
	public MultiPartKey(MultiPartKey source) {
		this.delimiter = source.delimiter;
		this.parts.addAll(source.parts);
	}

	/** @return the text between parts */
	public String getDelimiter() {
		return delimiter;
	}

	/** @return whether the parts may change; true unless a subclass says otherwise */
	protected boolean isMutable() {
		return true;
	}

	/**
	 * @param part a text part
	 * @param index its index
	 * @return whether the part is interned when stored; false unless a subclass says otherwise
	 */
	protected boolean shouldInternPart(String part, int index) {
		return false;
	}

	private void checkMutable() {
		if (!isMutable()) {
			throw new UnsupportedOperationException("This key cannot be changed: " + this);
		}
	}

	private Object prepare(Object part, int index) {
		if (part instanceof String && shouldInternPart((String) part, index)) {
			return ((String) part).intern();
		}
		return part;
	}

	/**
	 * Replaces all parts by the parts of the text, split at the delimiter.
	 * @param key the key text (null or empty gives no parts)
	 */
	public void update(String key) {
		checkMutable();
		parts.clear();
		if (key != null && !key.isEmpty()) {
			for (String part : key.split(Pattern.quote(delimiter), -1)) {
				parts.add(prepare(part, parts.size()));
			}
		}
	}

	/** @param part the part to add at the end */
	public void addPart(Object part) {
		checkMutable();
		parts.add(prepare(part, parts.size()));
	}

	/**
	 * @param part the part to insert
	 * @param index the index it takes; later parts move up
	 */
	public void insertPart(Object part, int index) {
		checkMutable();
		parts.add(index, prepare(part, index));
	}

	/**
	 * @param part the new part
	 * @param index the index of the part replaced
	 */
	public void setPart(Object part, int index) {
		checkMutable();
		parts.set(index, prepare(part, index));
	}

	/**
	 * @param index the index of the part removed
	 * @return the removed part
	 */
	public Object removePart(int index) {
		checkMutable();
		return parts.remove(index);
	}

	/**
	 * @param index a part index
	 * @return the part as text (null for a null part)
	 */
	public String getPart(int index) {
		Object part = parts.get(index);
		return part == null ? null : part.toString();
	}

	/** @return the number of parts */
	public int getPartCount() {
		return parts.size();
	}

	/**
	 * @param index a part index
	 * @return whether that part is null, empty, {@value #WILDCARD} or missing
	 */
	public boolean partIsIndeterminate(int index) {
		if (index >= parts.size()) {
			return true;
		}
		String part = getPart(index);
		return part == null || part.isEmpty() || WILDCARD.equals(part);
	}

	/**
	 * @param other another key
	 * @return whether the keys match part by part, an indeterminate (or missing) part on either
	 *         side matching any part
	 */
	public boolean fuzzyEquals(MultiPartKey other) {
		if (other == null) {
			return false;
		}
		for (int ix = 0; ix < Math.max(getPartCount(), other.getPartCount()); ix++) {
			if (!partIsIndeterminate(ix) && !other.partIsIndeterminate(ix) && !getPart(ix).equals(other.getPart(ix))) {
				return false;
			}
		}
		return true;
	}

	/** @return the first part that is a version number, or null */
	public VersionNumber getVersion() {
		for (Object part : parts) {
			if (part instanceof VersionNumber) {
				return (VersionNumber) part;
			}
		}
		return null;
	}

	/** Orders keys part by part, as text (a null part first), then a shorter key before a longer one. */
	@Override
	public int compareTo(MultiPartKey other) {
		for (int ix = 0; ix < Math.min(getPartCount(), other.getPartCount()); ix++) {
			String mine = getPart(ix);
			String theirs = other.getPart(ix);
			int diff = mine == null ? (theirs == null ? 0 : -1) : (theirs == null ? 1 : mine.compareTo(theirs));
			if (diff != 0) {
				return diff;
			}
		}
		return Integer.compare(getPartCount(), other.getPartCount());
	}

	/** @return the parts joined by the delimiter */
	public String asString() {
		StringBuilder sb = new StringBuilder();
		for (int ix = 0; ix < parts.size(); ix++) {
			if (ix > 0) {
				sb.append(delimiter);
			}
			sb.append(getPart(ix));
		}
		return sb.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
		MultiPartKey clone = (MultiPartKey) super.clone();
		clone.parts = (ArrayList<Object>) parts.clone();
		return clone;
	}

	/** Keys are equal when their parts are equal as text. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MultiPartKey)) {
			return false;
		}
		MultiPartKey other = (MultiPartKey) obj;
		if (other.getPartCount() != getPartCount()) {
			return false;
		}
		for (int ix = 0; ix < parts.size(); ix++) {
			String mine = getPart(ix);
			if (mine == null ? other.getPart(ix) != null : !mine.equals(other.getPart(ix))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (int ix = 0; ix < parts.size(); ix++) {
			String part = getPart(ix);
			hash = 31 * hash + (part == null ? 0 : part.hashCode());
		}
		return hash;
	}

	@Override
	public String toString() {
		return asString();
	}
}
