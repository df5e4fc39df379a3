package com.quatator.product;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The product database that ships with the program names only artifacts whose files exist and
 * read in the format of their type (XML types parse), and holds the sample transaction.
 */
public class ShippedProductsTest {

	@Test
	public void everyShippedArtifactReads() throws Exception {
		ProductDefinitionsManager manager = new ProductDefinitionsManager("src/main/webapp", "productDatabase.xml");
		Product[] products = manager.getProducts();
		assertTrue(products.length > 0);
		for (Product product : products) {
			for (Artifact artifact : product.getArtifacts()) {
				assertTrue(artifact + " exists", artifact.getFile().isFile());
				assertNotNull(artifact.toString(), artifact.getMetaData());
			}
		}
		assertTrue(manager.getArtifacts(com.quatator.resource.ResourceType.TDF).length > 0);
	}
}
