package com.quatator.api.upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body is a given stream, such as the message part of a multipart upload.
 */
public class UploadRequestWrapper extends HttpServletRequestWrapper {

	private final InputStream body;

	/**
	 * @param request the request to wrap
	 * @param body the stream that replaces the request body; null for an empty body
	 */
	public UploadRequestWrapper(HttpServletRequest request, InputStream body) {
		super(request);
		this.body = body;
	}

	@Override
	public ServletInputStream getInputStream() {
		return new ServletInputStream() {
			private boolean finished = body == null;

			@Override
			public int read() throws IOException {
				int next = finished ? -1 : body.read();
				finished = next == -1;
				return next;
			}

			@Override
			public boolean isFinished() {
				return finished;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException("The upload body is read blocking");
			}
		};
	}

	@Override
	public BufferedReader getReader() throws UnsupportedEncodingException {
		String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
	}
}
