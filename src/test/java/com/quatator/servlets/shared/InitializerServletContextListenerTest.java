package com.quatator.servlets.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.bootservice.BootServiceDriver;

import org.junit.Test;

/**
 * The program as the web container starts it: web.xml, the shipped properties, the schema.
 */
public class InitializerServletContextListenerTest {

	/**
	 * Every boot service starts without a problem, and the front servlet answers an anonymous
	 * visitor with the program's sign-in page.
	 */
	@Test
	public void bootsAndFrontServletLeadsToSignIn() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		assertArrayEquals(new String[0], BootServiceDriver.getProblematicBootstrapServices());
		assertTrue(InitializerServletContextListener.getSystemBootSuccessFlag());

		WebAppTestSupport.Browser browser = app.browser();
		WebAppTestSupport.Reply reply = browser.follow(browser.get("/FrontServlet"));
		assertEquals(reply.toString(), 200, reply.status);
		assertTrue(reply.body, reply.body.contains("name=\"USERID\"") && reply.body.contains("name=\"PASSWORD\""));
	}
}
