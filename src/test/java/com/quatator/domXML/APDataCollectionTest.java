/*
 * Checks APDataCollection against a small registered schema in which TestPolicy holds repeating
 * Location elements, each with repeating Building elements holding an Addr. Values are set and
 * read by dotted paths with a zero-based index per repeating level, given either as an int array
 * or as brackets in the path. Setting a deep path creates every missing element on the way. The
 * tests also cover adding, counting and deleting aggregates, id attributes, variables in paths,
 * and writing, reparsing, committing and rolling back the XML.
 */
package com.quatator.domXML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatator.xml.JDOMFactory;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class APDataCollectionTest {

	/** Policy holds repeating Location, each with repeating Building holding an Addr. */
	private static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='TestPolicy'><xs:complexType><xs:sequence>"
			+ "<xs:element name='PolicyNumber' type='xs:string'/>"
			+ "<xs:element ref='Location' minOccurs='0' maxOccurs='unbounded'/>"
			+ "</xs:sequence></xs:complexType></xs:element>"
			+ "<xs:element name='Location' type='LocationType'/>"
			+ "<xs:complexType name='LocationType'><xs:sequence>"
			+ "<xs:element name='Name' type='xs:string' minOccurs='0'/>"
			+ "<xs:element name='Building' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
			+ "<xs:element name='Addr' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
			+ "</xs:sequence></xs:complexType></xs:schema>";

	@BeforeClass
	public static void registerSchema() throws Exception {
		// The schema must be registered before any test calls createDataCollection for TestPolicy,
		// and every test's path checks rely on it.
		APDOMFactory.registerSchema(new SAXBuilder().build(new StringReader(SCHEMA)));
	}

	private static APDataCollection policy() {
		return APDOMFactory.createDataCollection("TestPolicy");
	}

	@Test
	public void fieldsAreSetAndReadByPathWithIndexes() {
		APDataCollection data = policy();
		data.setFieldValue("PolicyNumber", "P1");
		// Indexes {1, 2} create Locations 0 and 1 and Buildings 0 to 2 under Location 1, as the
		// counts of 2 and 3 below confirm.
		data.setFieldValue("Location.Building.Addr", new int[] {1, 2}, "Main St");
		data.setFieldValue("Location.@id", new int[] {1}, "L2");

		assertEquals("P1", data.getFieldValue("PolicyNumber", ""));
		assertEquals("Main St", data.getFieldValue("Location.Building.Addr", new int[] {1, 2}, null));
		assertEquals("Main St", data.getFieldValue("Location[1].Building[2].Addr", null, null));
		// A path with no element at that position returns the given default rather than failing.
		assertEquals("none", data.getFieldValue("Location.Building.Addr", new int[] {0, 0}, "none"));
		assertEquals("L2", data.getAttributeText("Location", 1, "id"));
		assertEquals(2, data.getCount("Location"));
		assertEquals(3, data.getCount("Location.Building", 1));
		assertTrue(data.isDirty());
		assertEquals("Location.Building[2].Addr", new ElementPathExpression("Location.Building[2].Addr").toString());
		// An id predicate resolves to the position of the element that holds it: L2 was set on
		// Location 1.
		assertArrayEquals(new int[] {1, 2},
				data.normalizeXPathExpressionToIdArray(new ElementPathExpression("Location[@id='L2'].Building[2]"), null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aPathOutsideTheSchemaIsRefused() {
		// Vehicle is not in LocationType, so the path is refused.
		policy().setFieldValue("Location.Vehicle", "x");
	}

	@Test
	public void aggregatesAreCreatedCountedIteratedAndDeleted() {
		APDataCollection data = policy();
		for (int ix = 0; ix < 3; ix++) {
			assertEquals(ix, data.addElement("Location"));
			data.setFieldValue("Location.Name", ix, "N" + ix);
		}
		// Adds one Building under Location 2 only, so the other two Locations have none.
		data.addElement(new ElementPathExpression("Location.Building"), new int[] {2});
		assertEquals(3, data.getCount("Location"));

		IdIterator it = new IdIterator(new ElementPathExpression("Location"), data.getName());
		assertEquals(1, it.numberOfRepeatingLevels());
		StringBuilder names = new StringBuilder();
		for (int[] ids; (ids = it.findNext(data)) != null;) {
			names.append(data.getFieldValue("Location.Name", ids, ""));
		}
		assertEquals("N0N1N2", names.toString());

		IdIterator odometer = new IdIterator(new ElementPathExpression("Location.Building"), data.getName());
		int found = 0;
		boolean advance = false;
		// Summing Building counts over the ids this iterator gives finds only the one Building
		// added under Location 2.
		for (int[] ids; (ids = odometer.next(advance)) != null;) {
			advance = data.getCount("Location.Building", ids) == 0 && odometer.hasExhaustedCurrentLevel(data);
			found += data.getCount("Location.Building", ids);
		}
		assertEquals(1, found);

		// The aggregate follows its element, not its index: after Location 0 is deleted it reports
		// index 1, and once every Location is deleted it yields null.
		Aggregate aggregate = Aggregate.get(data, "Location", new int[] {2});
		data.deleteElement("Location", 0);
		assertEquals(2, data.getCount("Location"));
		assertEquals(new Index("Location", new int[] {1}), aggregate.computeIndex(data));
		assertEquals("N1", data.getFieldValue("Location.Name", 0, null));
		data.deleteElement("Location");
		assertFalse(data.exists("Location"));
		assertNull(aggregate.computeIndex(data));
	}

	@Test
	public void idsAreAssignedAndFound() {
		APDataCollection data = policy();
		// With automatic ids on, each created element, including the nested Building, gets an id
		// attribute.
		data.setAutoMaintainIDAttributes(true);
		data.addElement("Location");
		data.setFieldValue("Location.Building.Addr", new int[] {0, 0}, "A");
		String locationId = data.getAttributeText("Location", 0, "id");
		assertNotNull(locationId);
		assertNotNull(data.getAttributeText("Location.Building", new int[] {0, 0}, "id"));

		data.setAutoMaintainIDAttributes(false);
		data.addElement("Location");
		assertNull(data.getAttributeText("Location", 1, "id"));
		// With automatic ids off, the new Location has no id until updateIdAttributes, which
		// returns 1 here for the one element without an id.
		assertEquals(1, data.updateIdAttributes(null, null));
		String second = data.getAttributeText("Location", 1, "id");
		assertFalse(second.equals(locationId));

		assertArrayEquals(new int[] {1}, data.normalizeXPathExpressionToIdArray(
				new ElementPathExpression("Location[@id='" + second + "']"), null));
		assertEquals(ElementPathExpression.create(Aggregate.get(data, "Location", new int[] {1}), true).toString(),
				"Location[@id='" + second + "']");
	}

	@Test
	public void newIdsDoNotRepeatIdsOfAReplacedDocument() throws Exception {
		APDataCollection data = policy();
		// One id is generated before the document is replaced; the next one must be 8, past the id
		// 7 already in the new document.
		data.generateUID();
		data.setDocument(new SAXBuilder().build(new StringReader("<TestPolicy><Location id='7'/></TestPolicy>")));

		assertEquals("8", data.generateUID());
	}

	@Test
	public void pathVariablesAreResolved() {
		APDataCollection data = policy();
		data.setFieldValue("Location.@id", new int[] {0}, "L1");
		data.setFieldValue("Location.@id", new int[] {1}, "L2");
		data.setFieldValue("PolicyNumber", "L2");

		XPathVariableSubstitutor substitutor = new XPathVariableSubstitutor(data, null);
		// {PolicyNumber} is replaced by that field's value, L2, giving a path that resolves to
		// Location 1.
		String path = substitutor.normalize("Location[@id='{PolicyNumber}']");
		assertEquals("Location[@id='L2']", path);
		assertFalse(substitutor.encounteredResolutionIssue());
		assertArrayEquals(new int[] {1}, data.normalizeXPathExpressionToIdArray(new ElementPathExpression(path), null));

		// No Location has a Name, so this variable cannot be resolved and the issue flag is set.
		substitutor.normalize("Location[@id='{Location.Name}']");
		assertTrue(substitutor.encounteredResolutionIssue());
		// The W3C form uses slashes and counts from 1, so the zero-based [2] becomes [3].
		assertEquals("Location/Building[3]/Addr", new ElementPathExpression("Location.Building[2].Addr").getW3CXPath());
	}

	@Test
	public void aDocumentIsWrittenAndReadBackUnchanged() throws Exception {
		APDataCollection data = policy();
		data.setFieldValue("PolicyNumber", "P<1> & \"2\"");
		data.setFieldValue("Location.Building.Addr", new int[] {0, 1}, "Elm");
		String xml = data.getXMLDocument();

		SAXBuilder builder = JDOMFactory.get().reserveSAXBuilder();
		Document read;
		// A builder reserved from JDOMFactory is handed back in finally, even when parsing fails.
		try {
			read = builder.build(new StringReader(xml));
		} finally {
			JDOMFactory.get().unreserveSAXBuilder(builder);
		}
		APDataCollection back = new APDataCollection("TestPolicy", read);
		// Writing, parsing and wrapping the document again must give the same text, with the
		// markup characters in PolicyNumber escaped and restored.
		assertEquals(xml, back.getXMLDocument());
		assertEquals("P<1> & \"2\"", back.getFieldValue("PolicyNumber", null));
		assertEquals("Elm", back.getFieldValue("Location.Building.Addr", new int[] {0, 1}, null));

		data.commit();
		data.setFieldValue("PolicyNumber", "changed");
		// rollback returns to the state of the last commit, so the change made after it is undone.
		data.rollback();
		assertEquals(xml, data.getXMLDocument());
	}
}
