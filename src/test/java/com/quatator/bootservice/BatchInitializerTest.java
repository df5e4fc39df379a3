/*
 * Starts a BatchInitializer over a temporary folder that holds a database file with one product.
 * It checks that the returned product list and the ProductDefinitionsManager singleton both hold
 * that product. Shutdown runs in a finally block, so the started state is torn down even when an
 * assertion fails.
 */
package com.quatator.bootservice;

import static org.junit.Assert.assertEquals;

import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.resource.ResourceType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stand alone program's start (as the layout tester and the resource bundle generator start it).
 */
public class BatchInitializerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startupLoadsTheGivenProductDatabase() throws Exception {
		Files.write(new File(this.folder.getRoot(), "batchDatabase.xml").toPath(),
				"<products><product id='core' type='CORE' version='1.0' path='products/core' title='Core'/></products>"
						.getBytes(StandardCharsets.UTF_8));
		// The database file is named relative to the folder given first, so only its bare name is
		// passed here.
		BatchInitializer batchInitializer = new BatchInitializer(this.folder.getRoot().getPath(), null,
				Collections.singletonList(ResourceType.PDF), "batchDatabase.xml");
		try {
			Product[] products = batchInitializer.startup().getProducts();
			assertEquals(1, products.length);
			assertEquals("core", products[0].getId());
			assertEquals(1, ProductDefinitionsManager.get().getProducts().length);
		} finally {
			batchInitializer.shutdown();
		}
	}
}
