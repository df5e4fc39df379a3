/*
 * Writes a base, a French and a Canadian French properties file for the Greetings bundle into a
 * temporary folder and points ResourceBundleManager's directory property at it. It then checks
 * lookups in the locale that LocaleStore holds for the thread. writeBundle runs before each test
 * and reset after it, clearing both the locale and the directory property.
 */
package com.quatator.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBundleManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void writeBundle() throws IOException {
		write("Greetings.properties", "greeting", "Hello {0}, you have {1} new items", "farewell", "Goodbye",
				"only.base", "base");
		write("Greetings_fr.properties", "greeting", "Bonjour {0}, vous avez {1} nouveaux éléments", "farewell", "Au revoir");
		write("Greetings_fr_CA.properties", "farewell", "Bonne journée");
		// The directory is set only after the files exist and before any lookup, so the bundle is
		// read from this folder.
		AppProperties.getAppProperties().setProperty(ResourceBundleManager.RESOURCE_BUNDLE_DIRECTORY_PROPERTY,
				this.folder.getRoot().getAbsolutePath(), false);
	}

	@After
	public void reset() {
		LocaleStore.setLocale(null);
		// The locale and the directory are both shared state, so resetting them keeps this test's
		// values away from other tests.
		AppProperties.getAppProperties().setProperty(ResourceBundleManager.RESOURCE_BUNDLE_DIRECTORY_PROPERTY, "", false);
	}

	private void write(String fileName, String... keysAndValues) throws IOException {
		Properties properties = new Properties();
		for (int ix = 0; ix < keysAndValues.length; ix += 2) {
			properties.setProperty(keysAndValues[ix], keysAndValues[ix + 1]);
		}
		// Properties.store on a stream escapes characters above ~ as unicode escapes, so the
		// accented French values survive the file encoding.
		OutputStream out = new FileOutputStream(new File(this.folder.getRoot(), fileName));
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}

	@Test
	public void bundleStringWithArgumentsInTheThreadsLocale() {
		ResourceBundleName name = new ResourceBundleName("Greetings");
		LocaleStore.setLocale(Locale.ENGLISH);
		String template = ResourceBundleManager.get().getString(name, "greeting", null);
		// makeSubstitutions fills {0} and {1} in order with Ann and 3.
		assertEquals("Hello Ann, you have 3 new items", ResourceBundleStringUtils.makeSubstitutions(template, "Ann", 3));

		LocaleStore.setLocale(Locale.FRENCH);
		template = ResourceBundleManager.get().getString(name, "greeting", null);
		assertEquals("Bonjour Ann, vous avez 3 nouveaux éléments", ResourceBundleStringUtils.makeSubstitutions(template, "Ann", 3));
	}

	@Test
	public void localeFallsBackToLanguageThenBase() {
		ResourceBundleName name = new ResourceBundleName("Greetings");
		LocaleStore.setLocale(Locale.CANADA_FRENCH);
		// fr_CA has its own farewell, so it wins over fr's Au revoir.
		assertEquals("Bonne journée", ResourceBundleManager.get().getString(name, "farewell", null));
		// fr_CA lacks greeting, so the lookup falls back to the French file.
		assertEquals("Bonjour {0}, vous avez {1} nouveaux éléments", ResourceBundleManager.get().getString(name, "greeting", null));
		assertEquals("base", ResourceBundleManager.get().getString(name, "only.base", null));
		// missing is in no file, so getString returns the given default, while the bundle itself
		// returns null for it.
		assertEquals("fallback", ResourceBundleManager.get().getString(name, "missing", "fallback"));
		assertNull(ResourceBundleManager.get().getBundle(name).getString("missing"));

		LocaleStore.setLocale(Locale.GERMANY);
		// German has no file, so the base bundle answers rather than an error.
		assertEquals("Goodbye", ResourceBundleManager.get().getString(name, "farewell", null));
	}
}
