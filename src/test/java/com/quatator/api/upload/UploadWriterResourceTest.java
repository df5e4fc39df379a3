/*
 * Posts hand-built multipart/mixed bodies to /api/uploadwriter as uploadAgent with Basic
 * authorization, and checks the answer text. A body with an inline step part beside an attachment
 * is imported and reports the saved data. A body with only an attachment answers 500 with a
 * Critical severity. start creates the user once for the class.
 */
package com.quatator.api.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An agency system posts its conversion step to /api/uploadwriter as multipart: the inline part
 * named AgencyConnectConversionStepData is the message, every other part an attachment.
 */
public class UploadWriterResourceTest {

	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("uploadAgent", "upload-Pw1");
	}

	/**
	 * parts is read in triples of Content-Disposition, Content-Type and content, so a length that
	 * is not a multiple of three throws ArrayIndexOutOfBoundsException. Each part opens with
	 * --Parts, its headers end with a blank line, and --Parts-- closes the body.
	 */
	private static String post(String... parts) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int ix = 0; ix < parts.length; ix += 3) {
			body.append("--Parts\r\nContent-Disposition: ").append(parts[ix]).append("\r\nContent-Type: ").append(parts[ix + 1])
					.append("\r\n\r\n").append(parts[ix + 2]).append("\r\n");
		}
		body.append("--Parts--\r\n");
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getBaseUrl() + "/api/uploadwriter").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/mixed; boundary=Parts");
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("uploadAgent:upload-Pw1".getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Statuses of 400 and above are read from the error stream, since getInputStream throws
		// for them. The result is the status, a space and the body, as in "500 ...".
		try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
		}
		return status + " " + new String(answer.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void inlineStepIsImportedBesideItsAttachment() throws Exception {
		String acord = "<ACORD><InsuranceSvcRq><SamplePolicyAddRq><LOBCd>SAMPLE</LOBCd><Applicant><Name>Bo Diaz</Name></Applicant>"
				+ "</SamplePolicyAddRq></InsuranceSvcRq></ACORD>";
		// Only < is escaped, which is enough because this ACORD text has no ampersand; the
		// nanoTime suffix gives each run its own GUID.
		String step = "<AgencyConnectConversionStep name='upload'><ConversionProcessDescriptor>import</ConversionProcessDescriptor>"
				+ "<ConversionGUID>multipart" + System.nanoTime() + "</ConversionGUID><InputStream>" + acord.replace("<", "&lt;")
				+ "</InputStream></AgencyConnectConversionStep>";
		// The attachment comes first and its filename is a Windows path. The inline part must
		// still be found as the message, whatever its position.
		String answer = post("attachment; filename=\"C:\\scans\\license.png\"", "image/png", "not really a png",
				"inline; filename=\"AgencyConnectConversionStepData\"", "text/xml", step);
		assertTrue(answer, answer.startsWith("200 ") && answer.contains("Upload data saved to database"));

		// without the inline message part there is nothing to convert
		answer = post("attachment; filename=\"license.png\"", "image/png", "not really a png");
		assertEquals(answer, "500", answer.substring(0, 3));
		assertTrue(answer, answer.contains("<Severity>Critical</Severity>"));
	}
}
