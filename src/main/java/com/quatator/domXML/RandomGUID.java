package com.quatator.domXML;

import java.security.SecureRandom;

/**
 * Generates random globally unique identifiers (128 random bits, in hexadecimal).
 */
public final class RandomGUID {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private RandomGUID() {
	}

	/**
	 * @return a GUID of 32 hexadecimal digits
	 */
	public static String generateGUID() {
		return generateGUID(0);
	}

	/**
	 * Generates a GUID in a given form.
	 *
	 * @param format 0: 32 hexadecimal digits; 1: the same starting with a letter, usable as an XML
	 *            id or HTML id; 2: grouped 8-4-4-4-12 with dashes
	 * @return the GUID
	 */
	public static String generateGUID(int format) {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder out = new StringBuilder(37);
		if (format == 1) {
			out.append('G');
		}
		for (int ix = 0; ix < bytes.length; ix++) {
			if (format == 2 && (ix == 4 || ix == 6 || ix == 8 || ix == 10)) {
				out.append('-');
			}
			out.append(HEX[(bytes[ix] >> 4) & 0xF]).append(HEX[bytes[ix] & 0xF]);
		}
		return out.toString();
	}
}
