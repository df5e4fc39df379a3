/*
 * Runs BasicReferentialIntegrityManager's static passes over parsed ACORD trees and checks the
 * count each returns and the attributes left afterwards. One pass drops references to ids that no
 * element carries. The other renumbers ids to close gaps, and the references follow the new
 * values.
 */
package com.quatator.domXML.refintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;

public class BasicReferentialIntegrityManagerTest {

	private static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	public void removesDanglingReferencesOnly() throws Exception {
		Element root = parse("<ACORD><Veh id='V1'/><Drv VehRef='V2'/><Drv VehRef='V1'/><Loc VehRefs='V1 V9'/></ACORD>");

		// V2 and V9 have no element carrying them, so two references go: the whole VehRef
		// attribute of the first Drv, and only the V9 token of the space-separated VehRefs list.
		assertEquals(2, BasicReferentialIntegrityManager.removeDanglingReferences(root));

		assertNull(root.getChildren("Drv").get(0).getAttributeValue("VehRef"));
		assertEquals("V1", root.getChildren("Drv").get(1).getAttributeValue("VehRef"));
		assertEquals("V1", root.getChild("Loc").getAttributeValue("VehRefs"));
	}

	@Test
	public void closesIdGapsAndReferencesFollow() throws Exception {
		Element root = parse("<ACORD><Veh id='V1'/><Veh id='V3'/><Veh id='V4'/><Drv VehRef='V4'/><Loc id='L2' VehRefs='V3 V1'/></ACORD>");

		// The count of 3 matches the renumbered ids: V3 to V2, V4 to V3 and L2 to L1. The
		// reference V4 follows to V3, and "V3 V1" becomes "V2 V1" with its order kept.
		assertEquals(3, BasicReferentialIntegrityManager.closeIdGaps(root));

		assertEquals("V2", root.getChildren("Veh").get(1).getAttributeValue("id"));
		assertEquals("V3", root.getChild("Drv").getAttributeValue("VehRef"));
		assertEquals("L1", root.getChild("Loc").getAttributeValue("id"));
		assertEquals("V2 V1", root.getChild("Loc").getAttributeValue("VehRefs"));
	}

	@Test
	public void elementsSharingAnIdPrefixKeepDistinctIds() throws Exception {
		Element root = parse("<ACORD><Veh id='V2'/><Drv id='V3'/></ACORD>");

		BasicReferentialIntegrityManager.closeIdGaps(root);

		// V2 and V3 share the prefix V across two element names, so renumbering must not give both
		// elements the same value.
		assertNotEquals(root.getChild("Veh").getAttributeValue("id"), root.getChild("Drv").getAttributeValue("id"));
	}

	@Test
	public void leavesIdsAloneWhenAnIdIsDuplicated() throws Exception {
		Element root = parse("<ACORD><Veh id='V1'/><Veh id='V3'/><Drv id='V3'/></ACORD>");

		// V3 sits on two elements, so nothing is renumbered.
		assertEquals(0, BasicReferentialIntegrityManager.closeIdGaps(root));
	}
}
