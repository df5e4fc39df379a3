package com.quatator.worklist.view;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Element;

/**
 * The texts of a field in several locales, read from its <code>content</code> elements
 * (<code>&lt;content locale="fr_CA"&gt;text&lt;/content&gt;</code>; one without locale is the default).
 */
public final class LocalizedContent implements Serializable {

	private static final long serialVersionUID = -6178221902669573722L;

	private final Map<String, String> texts = new HashMap<String, String>();

	/**
	 * @param field an element whose <code>content</code> children hold the texts
	 */
	public LocalizedContent(Element field) {
		for (Element content : field.getChildren("content")) {
			String locale = content.getAttributeValue("locale");
			this.texts.put(locale == null ? "" : locale, content.getTextTrim());
		}
	}

	/**
	 * @param locale a locale
	 * @return the text of the locale, else of its language, else the default text (null when none)
	 */
	public String getText(Locale locale) {
		String text = this.texts.get(locale.toString());
		if (text == null) {
			text = this.texts.get(locale.getLanguage());
		}
		return text != null ? text : this.texts.get("");
	}
}
