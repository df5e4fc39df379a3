/*
 * Loads a small properties text into the shared AppProperties once, then checks how lookups
 * behave: defaults for missing keys, ${...} substitution at read time, splitting into tokens,
 * prefixed lookups in order, appending and template substitution from a map. Every key begins with
 * apt. so the loaded values don't collide with the program's own.
 */
package com.quatator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppPropertiesTest {

	private static final AppProperties PROPS = AppProperties.getAppProperties();

	@BeforeClass
	public static void load() throws Exception {
		// apt.url names apt.path, which is defined after it; the reference still resolves because
		// substitution happens at lookup, not at load.
		String text = "apt.host=example\n" + "apt.url=http://${apt.host}/${apt.path}\n" + "apt.path=app\n"
				+ "apt.list= a ; b;;c \n" + "apt.flag=TRUE\n" + "apt.number=42\n" + "TRAN.apt.cls=tran\n"
				+ "application.apt.cls=app\n";
		// Encoded as ISO-8859-1, the character set of Java properties files.
		AppProperties.loadApplicationPropertiesFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)),
				true, "test");
	}

	@Test
	public void defaultsApplyOnlyToMissingProperties() {
		assertEquals("example", PROPS.getStringProperty("apt.host", "other"));
		assertEquals("other", PROPS.getStringProperty("apt.missing", "other"));
		assertNull(PROPS.getStringProperty("apt.missing"));
		assertEquals(42, PROPS.getIntProperty("apt.number", 7));
		assertEquals(7, PROPS.getIntProperty("apt.missing", 7));
		assertTrue(PROPS.getTrueFalseBooleanProperty("apt.flag", false));
		assertTrue(PROPS.getTrueFalseBooleanProperty("apt.missing", true));
		// "yes" is not read as true; here the default false is returned.
		assertFalse(AppProperties.determineTrueFalseValue("yes", false));
	}

	@Test
	public void referencesToOtherPropertiesAreSubstituted() {
		assertEquals("http://example/app", PROPS.getStringProperty("apt.url"));
		// With substitution turned off by the false, the raw text with its ${...} references comes
		// back.
		assertEquals("http://${apt.host}/${apt.path}", PROPS.getStringProperty("apt.url", false, null));
	}

	@Test
	public void tokensAreSplitTrimmedAndModifiable() {
		// " a ; b;;c " is split on ';', each token trimmed and the empty token between the two
		// semicolons dropped.
		assertEquals(Arrays.asList("a", "b", "c"), PROPS.getPropertyAsTokens("apt.list"));
		assertEquals(Arrays.asList("x", "y"), PROPS.getPropertyAsTokens("apt.missing", "x;y", true));
		// A missing property with a null default yields an empty list, not null.
		assertTrue(PROPS.getPropertyAsTokens("apt.missing", null, false).isEmpty());
		PROPS.getPropertyAsTokens("apt.list").remove("a");
		// Removing from a returned list doesn't change what the next call returns: it still holds
		// three tokens.
		assertEquals(3, PROPS.getPropertyAsTokens("apt.list").size());
	}

	@Test
	public void prefixesAreSearchedInOrderBeforeTheDefault() {
		// Prefixed keys are tried in the order given, then the default; TRAN.apt.cls is found
		// first, and no unprefixed apt.cls exists.
		assertEquals("tran", PROPS.getStringProperty("apt.cls", "dflt", "TRAN", "LOB", "application"));
		assertEquals("app", PROPS.getStringProperty("apt.cls", "dflt", "OTHER", "LOB", "application"));
		assertEquals("dflt", PROPS.getStringProperty("apt.cls", "dflt", "OTHER"));
	}

	@Test
	public void appendedValuesBecomeTokens() {
		// Set to empty first so the appended values start from nothing and no empty leading token
		// appears.
		PROPS.setProperty("apt.appended", "", false);
		PROPS.setProperty("apt.appended", "one", true);
		PROPS.setProperty("apt.appended", "two", true);
		assertEquals(Arrays.asList("one", "two"), PROPS.getPropertyAsTokens("apt.appended"));
	}

	@Test
	public void templateVariablesComeFromTheMapThenFromProperties() {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("tableName", "work_item");
		// ${apt.host} comes from the properties, ${tableName} from the map, and an unknown name is
		// left as written.
		assertEquals("select * from example_work_item where ${unknown}",
				AppProperties.checkForSubstitutions("select * from ${apt.host}_${tableName} where ${unknown}", vars));
		assertNull(AppProperties.checkForSubstitutions(null, vars));
	}
}
