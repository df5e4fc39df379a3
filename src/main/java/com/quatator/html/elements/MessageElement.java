package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.jsp.JSPHelper;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * A message element.
 * 
 */
public class MessageElement extends BaseElement {
	private LocalizedValue message = null;
	private boolean encoded;

	/**
	 * Constructor.
	 */
	public MessageElement() {
		// Starts as TIP; setMessage may switch to TIP2.
		templateName = getTemplateName("TIP");
	}

	/**
	 * Update the tip element, setting the template based on the message content.
	 * 
	 * @param msg
	 *            Text to use for the tip element
	 */
	public void setMessage(String msg) {
		if (message == null) {
			message = new LocalizedValue(msg);
		} else {
			message.alter(msg);
		}
		resetTemplate(msg);
	}

	/**
	 * Resets the template if the message has a specific set of characters
	 * 
	 * @param msg
	 *            Message to be set
	 */
	protected void resetTemplate(String msg) {
		// The check ignores case and needs "</ul>" after position 0. A later message without the
		// list switches the template back to TIP.
		if (null != msg && msg.toLowerCase().indexOf("</ul>") > 0) {
			templateName = getTemplateName("TIP2");
		} else {
			templateName = getTemplateName("TIP");
		}
	}

	/**
	 * Replaces a variable in the html template with another string value.
	 * 
	 * @param variable
	 *            represent a variable name in the html
	 * @return a value to replace
	 */
	@Override
	protected String replaceVariableInHtmlTemplate(String variable) {
		if (variable.equals(IHTMLConstants.TIP)) {
			// Only the @tip value is HTML-escaped when encoding is on; renderContent sets the
			// unescaped text.
			return (encoded == false) ? getMessage() : JSPHelper.prepareForHTML(getMessage());
		}
		return super.replaceVariableInHtmlTemplate(variable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void specialHandling() {
		// nothing to do
	}

	/**
	 * Renders the content.
	 * 
	 * @param outputElement
	 *            output element
	 */
	@Override
	protected void renderContent(Element outputElement) {
		outputElement.setText(getMessage());
		super.renderContent(outputElement);
	}

	/**
	 * Get the message text, escaped for JavaScript when encoding is on.
	 * 
	 * @return the message text
	 */
	public String getMessageTextEscaped() {
		if (encoded) {
			return JSPHelper.prepareForJavaScript(getMessage());
		} else {
			return getMessage();
		}
	}

	/**
	 * Get the message text.
	 * 
	 * @return the message text
	 */
	public String getMessage() {
		// setMessage must be called first, because message stays null until then.
		return message.getLocalizedValue(getMessageEntryKey(), getResourceBundleName());
	}

	@Override
	public List<ResourceBundleEntry> getEntries() {
		List<ResourceBundleEntry> entries = new ArrayList<ResourceBundleEntry>(1);
		// An empty message contributes no resource bundle entry.
		if (!BaseValidator.checkIsEmpty(getMessage())) {
			entries.add(new ResourceBundleEntry(getMessageEntryKey(), getMessage(), this));
		}
		return entries;
	}

	private ResourceBundleEntryKey getMessageEntryKey() {
		return ResourceBundleEntryKey.create(getKey(), RB_ENTRY_KEY_BASIS, "message");
	}

	public void setEncode(String encoded) {
		// A missing value turns encoding on. Otherwise only "true", in any case, turns it on, and
		// every other string turns it off.
		if (encoded == null) {
			this.encoded = true;
		} else {
			this.encoded = Boolean.valueOf(encoded);
		}
	}
}
