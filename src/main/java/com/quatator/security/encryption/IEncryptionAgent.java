package com.quatator.security.encryption;

/**
 * Encrypts and decrypts text values.
 */
public interface IEncryptionAgent {

	/** The ciphers supported (all from the JDK). */
	enum EncryptionType {
		/** Blowfish, CBC mode. */
		Blowfish,
		/** Triple DES, CBC mode. */
		DESede,
		/** AES, GCM mode. */
		AES
	}

	/** How the encrypted bytes are written as text. */
	enum EncodingType {
		/** Base64. */
		BASE64,
		/** Hexadecimal digits. */
		HEX
	}

	/**
	 * @param value the plain text
	 * @param encodingType how the result is written
	 * @return the encrypted text
	 * @throws com.quatator.security.exception.SecurityException if encryption fails
	 */
	String encrypt(String value, EncodingType encodingType) throws com.quatator.security.exception.SecurityException;

	/**
	 * @param value the encrypted text
	 * @param encodingType how the value is written
	 * @return the plain text
	 * @throws com.quatator.security.exception.SecurityException if the value cannot be decrypted
	 */
	String decrypt(String value, EncodingType encodingType) throws com.quatator.security.exception.SecurityException;
}
