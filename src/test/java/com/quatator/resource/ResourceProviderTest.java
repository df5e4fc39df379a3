/*
 * Checks the index mapping provider against a product database written to a temporary folder for
 * each test. install writes a productDatabase.xml with one CORE product whose
 * INDEX_MAPPING_DEFINITION artifact names a mapping file. It then makes a manager on that folder
 * the singleton the provider reads. Each test writes its mapping file, if any, then calls install,
 * then asks a new provider for a key. resetProducts clears the singleton after each test, so no
 * later test sees the temporary folder.
 */
package com.quatator.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.product.ProductDefinitionsManager;
import com.quatator.searchindex.CompiledIndexMapping;
import com.quatator.searchindex.ISearchIndexMapping;
import com.quatator.searchindex.IndexMappingResourceProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A resource of a product is found by its type and key, compiled once and kept; a missing
 * resource is reported.
 */
public class ResourceProviderTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetProducts() {
		ProductDefinitionsManager.setSingleton(null);
	}

	/**
	 * The resourceId is given without the product path core, yet the file is written as
	 * core/mapping.xml, so the provider resolves it under the product's path.
	 */
	private void install(String mappingFile) throws Exception {
		write("productDatabase.xml", "<products><product id='p1' type='CORE' version='2.0' path='core'>"
				+ "<artifact id='a1' type='INDEX_MAPPING_DEFINITION' resourceId='" + mappingFile + "'/></product></products>");
		ProductDefinitionsManager.setSingleton(new ProductDefinitionsManager(this.folder.getRoot().getPath(), "productDatabase.xml"));
	}

	private void write(String path, String content) throws IOException {
		File file = new File(this.folder.getRoot(), path);
		// Creates parent folders such as core first, which Files.write does not do.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void resourceIsFoundCompiledAndCachedByKeyAndType() throws Exception {
		// Maps the field status_cd to the index field status for the index named worklist, the key
		// looked up below.
		write("core/mapping.xml", "<indexMapping index='worklist'><field name='status_cd' type='STATUS' indexFieldName='status'/></indexMapping>");
		install("mapping.xml");
		IndexMappingResourceProvider provider = new IndexMappingResourceProvider();

		ISearchIndexMapping mapping = provider.getIndexMappingResource("worklist");

		assertTrue(mapping instanceof CompiledIndexMapping);
		assertEquals("status", mapping.getField("status_cd").getIndexFieldName());
		// The second lookup returns the very same object, so the compiled mapping is cached and
		// not built again.
		assertSame(mapping, provider.getIndexMappingResource("worklist"));
		CompiledIndexMapping compiled = (CompiledIndexMapping) mapping;
		// Version 2.0 comes from the product element, not from the mapping file.
		assertEquals("2.0", compiled.getResource().getVersionNumber().toString());
		assertNotNull(provider.getRelatedArtifact(compiled.getResource()));
		// The cache key is built from the index name alone.
		assertSame(mapping, provider.getCompiledResourceEntities().get(ResourceEntityKey.create("worklist")));
	}

	@Test
	public void unknownKeyIsReported() throws Exception {
		// A mapping exists only for worklist, so the key account has no resource.
		write("core/mapping.xml", "<indexMapping index='worklist'/>");
		install("mapping.xml");
		try {
			new IndexMappingResourceProvider().getIndexMappingResource("account");
			fail("an unknown index mapping must be reported");
		} catch (ResourceException expected) {
			assertTrue(expected.getMessage().contains("account"));
		}
	}

	@Test
	public void missingFileIsReported() throws Exception {
		// The artifact names absent.xml, which is never written.
		install("absent.xml");
		try {
			new IndexMappingResourceProvider().getIndexMappingResource("worklist");
			fail("a resource whose file is missing must be reported");
		} catch (ResourceException expected) {
			assertTrue(expected.getMessage().contains("absent.xml"));
		}
	}
}
