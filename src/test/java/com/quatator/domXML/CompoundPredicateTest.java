/*
 * Parses a small work item action definition and queries it through APDataCollection to check that
 * a predicate joining attribute tests with && selects an element only when each of its tests
 * holds.
 */
package com.quatator.domXML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom2.input.SAXBuilder;
import org.junit.Test;

/**
 * Predicates joined by && (as the work item action resolver writes them): an element matches only
 * when every part matches.
 */
public class CompoundPredicateTest {

	@Test
	public void everyPartOfACompoundPredicateMustMatch() throws Exception {
		APDataCollection actions = new APDataCollection("workItemActionDefinition", new SAXBuilder().build(new StringReader(
				"<workItemActionDefinition><workItemAction>"
						+ "<when workItemType='regular | new_business' status='1' isOwner='false' openMode='summaryOnly'/>"
						+ "<when workItemType='regular | new_business' status='1' isOwner='true' openMode='editMode'/>"
						+ "</workItemAction></workItemActionDefinition>")));
		// The two when elements differ only in isOwner, so this predicate picks the second one.
		// The workItemType part repeats that attribute's whole value, including the '|', so both
		// elements pass that part.
		String owner = "workItemAction.when[@workItemType='regular | new_business' && @status='1' && @isOwner='true']";
		assertTrue(actions.exists(owner));
		assertEquals("editMode", actions.getFieldValue(owner + ".@openMode", null));
		// Both elements have status 1, so the status='2' part fails for each of them even though
		// the type part matches.
		assertFalse(actions.exists("workItemAction.when[@workItemType='regular | new_business' && @status='2']"));
	}
}
