package com.quatator.webshared;

import com.quatator.utils.TypeStringAssociation;

/**
 * Maps data access type codes to their descriptions.
 */
public class DataAccessType {

	/**
	 * Codes run from 1 to 6. getDescription looks up the code in this table.
	 */
	private static TypeStringAssociation[] DATA_ACCESS_TYPE_TBL = { new TypeStringAssociation(
			1,
			"DATA_ACCESS_TYPE_INSERT"),

	new TypeStringAssociation(2, "DATA_ACCESS_TYPE_UPDATE"),

	new TypeStringAssociation(3, "DATA_ACCESS_TYPE_DELETE"),

	new TypeStringAssociation(4, "DATA_ACCESS_TYPE_READ"),

	new TypeStringAssociation(5, "DATA_ACCESS_NO_CHANGE"),

	new TypeStringAssociation(6, "DATA_ACCESS_TYPE_RECOVER"), };

	public static String getDescription(int dataAccessType) {
		return TypeStringAssociation.getDescription(DATA_ACCESS_TYPE_TBL, dataAccessType);

	}

	/**
	 * Same as {@link #getDescription(int)} but accepts an Integer so that an
	 * Integer constant object can be passed directly.
	 */

	public static String getDescription(Integer dataAccessType) {
		// A null argument throws NullPointerException when it is unboxed.
		return getDescription(dataAccessType.intValue());
	}

}
