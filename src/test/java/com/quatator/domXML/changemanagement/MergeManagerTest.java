/*
 * Compares two parsed ACORD trees with MergeManager.compare under the "NoSchema" argument and
 * checks the modification records it returns. Each ModInfo is turned into an "actionCode path"
 * string, so the expected changes can be looked up with contains in any order.
 */
package com.quatator.domXML.changemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;

public class MergeManagerTest {

	private static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	private static List<String> describe(List<ModInfo> modInfos) {
		List<String> described = new ArrayList<String>();
		for (ModInfo modInfo : modInfos) {
			described.add(modInfo.getActionCode() + " " + modInfo.getPath());
		}
		return described;
	}

	@Test
	public void recordsAddedChangedDeletedAndMovedElements() throws Exception {
		Element before = parse("<ACORD><Veh id='V1'><Make>Ford</Make></Veh><Veh id='V2'><Make>VW</Make></Veh>"
				+ "<Loc id='L1'><Sub id='S1'/></Loc><Loc id='L2'/></ACORD>");
		Element after = parse("<ACORD><Veh id='V1' saved='true'><Make>Fiat</Make></Veh><Veh id='V3'><Make>BMW</Make></Veh>"
				+ "<Loc id='L1'/><Loc id='L2'><Sub id='S1'/></Loc></ACORD>");

		List<String> modInfos = describe(MergeManager.compare(before, after, "NoSchema"));

		// Four records: the Make text under V1 changed (code 2), V3 added (1), V2 deleted (4), and
		// S1 moved from L1 to L2 (16). The size check shows that the new saved attribute on V1
		// adds no record of its own.
		assertEquals(4, modInfos.size());
		assertTrue(modInfos.contains("2 Veh[@id='V1'].Make[0]"));
		assertTrue(modInfos.contains("1 Veh[@id='V3']"));
		assertTrue(modInfos.contains("4 Veh[@id='V2']"));
		assertTrue(modInfos.contains("16 Loc[@id='L2'].Sub[@id='S1']"));
		}
}
