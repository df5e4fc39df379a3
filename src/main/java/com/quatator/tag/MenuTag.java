/*
 * Renders the tag body, parses it as XML and appends a position class to each direct child of the
 * root element, then writes the serialized root to the page. doTag buffers the body, hands it to
 * updateChildTags, and if parsing fails with APException it logs the error and rethrows it as a
 * JspException, so no partial markup is printed.
 */
package com.quatator.tag;

import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.XMLUtilities;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class MenuTag extends SimpleTagSupport {
	@Override
	public void doTag() throws JspException, IOException {
		StringWriter xmlWriter = new StringWriter();
		// The body is captured into a buffer rather than the page so it can be parsed and
		// rewritten before anything is output.
		getJspBody().invoke(xmlWriter);
		String xmlString = null;
		try {
			xmlString = updateChildTags(xmlWriter);
		} catch (APException e) {
			ExceptionLogger.log(e, this.getClass(), "doTag");
			throw new JspException("Invalid or missing XML for menu options.", e); //$NON-NLS-1$
		}

		JspWriter  out = getJspContext().getOut();
		out.print(xmlString);
	}

	/**
	 * Appends a position class (solo, left, center or right) to each child of the menu element.
	 */
	private String updateChildTags(StringWriter xmlWriter) throws APException {
		Document doc = new Document();

		doc = XMLUtilities.createDocumentFromByteArray(xmlWriter.toString().getBytes(StandardCharsets.UTF_8));
		Element menuElement = doc.getRootElement();

		int buttonNumber = 0;
		List children = menuElement.getChildren();
		Iterator itr = children.iterator();
		while(itr.hasNext()) {
			Element child = (Element)itr.next();

			// A child without a class attribute starts from an empty string, so the result begins
			// with a space, for example " solo".
			String originalClass =  child.getAttributeValue("class", "");

			// hasNext is checked after next, so it tells whether the current child is the last
			// one. With one child it gets solo; with three children they get left, center and
			// right in order.
			if(buttonNumber == 0 && !itr.hasNext()) {
				child.setAttribute("class", originalClass + " solo");
			} else if(buttonNumber == 0) {
				child.setAttribute("class", originalClass + " left");
			} else if(!itr.hasNext()) {
				child.setAttribute("class", originalClass + " right");
			} else {
				child.setAttribute("class", originalClass + " center");
			}
			++buttonNumber;
		}

		XMLOutputter outputter = new XMLOutputter();
		// Only the root element is serialized, so no XML declaration is written to the page.
		return outputter.outputString(doc.getRootElement());
	}
}
