package com.quatator.security.encryption;

import com.quatator.resource.FileResource;
import com.quatator.utils.FileStreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file holding a password (UTF-8, surrounding white space ignored), e.g. the one that opens a
 * key store, so that no password is written in the settings or the code. Protect it by file
 * permissions.
 */
public final class SecurePasswordFile {

	private final String fileName;

	private final String password;

	private SecurePasswordFile(String fileName, String password) {
		this.fileName = fileName;
		this.password = password;
	}

	/**
	 * @param resource the file
	 * @return the loaded password file
	 * @throws IOException if the file cannot be read or is empty
	 */
	public static SecurePasswordFile load(FileResource resource) throws IOException {
		String password;
		try (InputStream in = resource.open()) {
			password = new String(FileStreamHelper.readAll(in), StandardCharsets.UTF_8).trim();
		}
		if (password.isEmpty()) {
			throw new IOException("Password file " + resource.getResourceId() + " is empty");
		}
		return new SecurePasswordFile(String.valueOf(resource.getResourceId()), password);
	}

	/** @return the name of the file */
	public String getFileName() {
		return fileName;
	}

	/** @return the password */
	public String getPassword() {
		return password;
	}
}
