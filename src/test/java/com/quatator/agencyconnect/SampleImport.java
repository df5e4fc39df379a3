package com.quatator.agencyconnect;

import com.quatator.WebAppTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Work items of the sample product made as an agency system makes them: an ACORD document in
 * conversion step data, posted to api/uploadwriter with Basic authorization.
 */
public final class SampleImport {

	private SampleImport() {
	}

	/**
	 * Posts an ACORD document.
	 *
	 * @return the status code, a space, and the answer
	 */
	public static String post(WebAppTestSupport app, String login, String password, String acord) throws Exception {
		String step = "<AgencyConnectConversionStep name='upload'><ConversionProcessDescriptor>import</ConversionProcessDescriptor>"
				+ "<ConversionGUID>" + login + System.nanoTime() + "</ConversionGUID><InputStream>"
				+ acord.replace("&", "&amp;").replace("<", "&lt;") + "</InputStream></AgencyConnectConversionStep>";
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getBaseUrl() + "/api/uploadwriter").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/xml");
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(step.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
		}
		return status + " " + new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Imports a sample application: applicant Ann Lee of the given state, vehicles Ford 2019 and Audi.
	 *
	 * @return the id of the new work item
	 */
	public static int application(WebAppTestSupport app, String login, String password, String state) throws Exception {
		String answer = post(app, login, password, "<ACORD><InsuranceSvcRq><SamplePolicyAddRq><PersPolicy><LOBCd>SAMPLE</LOBCd></PersPolicy>"
				+ "<Applicant><Name>Ann Lee</Name><State>" + state + "</State></Applicant>"
				+ "<Vehicle><Make>Ford</Make><Year>2019</Year></Vehicle><Vehicle><Make>Audi</Make></Vehicle>"
				+ "</SamplePolicyAddRq></InsuranceSvcRq></ACORD>");
		Matcher matcher = Pattern.compile("Upload data saved to database: (\\d+)").matcher(answer);
		if (!answer.startsWith("200 ") || !matcher.find()) {
			throw new AssertionError(answer);
		}
		return Integer.parseInt(matcher.group(1));
	}
}
