package com.quatator.security.encryption;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.security.exception.SecurityException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileStreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values with a JDK cipher. A fresh random IV is written in front of each encrypted
 * value. The application's own key ({@link #get()}) is named by the settings: either
 * "security.encryption.key_file" (a file holding the Base64 key bytes) or
 * "security.encryption.keystore_filename" with "security.encryption.keystore_password_filename"
 * (a {@link SecurePasswordFile}) and "security.encryption.key_alias" (default "quatator"); its
 * cipher is "security.encryption.type" (default AES). Failures are IllegalStateExceptions.
 */
public class EncryptionHelper implements IEncryptionAgent {

	private static final Logger LOGGER = LoggingManager.getLogger(EncryptionHelper.class.getPackage().getName());

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final int GCM_TAG_BITS = 128;

	private static volatile EncryptionHelper applicationHelper;

	private final Key key;

	private final EncryptionType encryptionType;

	/**
	 * @param key the key
	 * @param encryptionType the cipher the key is for
	 */
	public EncryptionHelper(Key key, EncryptionType encryptionType) {
		this.key = key;
		this.encryptionType = encryptionType;
	}

	/**
	 * @return the helper with the application's key
	 * @throws IllegalStateException if no key is configured or it cannot be read
	 */
	public static EncryptionHelper get() {
		EncryptionHelper helper = applicationHelper;
		if (helper == null) {
			synchronized (EncryptionHelper.class) {
				if (applicationHelper == null) {
					applicationHelper = loadApplicationHelper();
				}
				helper = applicationHelper;
			}
		}
		return helper;
	}

	/**
	 * @param encryptionType the cipher
	 * @param key the key text (its UTF-8 bytes are the key)
	 * @return a helper for that cipher and key
	 */
	public static EncryptionHelper createEncryptionHelper(EncryptionType encryptionType, String key) {
		return new EncryptionHelper(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), encryptionType.name()), encryptionType);
	}

	private static EncryptionHelper loadApplicationHelper() {
		AppProperties props = AppProperties.getAppProperties();
		String keyFile = props.getStringProperty("security.encryption.key_file", null);
		String keyStoreFile = props.getStringProperty("security.encryption.keystore_filename", null);
		try {
			EncryptionType type = EncryptionType.valueOf(props.getStringProperty("security.encryption.type", EncryptionType.AES.name()));
			if (keyFile != null) {
				byte[] keyText;
				try (InputStream in = new FileResource(keyFile).open()) {
					keyText = FileStreamHelper.readAll(in);
				}
				byte[] keyBytes = Base64.getDecoder().decode(new String(keyText, StandardCharsets.US_ASCII).trim());
				LOGGER.info("Encryption key read from key file " + keyFile);
				return new EncryptionHelper(new SecretKeySpec(keyBytes, type.name()), type);
			}
			if (keyStoreFile != null) {
				SecurePasswordFile passwordFile = SecurePasswordFile.load(new FileResource(
						props.getStringProperty("security.encryption.keystore_password_filename", null)));
				char[] password = passwordFile.getPassword().toCharArray();
				KeyStoreHandler handler = new KeyStoreHandler(password, new FileResource(keyStoreFile));
				Key key = handler.getKey(props.getStringProperty("security.encryption.key_alias", "quatator"), password);
				LOGGER.info("Encryption key read from key store " + keyStoreFile);
				return new EncryptionHelper(key, type);
			}
		} catch (IOException | SecurityException | RuntimeException exception) {
			throw new IllegalStateException("Unable to read the encryption key: " + exception.getMessage(), exception);
		}
		throw new IllegalStateException(
				"No encryption key configured: set security.encryption.key_file or security.encryption.keystore_filename");
	}

	/**
	 * @param value the plain text, may be null
	 * @return the encrypted text in Base64, null for null
	 */
	public String encrypt(String value) {
		return encrypt(value, EncodingType.BASE64);
	}

	/**
	 * @param value the encrypted text in Base64, may be null
	 * @return the plain text, null for null
	 */
	public String decrypt(String value) {
		return decrypt(value, EncodingType.BASE64);
	}

	/** {@inheritDoc} */
	public String encrypt(String value, EncodingType encodingType) {
		if (value == null) {
			return null;
		}
		try {
			byte[] iv = new byte[encryptionType == EncryptionType.AES ? 12 : 8];
			RANDOM.nextBytes(iv);
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, iv);
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return encode(result, encodingType);
		} catch (GeneralSecurityException exception) {
			throw new IllegalStateException("Encryption failed: " + exception.getMessage(), exception);
		}
	}

	/** {@inheritDoc} */
	public String decrypt(String value, EncodingType encodingType) {
		if (value == null) {
			return null;
		}
		try {
			byte[] data = decode(value, encodingType);
			int ivLength = encryptionType == EncryptionType.AES ? 12 : 8;
			if (data.length <= ivLength) {
				throw new IllegalStateException("Value is not an encrypted value");
			}
			byte[] iv = new byte[ivLength];
			System.arraycopy(data, 0, iv, 0, ivLength);
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE, iv);
			return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException exception) {
			throw new IllegalStateException("Decryption failed: " + exception.getMessage(), exception);
		}
	}

	private Cipher createCipher(int mode, byte[] iv) throws GeneralSecurityException {
		if (encryptionType == EncryptionType.AES) {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
			return cipher;
		}
		Cipher cipher = Cipher.getInstance(encryptionType.name() + "/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}

	private static String encode(byte[] data, EncodingType encodingType) {
		if (encodingType == EncodingType.HEX) {
			StringBuilder hex = new StringBuilder(data.length * 2);
			for (byte b : data) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		}
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] decode(String text, EncodingType encodingType) {
		if (encodingType == EncodingType.HEX) {
			if (text.length() % 2 != 0) {
				throw new IllegalArgumentException("Odd number of hex digits");
			}
			byte[] data = new byte[text.length() / 2];
			for (int ix = 0; ix < data.length; ix++) {
				int high = Character.digit(text.charAt(2 * ix), 16);
				int low = Character.digit(text.charAt(2 * ix + 1), 16);
				if (high < 0 || low < 0) {
					throw new IllegalArgumentException("Not a hex digit");
				}
				data[ix] = (byte) ((high << 4) | low);
			}
			return data;
		}
		return Base64.getDecoder().decode(text.trim());
	}
}
