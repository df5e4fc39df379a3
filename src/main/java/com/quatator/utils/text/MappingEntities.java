package com.quatator.utils.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mapping between characters and the entities that stand for them in markup.
 */
public final class MappingEntities {

	private static final MappingEntities XML = new MappingEntities(new String[][] { { "&", "&amp;" }, { "<", "&lt;" },
			{ ">", "&gt;" }, { "\"", "&quot;" }, { "'", "&apos;" } });

	private static final MappingEntities UTF8_JAVASCRIPT = new MappingEntities(new String[][] { { "&", "&amp;" },
			{ "<", "&lt;" }, { ">", "&gt;" }, { "\"", "&quot;" } });

	private static final MappingEntities UTF8_LABEL = new MappingEntities(new String[][] { { "&", "&amp;" },
			{ "<", "&lt;" }, { ">", "&gt;" }, { "\"", "&quot;" }, { "'", "&#39;" } });

	private final Map<Character, String> entities = new LinkedHashMap<Character, String>();

	private MappingEntities(String[][] mapping) {
		for (String[] pair : mapping) {
			entities.put(Character.valueOf(pair[0].charAt(0)), pair[1]);
		}
	}

	/** @return the XML mapping of &amp; &lt; &gt; &quot; &apos; */
	public static MappingEntities getXMLEncodingMap() {
		return XML;
	}

	/** @return the mapping for values written into JavaScript of UTF-8 pages (&amp; &lt; &gt; &quot;) */
	public static MappingEntities getUTF8EncodingMapForJavascript() {
		return UTF8_JAVASCRIPT;
	}

	/** @return the mapping for labels written into JavaScript of UTF-8 pages (as for JavaScript, and the apostrophe) */
	public static MappingEntities getUTF8EncodingMapForLabel() {
		return UTF8_LABEL;
	}

	/**
	 * @param text a text (null gives null)
	 * @return the text with each mapped character replaced by its entity
	 */
	public String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int ix = 0; ix < text.length(); ix++) {
			char c = text.charAt(ix);
			String entity = entities.get(Character.valueOf(c));
			if (entity != null) {
				sb.append(entity);
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @param text a text (null gives null)
	 * @return the text with each entity of this mapping replaced by its character
	 */
	public String decode(String text) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int ix = 0;
		while (ix < text.length()) {
			Character match = null;
			if (text.charAt(ix) == '&') {
				for (Map.Entry<Character, String> entry : entities.entrySet()) {
					if (text.startsWith(entry.getValue(), ix)) {
						match = entry.getKey();
						ix += entry.getValue().length();
						break;
					}
				}
			}
			if (match != null) {
				sb.append(match.charValue());
			}
			else {
				sb.append(text.charAt(ix++));
			}
		}
		return sb.toString();
	}
}
