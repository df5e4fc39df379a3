package com.quatator.base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding (RFC 4648) as used by HTTP basic authentication and MIME, over java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param bytes the bytes
	 * @return their Base64 text, without line breaks
	 */
	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @param text Base64 text; whitespace and line breaks are ignored
	 * @return the decoded bytes
	 * @throws IllegalArgumentException when the text is not valid Base64
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text.trim().getBytes(StandardCharsets.US_ASCII));
	}
}
