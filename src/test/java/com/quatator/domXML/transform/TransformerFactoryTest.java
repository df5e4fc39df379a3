/*
 * Builds an aggregator transformer from a definition holding two xslt elements. It checks that
 * both stylesheets run in turn on the APDataCollection's current document, each receiving the
 * passed parameters.
 */
package com.quatator.domXML.transform;

import static org.junit.Assert.assertEquals;

import com.quatator.domXML.APDataCollection;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;

public class TransformerFactoryTest {

	/**
	 * A template filled by String.format: an identity copy plus one template that renames the
	 * element matched by the first %s and appends the suffix parameter, which defaults to an empty
	 * string.
	 */
	private static final String RENAME = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:param name='suffix' select=\"''\"/>"
			+ "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
			+ "<xsl:template match='%s'><%s><xsl:apply-templates/><xsl:value-of select='$suffix'/></%s></xsl:template>"
			+ "</xsl:stylesheet>";

	private static Element xslt(String from, String to) throws Exception {
		Element stylesheet = new SAXBuilder().build(new StringReader(String.format(RENAME, from, to, to))).getRootElement().detach();
		return new Element("xslt").addContent(stylesheet);
	}

	@Test
	public void aggregatorAppliesItsStylesheetsInOrderToTheCurrentDocument() throws Exception {
		Element definition = new Element("transformer").addContent(xslt("A", "B")).addContent(xslt("B", "C"));
		IAPDataCollectionTransformer transformer = TransformerFactory.create(definition, null, TransformerType.aggregator);
		APDataCollection data = new APDataCollection("ACORD", new Document(new Element("ACORD").addContent(new Element("A").setText("x"))));

		transformer.transform(data, TargetFormat.ACORDSimplified, java.util.Collections.singletonMap("suffix", "!"));

		// A becomes B with one '!', then B becomes C with another, giving x!!. A single '!' would
		// show that only one stylesheet had run, or that the second had not seen the first's
		// output.
		assertEquals("x!!", data.getCurrentDocument().getRootElement().getChildText("C"));
	}
}
