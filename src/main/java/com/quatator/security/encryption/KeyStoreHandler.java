package com.quatator.security.encryption;

import com.quatator.resource.FileResource;
import com.quatator.security.exception.SecurityException;
import com.quatator.utils.FileStreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

/**
 * Reads keys from a key store file (PKCS12 or JCEKS).
 */
public class KeyStoreHandler {

	private static final String[] KEY_STORE_TYPES = { "PKCS12", "JCEKS" };

	private final KeyStore keyStore;

	/**
	 * Opens the key store.
	 *
	 * @param password the key store password
	 * @param keyStoreResource the key store file
	 * @throws SecurityException if the key store cannot be read
	 */
	public KeyStoreHandler(char[] password, FileResource keyStoreResource) throws SecurityException {
		byte[] content;
		try (InputStream in = keyStoreResource.open()) {
			content = FileStreamHelper.readAll(in);
		} catch (IOException ioException) {
			throw new SecurityException("Unable to read key store " + keyStoreResource.getResourceId(), ioException);
		}
		this.keyStore = open(content, password, String.valueOf(keyStoreResource.getResourceId()));
	}

	private static KeyStore open(byte[] content, char[] password, String name) throws SecurityException {
		Exception failure = null;
		for (String type : KEY_STORE_TYPES) {
			try {
				KeyStore store = KeyStore.getInstance(type);
				store.load(new ByteArrayInputStream(content), password);
				return store;
			} catch (GeneralSecurityException | IOException exception) {
				failure = exception;
			}
		}
		throw new SecurityException("Unable to open key store " + name, failure);
	}

	/**
	 * @param alias the key entry
	 * @param password the key password
	 * @return the key
	 * @throws SecurityException if there is no such key or it cannot be recovered
	 */
	public Key getKey(String alias, char[] password) throws SecurityException {
		try {
			Key key = keyStore.getKey(alias, password);
			if (key == null) {
				throw new SecurityException("No key named '" + alias + "' in the key store");
			}
			return key;
		} catch (GeneralSecurityException exception) {
			throw new SecurityException("Unable to read key '" + alias + "'", exception);
		}
	}
}
