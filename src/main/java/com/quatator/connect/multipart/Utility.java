package com.quatator.connect.multipart;

import com.quatator.base64.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public final class Utility {

	private Utility() {

	}

	/**
	 * Write multipart response to HTTP response's output stream.
	 * 
	 * @param response
	 *            HTTP response.
	 * @param strBoundary
	 *            Boundary to use.
	 * @param multiPartMessage
	 *            MultiPartMessage instance.
	 * @param encodeAttachment
	 *            Whether non-text attachments are base64 encoded before writing.
	 * @throws IOException
	 *             When there is an error writing to output stream.
	 * 
	 */
	public static void setMultiPartResponse(final HttpServletResponse response, final String strBoundary, final MultiPartMessage multiPartMessage,
			final boolean encodeAttachment)
			throws IOException {

		// Write the document, in pieces, to the output stream.
		final ServletOutputStream outputStream = response.getOutputStream();

		// Set before anything is printed, because the header can no longer change once the
		// response is committed.
		response.setContentType("multipart/related; boundary=" + strBoundary);

		outputStream.println();

		// The root part always comes first and opens with "--" plus the boundary.
		outputStream.println("--" + strBoundary);

		outputStream.println("Content-type: " + multiPartMessage.getRoot().getContentType());
		// The file name is sent as the Content-ID.
		outputStream.println("Content-ID: " + multiPartMessage.getRoot().getFileName());
		outputStream.println("Content-description: " + multiPartMessage.getRoot().getDescription());

		outputStream.println();

		outputStream.write(multiPartMessage.getRoot().getData());

		outputStream.println();

		outputStream.print("--" + strBoundary);

		final Iterator<Message> messagesIter = multiPartMessage.getRelatedMessages().iterator();
		while (messagesIter.hasNext()) {
			final Message attachment = messagesIter.next();

			// Ends the line of the preceding boundary.
			outputStream.println();
			outputStream.println("Content-type: " + attachment.getContentType());
			outputStream.println("Content-ID: " + attachment.getFileName());
			outputStream.println("Content-description: " + attachment.getDescription());

			outputStream.println();

			// Any content type containing "text/" is written raw, whatever the encoding flags say.
			// A null content type throws NullPointerException here.
			if (attachment.getContentType().indexOf("text/") > -1) {
				outputStream.write(attachment.getData());

			} else {
				// Attachments that are already base64 encoded are written as they are.
				if (encodeAttachment && !attachment.isBase64Encoded()) {
					outputStream.print(Base64.encodeBytes(attachment.getData()));
				} else {
					outputStream.write(attachment.getData());
				}
			}

			// Every attachment is followed by a line break before its boundary.
			outputStream.println();
			outputStream.print("--" + strBoundary);
		}

		// Placed right after the last boundary, this gives the closing delimiter "--boundary--".
		outputStream.print("--");
	}

	/**
	 * Load input stream into byte array.
	 * 
	 * 
	 * @param is
	 *            Input stream.
	 * @param closeStreamWhenDone
	 *            Tells the operation to close the stream after done.
	 * @return File data.
	 * @throws IOException
	 *             If there is an error reading the file.
	 */
	public static byte[] getInputStreamAsByteArray(final InputStream is, final boolean closeStreamWhenDone) throws IOException {
		// The loop stops on any non-positive read, so a read returning 0 also ends it. An empty
		// stream yields a zero-length array.
		final int chunkSize = 8192;
		byte[] buf = new byte[chunkSize];
		byte[] returnBuf = new byte[0];

		int bytesRead = 0;

		try {
			while ((bytesRead = is.read(buf)) > 0) {
				// Each chunk reallocates and copies everything read so far. For 20000 bytes the arrays
				// grow 8192, 16384, 20000.
				final byte[] newBuf = new byte[returnBuf.length + bytesRead];
				if (returnBuf.length > 0) {
					System.arraycopy(returnBuf, 0, newBuf, 0, returnBuf.length);
				}
				System.arraycopy(buf, 0, newBuf, returnBuf.length, bytesRead);
				returnBuf = newBuf;
			}
		} finally {
			if (closeStreamWhenDone) {
				is.close();
			}
		}

		return returnBuf;
	}
}
