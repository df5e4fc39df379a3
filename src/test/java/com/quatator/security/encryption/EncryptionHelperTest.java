/*
 * Round-trips a value containing non-ASCII characters through an AES helper built from a fresh
 * 256-bit key, with both the default and the HEX encoding. It then changes the last hex digit and
 * expects decryption to fail with IllegalStateException. A DESede helper made from a 24-character
 * key string, 24 bytes as three-key Triple DES takes, must round-trip the same value.
 */
package com.quatator.security.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.quatator.security.encryption.IEncryptionAgent.EncodingType;
import com.quatator.security.encryption.IEncryptionAgent.EncryptionType;

import javax.crypto.KeyGenerator;

import org.junit.Test;

/**
 * Values encrypted come back on decryption; changed ones are refused.
 */
public class EncryptionHelperTest {

	@Test
	public void valueEncryptedIsDecryptedBack() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		EncryptionHelper helper = new EncryptionHelper(generator.generateKey(), EncryptionType.AES);
		String value = "Policy 4711 – Müller";
		String encrypted = helper.encrypt(value);
		// The encrypted text must differ from the plain value.
		assertNotEquals(value, encrypted);
		assertEquals(value, helper.decrypt(encrypted));
		String hex = helper.encrypt(value, EncodingType.HEX);
		assertEquals(value, helper.decrypt(hex, EncodingType.HEX));

		char last = hex.charAt(hex.length() - 1);
		try {
			// The last hex digit becomes 1 if it was 0, otherwise 0, which alters the last byte;
			// the helper must refuse to decrypt it.
			helper.decrypt(hex.substring(0, hex.length() - 1) + (last == '0' ? '1' : '0'), EncodingType.HEX);
			fail("tampered value decrypted");
		} catch (IllegalStateException expected) {
			// refused
		}

		EncryptionHelper tripleDes = EncryptionHelper.createEncryptionHelper(EncryptionType.DESede, "0123456789abcdefghijklmn");
		assertEquals(value, tripleDes.decrypt(tripleDes.encrypt(value)));
	}
}
