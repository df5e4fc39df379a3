package com.quatator.utils.text;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts text to and from HTML: markup characters and characters beyond ASCII become
 * entities, so the text is safe in a page of any character encoding.
 */
public final class HtmlTransliterator {

	private static final Map<String, Character> NAMED = new HashMap<String, Character>();

	static {
		NAMED.put("amp", Character.valueOf('&'));
		NAMED.put("lt", Character.valueOf('<'));
		NAMED.put("gt", Character.valueOf('>'));
		NAMED.put("quot", Character.valueOf('"'));
		NAMED.put("apos", Character.valueOf('\''));
		NAMED.put("nbsp", Character.valueOf('\u00a0'));
	}

	private HtmlTransliterator() {
	}

	/**
	 * @param text a text (null gives null)
	 * @return the text with &amp; &lt; &gt; &quot; &#39; and every character beyond ASCII as entities
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int ix = 0; ix < text.length(); ix++) {
			char c = text.charAt(ix);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				if (c > 126) {
					int codePoint = text.codePointAt(ix);
					sb.append("&#").append(codePoint).append(';');
					ix += Character.charCount(codePoint) - 1;
				}
				else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @param text a text (null gives null)
	 * @return the text with named (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp;) and
	 *         numeric (&amp;#39; &amp;#x27;) entities replaced by their characters; others stay
	 */
	public static String decode(String text) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int ix = 0;
		while (ix < text.length()) {
			char c = text.charAt(ix);
			int end = c == '&' ? text.indexOf(';', ix) : -1;
			if (end > ix + 1 && end - ix <= 10) {
				String name = text.substring(ix + 1, end);
				int codePoint = -1;
				try {
					if (name.startsWith("#x") || name.startsWith("#X")) {
						codePoint = Integer.parseInt(name.substring(2), 16);
					}
					else if (name.startsWith("#")) {
						codePoint = Integer.parseInt(name.substring(1));
					}
					else if (NAMED.containsKey(name)) {
						codePoint = NAMED.get(name).charValue();
					}
				}
				catch (NumberFormatException ex) {
					codePoint = -1;
				}
				if (codePoint >= 0 && Character.isValidCodePoint(codePoint)) {
					sb.appendCodePoint(codePoint);
					ix = end + 1;
					continue;
				}
			}
			sb.append(c);
			ix++;
		}
		return sb.toString();
	}
}
