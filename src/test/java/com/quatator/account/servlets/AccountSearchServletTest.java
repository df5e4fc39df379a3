/*
 * Indexes accounts directly through the account lookup provider, commits the "account" index so
 * they can be searched, then queries /AccountSearchServlet as a signed-in user. start indexes
 * three accounts and signs in the browser that every test shares; the umlaut test adds a fourth
 * account to the same index. type=SEARCH answers a page, and type=AUTOSEARCH answers JSON whose
 * docs the search helper returns.
 */
package com.quatator.account.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.impl.Account;
import com.quatator.account.model.IAccount;
import com.quatator.id.Id;
import com.quatator.solr.manager.SolrManager;

import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Accounts indexed as the program indexes a saved account, then found by the account search the
 * account pages call (AccountSearchServlet).
 */
public class AccountSearchServletTest {

	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		// Each row gives the id, name, type and number. "lee" matches the first two names but not
		// Northwind, and the types P and C let a type filter keep just one of them.
		String[][] accounts = { { "8001", "Harbor Lee", "P", "A-100" }, { "8002", "Lee Marine Supply", "C", "A-200" },
				{ "8003", "Northwind", "C", "A-300" } };
		try (Connection connection = app.connect()) {
			for (String[] values : accounts) {
				Account account = new Account();
				account.setWorkItemId(new Id(Integer.valueOf(values[0])));
				account.setEntityName(values[1]);
				// valueOf needs the exact constant name; a letter that is no constant throws
				// IllegalArgumentException.
				account.setAccountType(IAccount.AccountType.valueOf(values[2]));
				account.setAccountNumber(values[3]);
				account.setUserGroupId(new Id(1));
				AccountRelationshipManager.getAccountLookupProvider().indexAccount(connection, account);
			}
		}
		// Documents only become searchable after the commit, so it must come before any search.
		SolrManager.getSolrManager().commit("account");
		app.createUser("accountagent", "Account-pass-1");
		browser = app.browser();
		browser.signIn("accountagent", "Account-pass-1");
	}

	private static JSONArray search(String parameters) throws Exception {
		Reply reply = browser.get("/AccountSearchServlet?" + parameters);
		assertEquals(reply.toString(), 200, reply.status);
		// Fails with the whole reply unless the status is 200, then returns the response's docs
		// array.
		return new JSONObject(reply.body).getJSONObject("response").getJSONArray("docs");
	}

	@Test
	public void searchShowsTheAccountsFound() throws Exception {
		Reply page = browser.get("/AccountSearchServlet?type=SEARCH&value=lee");
		assertEquals(page.toString(), 200, page.status);
		// Both names holding "lee" must be shown, and Northwind must not.
		assertTrue(page.body, page.body.contains("Harbor Lee") && page.body.contains("Lee Marine Supply") && !page.body.contains("Northwind"));
	}

	@Test
	public void autoSearchFindsAccountsByName() throws Exception {
		// Sorted by entity_name ascending, "Harbor Lee" comes before "Lee Marine Supply", so the
		// second doc carries A-200.
		JSONArray docs = search("type=AUTOSEARCH&value=lee&sort=entity_name+asc");
		assertEquals(2, docs.length());
		assertEquals("Harbor Lee", docs.getJSONObject(0).getString("entity_name"));
		assertEquals("A-200", docs.getJSONObject(1).getString("account_number"));
	}

	@Test
	public void accountTypeNarrowsTheSearch() throws Exception {
		// account_type=C drops Harbor Lee (type P), leaving only 8002.
		JSONArray docs = search("type=AUTOSEARCH&value=lee&account_type=C");
		assertEquals(1, docs.length());
		assertEquals("8002", docs.getJSONObject(0).getString("id"));
	}

	@Test
	public void searchWithoutCriteriaShowsEveryAccount() throws Exception {
		// With no value, the page must list the accounts whether or not their names share a word.
		Reply page = browser.get("/AccountSearchServlet?type=SEARCH");
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.contains("Harbor Lee") && page.body.contains("Northwind"));
	}

	@Test
	public void autoSearchFindsANameWithAnUmlaut() throws Exception {
		Account account = new Account();
		account.setWorkItemId(new Id(8004));
		account.setEntityName("M\u00fcller Bakery");
		account.setAccountType(IAccount.AccountType.C);
		account.setAccountNumber("A-400");
		account.setUserGroupId(new Id(1));
		try (Connection connection = WebAppTestSupport.get().connect()) {
			AccountRelationshipManager.getAccountLookupProvider().indexAccount(connection, account);
		}
		SolrManager.getSolrManager().commit("account");
		// The value is the UTF-8 form of "Müller" percent-encoded (ü is the bytes C3 BC), so only
		// 8004 may match.
		JSONArray docs = search("type=AUTOSEARCH&value=M%C3%BCller");
		assertEquals(1, docs.length());
		assertEquals("8004", docs.getJSONObject(0).getString("id"));
	}
}
