/*
 * Runs EmptyAggregateRemover over a parsed ACORD document and checks both the number of removals
 * and which elements remain.
 */
package com.quatator.domXML.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quatator.domXML.APDataCollection;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;

public class EmptyAggregateRemoverTest {

	@Test
	public void removesAggregatesWithoutDataAndKeepsTheRoot() throws Exception {
		Document document = new SAXBuilder().build(new StringReader(
				"<ACORD><A><B> </B></A><C><D>x</D><E/></C></ACORD>"));
		APDataCollection data = new APDataCollection("ACORD", document);

		// Three removals: B holds only whitespace, so B goes and then its emptied parent A. The
		// empty E also goes, while C stays because D has text.
		assertEquals(3, new EmptyAggregateRemover(1).removeEmptyAggregates(data));

		Element root = data.getCurrentDocument().getRootElement();
		assertNull(root.getChild("A"));
		assertNotNull(root.getChild("C").getChild("D"));
		assertNull(root.getChild("C").getChild("E"));

		Document empty = new Document(new Element("ACORD"));
		// A document with only a root removes nothing, because the root is kept.
		assertEquals(0, new EmptyAggregateRemover(1).removeEmptyAggregates(new APDataCollection("ACORD", empty)));
	}
}
