/*
 * Reads a multipart request body once, turning each form field into a parameter of the request's
 * SecureHttpRequest wrapper and writing each uploaded file to its own temporary file in the cache
 * directory. The list of attachment descriptions is then stored as a request attribute. A marker
 * attribute turns repeated calls into no-ops. On any failure, the files already written and the
 * upload items are deleted and a SecurityException is thrown, so the attachment attribute is set
 * only after every item has been handled.
 */
package com.quatator.security.http;

import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parses multipart requests once: form fields become parameters of the {@link SecureHttpRequest}
 * wrapping the request, files are cached (under random names) and listed as
 * {@link SecureFileAttachmentInfo}. Limits: "security.max_upload_size_bytes" (default 50 MB) and
 * "security.max_upload_file_count" (default 20).
 */
public final class SecureHttpRequestParser {

	private static final Logger LOGGER = LoggingManager.getLogger(SecureHttpRequestParser.class.getPackage().getName());

	private static final String PARSED_ATTRIBUTE = SecureHttpRequestParser.class.getName() + ".parsed";

	private SecureHttpRequestParser() {
	}

	/**
	 * @param request the request
	 * @param multipart true if its body is multipart/form-data
	 * @throws SecurityException if the body breaks the limits or cannot be read
	 */
	public static void parse(HttpServletRequest request, boolean multipart) throws SecurityException {
		if (!multipart || request.getAttribute(PARSED_ATTRIBUTE) != null) {
			return;
		}
		// The marker is set before parsing, so a later call returns at once even if this parse
		// throws.
		request.setAttribute(PARSED_ATTRIBUTE, Boolean.TRUE);
		AppProperties props = AppProperties.getAppProperties();
		File cacheDirectory = SecureHttpRequest.getCacheDirectoryInfo();
		// Items larger than the default threshold are spooled to the cache directory; smaller ones
		// stay in memory.
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, cacheDirectory));
		upload.setSizeMax(props.getIntProperty("security.max_upload_size_bytes", 50 * 1024 * 1024));
		upload.setFileCountMax(props.getIntProperty("security.max_upload_file_count", 20));
		// This charset decodes the form field values; UTF-8 is used when the request names none.
		String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
		SecureHttpRequest secureRequest = SecureHttpRequest.find(request);
		List<SecureFileAttachmentInfo> attachments = new ArrayList<SecureFileAttachmentInfo>();
		List<FileItem> items = null;
		List<File> cachedFiles = new ArrayList<File>();
		boolean parsed = false;
		try {
			items = upload.parseRequest(request);
			for (FileItem item : items) {
				if (item.isFormField()) {
					if (secureRequest != null) {
						secureRequest.addMultipartParameter(item.getFieldName(), item.getString(encoding));
					} else {
						LOGGER.warning("Multipart field " + item.getFieldName() + " dropped: request not wrapped by SecureHttpRequest");
					}
				} else if (item.getName() != null && item.getName().length() > 0) {
					// Only the last path segment of the client's file name is kept, and
					// backslashes are turned into slashes first, so "C:\dir\a.txt" gives "a.txt".
					String fileName = new File(item.getName().replace('\\', '/')).getName();
					// The file is stored under a random temporary name; the client's name is kept
					// only in the attachment info.
					File cached = File.createTempFile("att", ".bin", cacheDirectory);
					// The file is recorded before it is written, so a failed write still gets it
					// deleted in the finally block.
					cachedFiles.add(cached);
					item.write(cached);
					attachments.add(new SecureFileAttachmentInfo(item.getFieldName(), cached.getAbsolutePath(), fileName,
							item.getSize(), item.getContentType()));
				}
				// Frees the item's own memory or spool file once its content has been copied.
				item.delete();
			}
			parsed = true;
		} catch (FileUploadException | UnsupportedEncodingException exception) {
			throw new SecurityException("Invalid multipart request: " + exception.getMessage(), exception);
		} catch (Exception exception) {
			throw new SecurityException("Unable to cache an uploaded file", exception);
		} finally {
			// Cleanup runs only when the loop did not finish.
			if (!parsed) {
				for (File cached : cachedFiles) {
					cached.delete();
				}
				if (items != null) {
					for (FileItem item : items) {
						item.delete();
					}
				}
			}
		}
		request.setAttribute(SecureFileAttachmentInfo.REQUEST_ATTRIBUTE, attachments);
	}
}
