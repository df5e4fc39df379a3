package com.quatator.id;

import java.io.Serializable;
import java.util.Collection;

/**
 * An identifier: an integer (for example a work item id), a long integer or a text (for example a
 * GUID). An id made from text that holds an integer is integer (or long integer) based. An id may
 * be tagged with the type of entity it identifies; the tag does not take part in equality.
 */
public class Id implements Serializable, Comparable<Id> {

	private static final long serialVersionUID = 1L;

	private final Object value;
	private String entityType;

	/** @param value an integer id */
	public Id(int value) {
		this.value = Integer.valueOf(value);
	}

	/**
	 * @param value an Integer, Long, other whole Number, String or Id (for example a database column value)
	 * @throws IllegalArgumentException for null or another type
	 */
	public Id(Object value) {
		if (value instanceof Id) {
			this.value = ((Id) value).value;
		}
		else if (value instanceof String) {
			this.value = new Id((String) value).value;
		}
		else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
				|| value instanceof java.math.BigInteger || value instanceof java.math.BigDecimal) {
			this.value = new Id(new java.math.BigDecimal(value.toString()).longValueExact()).value;
		}
		else {
			throw new IllegalArgumentException("Cannot make an id of " + value);
		}
	}

	/** @param value a long integer id */
	public Id(long value) {
		this.value = value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) value)
				: (Object) Long.valueOf(value);
	}

	/** @param value the id text, not null; trimmed, and kept as a number when it is an integer */
	public Id(String value) {
		if (value == null) {
			throw new IllegalArgumentException("An id value is required");
		}
		String trimmed = value.trim();
		Object parsed = trimmed;
		if (trimmed.matches("-?\\d{1,19}")) {
			try {
				long number = Long.parseLong(trimmed);
				parsed = number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) number)
						: (Object) Long.valueOf(number);
			}
			catch (NumberFormatException ex) {
				parsed = trimmed;
			}
		}
		this.value = parsed;
	}

	/** @return whether the id is an integer */
	public boolean isIntegerBased() {
		return value instanceof Integer;
	}

	/** @return whether the id is an integer beyond the int range */
	public boolean isLongIntegerBased() {
		return value instanceof Long;
	}

	/** @return whether the id is a text */
	public boolean isStringBased() {
		return value instanceof String;
	}

	/**
	 * @return the integer value
	 * @throws NumberFormatException when the id is not an integer
	 */
	public int intValue() {
		if (!isIntegerBased()) {
			throw new NumberFormatException("Id '" + value + "' is not an integer");
		}
		return ((Integer) value).intValue();
	}

	/**
	 * @return the integer value
	 * @throws NumberFormatException when the id is not numeric
	 */
	public long longValue() {
		if (isStringBased()) {
			throw new NumberFormatException("Id '" + value + "' is not numeric");
		}
		return ((Number) value).longValue();
	}

	/** @param entityType the type of entity identified (for example the request parameter it came from) */
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	/**
	 * @param type an entity type
	 * @return whether the id is tagged with that entity type
	 */
	public boolean isEntityType(String type) {
		return entityType != null && entityType.equals(type);
	}

	/** @return the id as text */
	public String asString() {
		return value.toString();
	}

	/**
	 * Joins ids for an SQL list: numeric ids as they are, other ids as quoted SQL string literals.
	 * @param ids the ids
	 * @param separator the separator between ids
	 * @return the joined ids
	 */
	public static String idSetAsString(Collection<Id> ids, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Id id : ids) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(id.isStringBased() ? "'" + id.asString().replace("'", "''") + "'" : id.asString());
		}
		return sb.toString();
	}

	/** Numeric ids order numerically and before text ids; text ids order lexically. */
	@Override
	public int compareTo(Id other) {
		if (!isStringBased() && !other.isStringBased()) {
			return Long.compare(longValue(), other.longValue());
		}
		if (!isStringBased() || !other.isStringBased()) {
			return isStringBased() ? 1 : -1;
		}
		return asString().compareTo(other.asString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Id && value.equals(((Id) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return asString();
	}
}
