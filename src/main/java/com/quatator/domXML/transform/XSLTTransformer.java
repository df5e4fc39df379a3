/*
 * Compiles an XSLT stylesheet once and, on each call, runs it over a DOM copy of the data
 * collection's current document, then replaces that document with the result. The stylesheet gets
 * the target format as parameter targetFormat plus any caller parameters. An empty result or a
 * transformer or conversion error becomes a transformation exception naming the stylesheet and
 * format.
 */
package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;

import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;

/**
 * Transforms the current document of a data collection with a compiled XSLT stylesheet.
 */
class XSLTTransformer implements IAPDataCollectionTransformer {

	/**
	 * Compiled once in the constructor; each transform call makes its own Transformer from it,
	 * since parameters are per-run state.
	 */
	private final Templates templates;
	private final String name;

	/**
	 * @param stylesheet the stylesheet source
	 * @param name a name for messages
	 * @throws TransformerConfigurationException if the stylesheet does not compile
	 */
	XSLTTransformer(Source stylesheet, String name) throws TransformerConfigurationException {
		this.templates = javax.xml.transform.TransformerFactory.newInstance().newTemplates(stylesheet);
		this.name = name;
	}

	@Override
	public void transform(APDataCollection data, TargetFormat format, Map<String, ?> parameters)
			throws APDataCollectionTransformationException {
		try {
			Transformer transformer = templates.newTransformer();
			transformer.setParameter("targetFormat", format.name());
			// Caller parameters are set after targetFormat, so a caller entry named targetFormat
			// overrides the format name.
			if (parameters != null) {
				for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
					transformer.setParameter(parameter.getKey(), parameter.getValue());
				}
			}
			DOMResult result = new DOMResult();
			transformer.transform(new DOMSource(new DOMOutputter().output(data.getCurrentDocument())), result);
			// The DOMResult was given no node, so the processor creates one; anything other than a
			// Document maps to null and is rejected below.
			Document transformed = result.getNode() instanceof org.w3c.dom.Document
					? new DOMBuilder().build((org.w3c.dom.Document) result.getNode()) : null;
			if (transformed == null || !transformed.hasRootElement()) {
				throw new APDataCollectionTransformationException("Stylesheet " + name + " produced no document for " + format);
			}
			// Reached only with a document that has a root element, so the current document is not
			// replaced by an empty one.
			data.setDocument(transformed);
		} catch (TransformerException | JDOMException e) {
			throw new APDataCollectionTransformationException("Stylesheet " + name + " failed for " + format + ": " + e.getMessage(), e);
		}
	}
}
