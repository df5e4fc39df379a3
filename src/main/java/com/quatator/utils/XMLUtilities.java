package com.quatator.utils;

import com.quatator.shared.APException;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Reading and writing XML documents (JDOM 2). Parsing refuses DOCTYPE declarations, so no
 * external entities are resolved.
 */
public final class XMLUtilities {

	private XMLUtilities() {
	}

	/**
	 * @param bytes an XML document
	 * @return the parsed document
	 * @throws APException when the bytes are not well-formed XML
	 */
	public static Document createDocumentFromByteArray(byte[] bytes) throws APException {
		SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder.setExpandEntities(false);
		try {
			return builder.build(new ByteArrayInputStream(bytes));
		}
		catch (JDOMException | IOException ex) {
			throw new APException("Cannot parse XML document", ex);
		}
	}

	/**
	 * @param fileName the file to (over)write
	 * @param document the document, written indented in UTF-8
	 * @throws APException when the file cannot be written
	 */
	public static void writeDocumentToFile(String fileName, Document document) throws APException {
		try (OutputStream out = new FileOutputStream(fileName)) {
			new XMLOutputter(Format.getPrettyFormat()).output(document, out);
		}
		catch (IOException ex) {
			throw new APException("Cannot write XML document to '" + fileName + "'", ex);
		}
	}

	/**
	 * @param element an element
	 * @return the element as XML text, indented
	 */
	public static String elementAsString(Element element) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
	}
}
