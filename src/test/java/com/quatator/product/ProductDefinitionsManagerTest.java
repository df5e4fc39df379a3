/*
 * Exercises ProductDefinitionsManager on a product database written to a temporary folder before
 * each test. It holds one shared CORE product and two AUTO versions, each depending on CORE 1.0.
 * Lookups go by a VersionKey of type and version. Changes made through createProduct, addProduct
 * and commit are written back to the same file and checked by reading it with a new manager.
 */
package com.quatator.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.quatator.resource.ResourceException;
import com.quatator.version.VersionNumber;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductDefinitionsManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProductDefinitionsManager manager;

	@Before
	public void writeProductDatabase() throws Exception {
		String xml = "<products>"
				+ "<product id='core' type='CORE' version='1.0' path='products/core' title='Core' shared='true'/>"
				+ "<product id='auto1' type='AUTO' version='1.0' path='products/auto1' title='Auto'>"
				+ "<dependency id='d1' productRefType='CORE' version='1.0'/></product>"
				+ "<product id='auto2' type='AUTO' version='1.2' path='products/auto2' title='Auto'>"
				+ "<dependency id='d2' productRefType='CORE' version='1.0'/></product>"
				+ "</products>";
		Files.write(new File(this.folder.getRoot(), "productDatabase.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		this.manager = new ProductDefinitionsManager(this.folder.getRoot().getPath(), "productDatabase.xml");
	}

	@Test
	public void productFoundByTypeAndVersion() throws Exception {
		// Lookup of 1.2.0 still finds the product at 1.2.
		assertEquals("auto1", this.manager.getProduct(new VersionKey("AUTO", new VersionNumber("1.0")), true).getId());
		assertEquals("auto2", this.manager.getProduct(new VersionKey("AUTO", new VersionNumber("1.2.0")), true).getId());
		// UNKNOWN picks the higher AUTO version, 1.2.
		assertEquals("auto2", this.manager.getProduct(new VersionKey("AUTO", VersionNumber.UNKNOWN), true).getId());
		// The second argument decides what a miss does: false returns null, and true throws
		// ResourceException.
		assertNull(this.manager.getProduct(new VersionKey("AUTO", new VersionNumber("2.0")), false));
		try {
			this.manager.getProduct(new VersionKey("HOME", new VersionNumber("1.0")), true);
			fail("a missing product must be reported");
		} catch (ResourceException expected) {
			// reported
		}
		// A path with a trailing slash still finds its product.
		assertEquals("auto1", this.manager.getProductByPath("products/auto1/").getId());
	}

	@Test
	public void dependenciesResolvedAndProductsSurviveCommit() throws Exception {
		Product auto = this.manager.getProduct(new VersionKey("AUTO", new VersionNumber("1.2")), true);
		Product core = this.manager.getProduct(new VersionKey("CORE", new VersionNumber("1.0")), true);
		// The product comes first, then its dependency.
		assertArrayEquals(new Product[] { auto, core }, auto.getSelfAndAllDependencies());

		Product home = this.manager.createProduct();
		home.setType("HOME");
		home.setVersion(new VersionNumber("3.1"));
		home.setPath("products/home");
		// The id of home is never set here, yet the reread manager finds it under that id.
		this.manager.addProduct(home);
		this.manager.commit();

		ProductDefinitionsManager reread = new ProductDefinitionsManager(this.folder.getRoot().getPath(), "productDatabase.xml");
		// Three products written in setup, plus home.
		assertEquals(4, reread.getProducts().length);
		assertEquals(home.getId(), reread.getProduct(new VersionKey("HOME", new VersionNumber("3.1")), true).getId());
		// Dependencies survive the rewrite: auto1's first dependency still resolves to the CORE
		// product.
		assertEquals("CORE", reread.getProduct(new VersionKey("AUTO", new VersionNumber("1.0")), true)
				.getDependencies()[0].getDependentProduct().getType());
	}
}
