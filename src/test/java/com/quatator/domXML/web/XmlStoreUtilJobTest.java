/*
 * Creates a work item through the web application, then runs UpdateXmlStoreUtil and
 * DisplayXmlStoreUtil as separate JVMs on it and checks the stored XML they write out. The run
 * helper builds each command line and fails the test on a nonzero exit. The test passes a copied
 * properties file next to an environment file that carries the database settings read from this
 * JVM's AppProperties.
 */
package com.quatator.domXML.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools on the stored data of a work item, run as the README runs them (java in
 * src/main/webapp, -Dquatator.env=local): the main properties file lacks the database settings,
 * which come from its environment file framework_local.properties, as start.sh writes it.
 */
public class XmlStoreUtilJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String run(Class<?> main, String... args) throws Exception {
		// The first five slots hold the running JVM's java binary, the environment switch, the
		// classpath option and its value, and the main class; the caller's arguments fill the
		// rest.
		String[] command = new String[5 + args.length];
		System.arraycopy(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dquatator.env=local",
				"-cp", System.getProperty("java.class.path"), main.getName() }, 0, command, 0, 5);
		System.arraycopy(args, 0, command, 5, args.length);
		File output = folder.newFile();
		// stderr joins stdout in the temporary file, so the file holds everything the tool
		// printed.
		Process process = new ProcessBuilder(command).directory(new File("src/main/webapp")).redirectErrorStream(true)
				.redirectOutput(output).start();
		int status = process.waitFor();
		String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// The whole output serves as the failure message, so a nonzero exit shows what the tool
		// printed.
		assertEquals(text, 0, status);
		return text;
	}

	@Test
	public void storedDataIsUpdatedAndDisplayedWithTheProgramsSettings() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("xmlstore1", "Xml-store-1");
		Browser browser = app.browser();
		browser.signIn("xmlstore1", "Xml-store-1");
		Reply page = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		// The work item id comes from the hidden WORKITEMID field of the followed page.
		Matcher id = Pattern.compile("name=\"WORKITEMID\" value=\"(\\d+)\"").matcher(page.body);
		assertTrue(page.body, id.find());
		browser.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "WORKITEMID",
				id.group(1), "HASH", "0", "applicantName", "Ann Tool");

		File properties = new File(folder.getRoot(), "framework.properties");
		Files.copy(new File("src/main/webapp/WEB-INF/framework.properties").toPath(), properties.toPath());
		AppProperties settings = AppProperties.getAppProperties();
		// The database settings are copied from this JVM's AppProperties into the environment
		// file. It is written in ISO-8859-1, the encoding that Properties uses when loading from a
		// stream.
		Files.write(new File(folder.getRoot(), "framework_local.properties").toPath(), ("database_url=" + settings.getStringProperty("database_url")
				+ "\ndatabase_username=" + settings.getStringProperty("database_username") + "\ndatabase_password="
				+ settings.getStringProperty("database_password") + "\n").getBytes(StandardCharsets.ISO_8859_1));
		File xml = new File(folder.getRoot(), "work-item.xml");

		String updated = run(UpdateXmlStoreUtil.class, "-id", id.group(1), "-o", xml.getPath(), "-app_prop", properties.getPath());
		assertTrue(updated, updated.contains("Updated Database"));
		// Deleting the update tool's output first means the later read sees only what the display
		// tool wrote.
		xml.delete();
		String shown = run(DisplayXmlStoreUtil.class, "-id", id.group(1), "-o", xml.getPath(), "-app_prop", properties.getPath());
		String stored = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// The fixed request date and the posted applicant name must both be present in the stored
		// document.
		assertTrue(shown, stored.contains("<TransactionRequestDt>05/25/2005</TransactionRequestDt>") && stored.contains("<Name>Ann Tool</Name>"));
	}
}
