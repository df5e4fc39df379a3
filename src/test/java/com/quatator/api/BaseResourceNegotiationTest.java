/*
 * Checks that BaseResource picks the response media type from the request's Accept list, and that
 * Serializer reads a WorkListView from XML or JSON to the same values. Each response test builds a
 * resource whose headers are a dynamic proxy, passes one sort option through
 * PojoContainerOutputter with the media type the resource chose, and parses the entity. It then
 * checks the envelope (root "response", status 0) and the option's fields. The view test reads two
 * equivalent documents and asserts the same values on both.
 */
package com.quatator.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.api.outputter.PojoContainerOutputter;
import com.quatator.api.outputter.pojo.PojoObjectContainer;
import com.quatator.api.worklist.pojo.SortInfo;
import com.quatator.api.worklist.pojo.SortOption;
import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.rest.Serializer;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A REST response is written in the media type the Accept header prefers, and a view sent in
 * either format is read back.
 */
public class BaseResourceNegotiationTest {

	/**
	 * Stands in for the injected HttpHeaders without a container. The proxy returns the given
	 * types, in the given order, for getAcceptableMediaTypes and null for every other method.
	 */
	private static BaseResource resourceAccepting(final MediaType... acceptable) {
		BaseResource resource = new BaseResource();
		resource.headers = (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(),
				new Class<?>[] { HttpHeaders.class }, (proxy, method, args) -> "getAcceptableMediaTypes"
						.equals(method.getName()) ? Arrays.asList(acceptable) : null);
		return resource;
	}

	private static Response sortInfoResponse(BaseResource resource) {
		// The title holds an ampersand, so the XML test can check that it comes back as the same
		// attribute value after parsing.
		SortOption option = new SortOption("policyNumber", "Policy & number");
		option.setAscending(true);
		SortInfo sortInfo = new SortInfo();
		sortInfo.getSortOptions().add(option);
		// The one negotiated type goes to both the outputter and generateResponse, so the body's
		// format and the declared media type agree.
		MediaType accepts = resource.getAccepts();
		return resource.generateResponse(accepts,
				new PojoContainerOutputter(accepts, new PojoObjectContainer("sortinfo", sortInfo)));
	}

	@Test
	public void xmlAcceptedGivesXmlWithAttributes() throws Exception {
		// XML is listed first and carries a charset parameter. The response type must still equal
		// the plain application/xml, so that parameter is not carried into the response.
		Response response = sortInfoResponse(resourceAccepting(
				MediaType.valueOf("application/xml;charset=UTF-8"), MediaType.APPLICATION_JSON_TYPE));
		assertEquals(MediaType.APPLICATION_XML_TYPE, response.getMediaType());
		Element root = new SAXBuilder().build(new StringReader((String) response.getEntity())).getRootElement();
		assertEquals("response", root.getName());
		assertEquals("0", root.getAttributeValue("status"));
		// In XML the list is nested as sortOptions/sortOption, and the option's properties become
		// attributes.
		Element option = root.getChild("results").getChild("sortinfo").getChild("sortOptions").getChild("sortOption");
		assertEquals("policyNumber", option.getAttributeValue("relatedFieldId"));
		assertEquals("Policy & number", option.getAttributeValue("title"));
		assertEquals("true", option.getAttributeValue("ascending"));
	}

	@Test
	public void jsonOrWildcardAcceptedGivesJson() throws Exception {
		for (MediaType accepted : new MediaType[] { MediaType.APPLICATION_JSON_TYPE, MediaType.WILDCARD_TYPE }) {
			Response response = sortInfoResponse(resourceAccepting(accepted));
			assertEquals(MediaType.APPLICATION_JSON_TYPE, response.getMediaType());
			JSONObject body = new JSONObject((String) response.getEntity()).getJSONObject("response");
			assertEquals(0, body.getInt("status"));
			// In JSON the same list is an array under sortOptions, with no per-item wrapper.
			JSONObject option = body.getJSONObject("results").getJSONObject("sortinfo").getJSONArray("sortOptions")
					.getJSONObject(0);
			assertEquals("policyNumber", option.getString("relatedFieldId"));
			assertTrue(option.getBoolean("ascending"));
			assertFalse("keys are not written", option.has("key"));
		}
	}

	@Test
	public void viewIsReadFromXmlAndJson() throws Exception {
		String xml = "<workListView name=\"WorkItemsView\" start=\"40\" rows=\"20\"><fields><field id=\"lob\" title=\"LOB\"/>"
				+ "</fields><sort relatedFieldId=\"lob\" ascending=\"true\"/></workListView>";
		// The JSON carries an extra "unknown" property, so the read must ignore properties the
		// view does not define rather than fail on them.
		String json = "{\"name\":\"WorkItemsView\",\"start\":40,\"rows\":20,\"fields\":[{\"id\":\"lob\",\"title\":\"LOB\"}],"
				+ "\"sort\":{\"relatedFieldId\":\"lob\",\"ascending\":true},\"unknown\":1}";
		// Both readers take the same class info from WorkListView.obtainClassInfo, so the values
		// asserted below must not depend on the format read.
		for (Object read : new Object[] {
				Serializer.get(MediaType.TEXT_XML_TYPE).deserialize(xml, WorkListView.obtainClassInfo()),
				Serializer.get(MediaType.APPLICATION_JSON_TYPE).deserialize(json, WorkListView.obtainClassInfo()) }) {
			WorkListView view = (WorkListView) read;
			assertEquals("WorkItemsView", view.getName());
			assertEquals(40, view.getStart());
			assertEquals(20, view.getRows());
			assertEquals("LOB", view.getFields().get(0).getTitle());
			assertEquals("lob", view.getSort().getRelatedFieldId());
			assertTrue(view.getSort().getAscending());
		}
	}
}
