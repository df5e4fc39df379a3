/*
 * Exercises the product REST endpoints as a signed-in user. It follows the transaction list down
 * to a page's fields and an option list, reads the stored artifacts of the sample product, checks
 * that invalid product creations are refused, and checks the ZIP export. One browser session is
 * set up once in start and shared by all tests, which rely on the SAMPLE transaction and the
 * sample product being present. results asserts the HTTP status and unwraps the JSON envelope, and
 * named picks an array entry by a key's value. Each test therefore follows the links the API
 * returns rather than building those paths itself.
 */
package com.quatator.api.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product definitions through the REST API: /api/products (transactions, pages, option lists as
 * the pages use them) and /api/resources (products and their artifacts).
 */
public class ProductResourceTest {

	/**
	 * Shared by every test; start fills both before any test runs, and the browser carries the
	 * sign-in and the CSRF token of the page it last followed.
	 */
	private static WebAppTestSupport app;
	private static WebAppTestSupport.Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("apiAgent", "api-Pw1");
		browser = app.browser();
		browser.signIn("apiAgent", "api-Pw1");
		// a page with a form, for the CSRF token of later changes
		browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
	}

	/**
	 * On 200 it returns response.results; on any other status it returns the response object
	 * itself, where error fields such as status sit. A status mismatch fails with the whole reply
	 * as the message.
	 */
	private static JSONObject results(String path, int status) throws Exception {
		WebAppTestSupport.Reply reply = browser.get(path);
		assertEquals(reply.toString(), status, reply.status);
		JSONObject response = new JSONObject(reply.body).getJSONObject("response");
		return status == 200 ? response.getJSONObject("results") : response;
	}

	/**
	 * optString gives an empty string for an absent key, so entries lacking the key never match a
	 * non-empty value. The first match wins, and no match fails the test, listing the array.
	 */
	private static JSONObject named(JSONArray items, String key, String value) {
		for (int ix = 0; ix < items.length(); ix++) {
			if (value.equals(items.getJSONObject(ix).optString(key))) {
				return items.getJSONObject(ix);
			}
		}
		throw new AssertionError(value + " not in " + items);
	}

	@Test
	public void transactionLeadsToItsPagesAndTheirOptionLists() throws Exception {
		JSONObject transaction = named(results("/api/products/transactions", 200).getJSONArray("transactions"), "lobCode", "SAMPLE");
		String pageLink = named(transaction.getJSONArray("pages"), "name", "applicant").getJSONObject("link").getString("href");
		// Only the first section is searched, so applicantName and applicantState must both be in
		// the applicant page's first section.
		JSONArray fields = results(pageLink, 200).getJSONObject("page").getJSONArray("sections").getJSONObject(0).getJSONArray("fields");
		assertEquals("Name", named(fields, "name", "applicantName").getString("label"));
		String listLink = named(fields, "name", "applicantState").getJSONArray("optionLists").getJSONObject(0).getJSONObject("link").getString("href");
		JSONArray options = results(listLink, 200).getJSONObject("optionList").getJSONArray("optionEntries");
		assertEquals("New York", named(options, "value", "NY").getString("displayText"));

		// An unknown transaction answers 404, and the envelope's status is 1.
		JSONObject missing = results("/api/products/transactions/nosuch", 404);
		assertEquals(1, missing.getInt("status"));
	}

	@Test
	public void productShowsItsArtifactsAsTheyAreStored() throws Exception {
		JSONObject product = results("/api/resources/products/sample", 200).getJSONArray("products").getJSONObject(0);
		JSONObject artifact = named(product.getJSONArray("artifacts"), "id", "sampleAssistantOptions");
		// the resource id is the one a change of the artifact sends back: the file in the product folder
		assertEquals("sampleAssistantOptions.xml", artifact.getString("resourceId"));
		// The artifact's own link with return_artifact_meta_data=true returns an artifact object
		// whose content is the stored file text.
		String content = results(artifact.getJSONObject("link").getString("href") + "?return_artifact_meta_data=true", 200)
				.getJSONObject("artifact").getString("content");
		assertTrue(content, content.contains("documentTypes"));
	}

	@Test
	public void productWithoutVersionOrTakenVersionIsRefused() throws Exception {
		// Changes carry the CSRF token in the query string, URL-encoded.
		String token = "?CSRF_TOKEN=" + URLEncoder.encode(browser.csrfToken(), "UTF-8");
		// Each row pairs a request body with a fragment the error body must contain: one row omits
		// the version, the other reuses type SAMPLE at version 1.0.
		String[][] refused = { { "{\"type\":\"EXTRA\",\"path\":\"products/extra\"}", "Version is required." },
				{ "{\"type\":\"SAMPLE\",\"version\":\"1.0\",\"path\":\"products/other\"}", "already exists" } };
		for (String[] product : refused) {
			WebAppTestSupport.Reply reply = browser.send("POST", "/api/resources/products" + token, "application/json", product[0].getBytes("UTF-8"));
			// Both refusals come back as status 500, not as a client error status.
			assertEquals(reply.toString(), 500, reply.status);
			assertTrue(reply.body, reply.body.contains(product[1]));
		}
		// Exactly one product is still listed afterwards, so neither refused request left a
		// product behind.
		assertEquals(1, results("/api/resources/products", 200).getJSONArray("products").length());
	}

	@Test
	public void productIsExportedAsArchiveWhenAnyTypeIsAccepted() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getBaseUrl() + "/api/resources/products/sample").openConnection();
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("apiAgent:api-Pw1".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/zip", connection.getContentType());
		List<String> names = new ArrayList<>();
		try (InputStream in = connection.getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// Entry names are normalised to forward slashes, so a path stored with backslashes
				// still matches the expected names.
				names.add(entry.getName().replace('\\', '/'));
			}
		}
		assertTrue(names.toString(), names.contains("productDatabase.xml") && names.contains("products/sample/sampleAssistant.xml"));
	}
}
