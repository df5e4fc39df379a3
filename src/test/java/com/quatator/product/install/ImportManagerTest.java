/*
 * Installs product archives built in memory into a temporary resources root that holds one AUTO
 * 1.0 product. Each archive carries a product database entry and one file. Install must refuse a
 * duplicate type and version, a product path that leaves the root, and an entry name that leaves
 * the archive's folder. assertUnchanged then checks the manager, the file on disk and the product
 * folder.
 */
package com.quatator.product.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.product.ProductDefinitionsManager;
import com.quatator.shared.APException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A product archive that would break the installed products, or write outside its folder, is
 * refused before anything changes.
 */
public class ImportManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProductDefinitionsManager pdm;

	@Before
	public void installOneProduct() throws Exception {
		Files.write(new File(folder.getRoot(), "productDatabase.xml").toPath(),
				"<products><product id='a' type='AUTO' version='1.0' path='products/auto'/></products>".getBytes(StandardCharsets.UTF_8));
		pdm = new ProductDefinitionsManager(folder.getRoot().getPath(), "productDatabase.xml");
	}

	/**
	 * Builds a zip of the product database entry, wrapped in products, followed by one small XML
	 * entry under the given name. Closing the ZipOutputStream finishes the archive before its
	 * bytes are read back.
	 */
	private static ZipInputStream archive(String products, String entry) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(InstallerConstants.PRODUCT_DATABASE_ENTRY));
			zip.write(("<products>" + products + "</products>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("<x/>".getBytes(StandardCharsets.UTF_8));
		}
		return new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private void assertUnchanged() throws Exception {
		// Both the live manager and a new read of the file must still list one product, and the
		// refused product's folder must not exist.
		assertEquals(1, pdm.getProducts().length);
		assertEquals(1, new ProductDefinitionsManager(folder.getRoot().getPath(), "productDatabase.xml").getProducts().length);
		assertFalse(new File(folder.getRoot(), "products/auto2").exists());
	}

	@Test
	public void conflictingOrEscapingArchiveRefused() throws Exception {
		ImportManager importManager = new ImportManager(folder.getRoot(), pdm, 7);
		try {
			importManager.install(archive("<product type='AUTO' version='1.0' path='products/auto2'/>", "products/auto2/a.xml"));
			fail("a second AUTO 1.0 was installed");
		} catch (APException expected) {
			// The refusal is recorded in the auditor as well as thrown.
			assertTrue(importManager.getAuditor().hasErrors());
		}
		assertUnchanged();
		try {
			// The path ../home resolves outside the resources root.
			importManager.install(archive("<product type='HOME' version='1.0' path='../home'/>", "home/a.xml"));
			fail("a product outside the resources root was installed");
		} catch (APException expected) {
			// refused
		}
		try {
			// An entry whose name climbs out with ../.. is refused with IOException, not
			// APException.
			importManager.install(archive("<product type='HOME' version='1.0' path='products/auto2'/>", "../../evil.xml"));
			fail("an entry outside the archive folder was written");
		} catch (IOException expected) {
			// refused
		}
		assertUnchanged();
	}
}
