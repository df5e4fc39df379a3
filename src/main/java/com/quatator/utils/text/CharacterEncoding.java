package com.quatator.utils.text;

import com.quatator.utils.AppProperties;

import java.nio.charset.Charset;

/**
 * The character encoding of the application's requests and pages, from the property
 * {@value #PROPERTY} (default UTF-8).
 */
public final class CharacterEncoding {

	/** The property naming the character encoding. */
	public static final String PROPERTY = "character_encoding";

	/** The kinds of encoding the application distinguishes. */
	public enum Type {
		/** UTF-8: every character can be written as it is. */
		UTF_8,
		/** Any other encoding: characters beyond it are written as entities. */
		OTHER
	}

	private static final CharacterEncoding INSTANCE = new CharacterEncoding();

	private CharacterEncoding() {
	}

	/** @return the character encoding */
	public static CharacterEncoding get() {
		return INSTANCE;
	}

	/** @return the canonical name of the encoding, for example UTF-8 */
	public String getCharacterEncoding() {
		String name = AppProperties.getAppProperties().getStringProperty(PROPERTY, "UTF-8").trim();
		try {
			return Charset.forName(name).name();
		}
		catch (IllegalArgumentException ex) {
			throw new IllegalStateException("Unsupported character encoding in property '" + PROPERTY + "': " + name, ex);
		}
	}

	/** @return the kind of the encoding */
	public Type getCharacterEncodingType() {
		return "UTF-8".equals(getCharacterEncoding()) ? Type.UTF_8 : Type.OTHER;
	}
}
