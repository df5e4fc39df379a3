package com.quatator.utils;

/**
 * An association of an integer code with its name, kept in lookup tables (arrays).
 */
public final class TypeStringAssociation {

	/** The code. */
	public final int type;
	/** Its name. */
	public final String typeDescription;

	/**
	 * @param type the code
	 * @param description its name
	 */
	public TypeStringAssociation(int type, String description) {
		this.type = type;
		this.typeDescription = description;
	}

	/**
	 * @param table the associations
	 * @param type a code
	 * @return the name of the first association of that code, or null
	 */
	public static String getDescription(TypeStringAssociation[] table, int type) {
		for (TypeStringAssociation association : table) {
			if (association.type == type) {
				return association.typeDescription;
			}
		}
		return null;
	}

	/**
	 * @param table the associations
	 * @param description a name (matched exactly)
	 * @return the code of the first association of that name, or -1
	 */
	public static int getType(TypeStringAssociation[] table, String description) {
		for (TypeStringAssociation association : table) {
			if (association.typeDescription != null && association.typeDescription.equals(description)) {
				return association.type;
			}
		}
		return -1;
	}
}
