/*
 * Drives the web installer end to end through the shared WebAppTestSupport instance. start
 * snapshots the product database, and restore puts back the installer switch, that file and the
 * installed folder. The single test builds zip archives in memory and sends them through a
 * hand-made multipart POST. It then reads the products back through the REST resource as a zip.
 * The test first checks that the installer page and an upload show nothing, and only then sets
 * web_installer_enabled to true. exportedEntries uses basic authentication to list the names in
 * the export archive.
 */
package com.quatator.product.install.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The installer takes a product archive in; the REST resource gives the products out as one.
 */
public class InstallServletTest {

	/**
	 * Product that installs cleanly; archive takes its id from the text after the nine-character
	 * prefix "products/", here installtest.
	 */
	private static final String PRODUCT = "products/installtest";

	/**
	 * Product whose archive names a dependency that cannot be met, so its install fails and its
	 * folder must not remain.
	 */
	private static final String FAILED = "products/installfail";

	private static WebAppTestSupport app;

	/**
	 * Context folder of the web application, where the installer writes productDatabase.xml and
	 * the product folders.
	 */
	private static File root;

	/**
	 * Bytes of productDatabase.xml as they were before any install; restore writes them back.
	 */
	private static byte[] productDatabase;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		root = new File(AppProperties.getContextPath());
		// Taken before the test runs, so everything the test installs can be undone afterwards.
		productDatabase = Files.readAllBytes(new File(root, "productDatabase.xml").toPath());
	}

	@AfterClass
	public static void restore() throws Exception {
		// Turns the installer back off so later test classes see it disabled again.
		AppProperties.getAppProperties().setProperty("web_installer_enabled", "false", false);
		Files.write(new File(root, "productDatabase.xml").toPath(), productDatabase);
		Files.deleteIfExists(new File(root, PRODUCT + "/readme.txt").toPath());
		// A folder can only be deleted once it is empty, so the readme goes first; deleteIfExists
		// stays quiet when the install never happened.
		Files.deleteIfExists(new File(root, PRODUCT).toPath());
		// Reloads the definitions from the restored file, so the test product no longer resolves.
		ProductDefinitionsManager.get().refresh();
	}

	/**
	 * Sends the archive as a single multipart/form-data part named product with file name p.zip,
	 * delimited by b0undary. The CRLF before the closing delimiter belongs to the delimiter, not
	 * to the zip bytes.
	 */
	private static Reply upload(Browser browser, byte[] file) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"product\"; filename=\"p.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(file);
		body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.US_ASCII));
		return browser.send("POST", "/InstallServlet?type=import&page=installTemplates", "multipart/form-data; boundary=b0undary",
				body.toByteArray());
	}

	/**
	 * Builds a zip with a productDatabase.xml that describes one product, plus a readme under that
	 * product's path. For PRODUCT the id is installtest and the type is INSTALLTEST. The
	 * dependency text is placed verbatim inside the product element and is empty for a plain
	 * product. path must start with "products/", or substring(9) gives the wrong id.
	 */
	private static byte[] archive(String path, String dependency) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("productDatabase.xml"));
			zip.write(("<products><product id='" + path.substring(9) + "' type='" + path.substring(9).toUpperCase() + "' version='1.0' path='"
					+ path + "' title='Install test'>" + dependency + "</product></products>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry(path + "/readme.txt"));
			zip.write("installed".getBytes(StandardCharsets.UTF_8));
		}
		// The try block has already closed the zip stream, which finishes the archive; bytes taken
		// before that would not form a complete zip.
		return bytes.toByteArray();
	}

	/**
	 * Creates user install1 and requests the products resource as application/zip with basic
	 * credentials. It checks for status 200 before reading, then collects every entry name of the
	 * returned archive.
	 */
	private static Set<String> exportedEntries() throws Exception {
		app.createUser("install1", "install-Pw1");
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getBaseUrl() + "/api/resources/products").openConnection();
		// Basic authentication sends base64 of login:password.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("install1:install-Pw1".getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Accept", "application/zip");
		assertEquals(200, connection.getResponseCode());
		Set<String> entries = new HashSet<String>();
		try (InputStream in = connection.getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
			// getNextEntry returns null after the last entry, which ends the loop.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		return entries;
	}

	@Test
	public void productArchiveImportedAndExported() throws Exception {
		Browser browser = app.browser();
		// With the installer still off, neither the installer page nor an upload may show the
		// product.
		assertFalse(browser.get("/InstallServlet").body.contains("Installer, version"));
		assertFalse(upload(browser, archive(PRODUCT, "")).body.contains("Install test"));

		// Switched on at run time; restore switches it off again.
		AppProperties.getAppProperties().setProperty("web_installer_enabled", "true", false);
		Reply reply = upload(browser, archive(PRODUCT, ""));
		assertEquals(reply.toString(), 200, reply.status);
		assertTrue(reply.body, reply.body.contains("Install test"));
		assertTrue(new File(root, PRODUCT + "/readme.txt").isFile());
		// INSTALLTEST is the upper-cased id that archive writes as the type.
		assertEquals("INSTALLTEST", ProductDefinitionsManager.get().getProductByPath(PRODUCT).getType());
		File temp = new File(System.getProperty("java.io.tmpdir"));
		// Counts the products-* archives in the temp folder before the export, so the count
		// afterwards shows the archive sent by the export was deleted.
		int archives = temp.list((folder, name) -> name.startsWith("products-")).length;
		assertTrue(exportedEntries().contains(PRODUCT + "/readme.txt"));
		assertEquals("the sent export archive is removed", archives, temp.list((folder, name) -> name.startsWith("products-")).length);

		// The dependency names a product type NOSUCH that is not installed, so the install should
		// fail. The reply is not checked, only that neither the folder nor the definition remains.
		upload(browser, archive(FAILED, "<dependency productRefType='NOSUCH' version='1.0'/>"));
		assertFalse("the folder of a failed install is removed", new File(root, FAILED).exists());
		assertNull(ProductDefinitionsManager.get().getProductByPath(FAILED));
	}
}
