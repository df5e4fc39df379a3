/*
 * Serves /uploadwriter by handing a posted conversion step to a configurable
 * BaseDistributedConversionStepProcessor and returning the step data it produces. A plain XML post
 * is passed through with no attachments. A multipart post is split into the inline step message
 * and file attachments, and the attachments are first written to a shared cache directory. The
 * result is rendered as XML, or as multipart/mixed when it carries outbound attachments, and any
 * exception becomes a server error carrying an XML status message.
 */
package com.quatator.api.upload;

import com.quatator.api.BaseResource;
import com.quatator.cache.CacheDirectory;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.distributed.servlets.BaseDistributedConversionStepProcessor;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.domXML.RandomGUID;
import com.quatator.factory.GenericFactory;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.utils.PerfObject;
import com.quatator.utils.text.StringUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.util.Streams;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;

/**
 * This is REST interface to the Upload Writer.
 * 
 */
@Produces({"application/xml", "text/xml", "multipart/*" })
@Path("/uploadwriter")
public class UploadWriterResource extends BaseResource {

	private static final String FILE_ATTACHMENT_CACHE_DIRECTORY = "fileattachment_cache_directory";
	private static final String DEFAULT_CACHE_DIRECTORY = "fileattachment_cache";
	// Acquired once when the class loads and shared by all requests; inbound attachment files are
	// written here.
	private static final CacheDirectory CACHE_DIRECTORY =
			CacheDirectory.acquire(FILE_ATTACHMENT_CACHE_DIRECTORY,
					DEFAULT_CACHE_DIRECTORY,
					10L);
	
	// This file name marks the inline part holding the step XML. It is used both to find that part
	// in requests and to label it in multipart responses.
	private static final String ROOT_MESSAGE_ELEMENT = "AgencyConnectConversionStepData";

	// Setting key naming the processor class that is created for each request.
	private static final String CUSTOM_UPLOAD_WRITER = "upload.upload_writer_classname";

    @POST
    @Consumes({"application/xml", "text/xml"})
    public Response process() {
        final String functionName = "process";
        final PerfObject perfObject = startPerfObject("process");

        try {
            // A new processor is made per call, and the raw request body is passed on as the step
            // input with an empty attachment list.
            BaseDistributedConversionStepProcessor converterProcessor = (BaseDistributedConversionStepProcessor) GenericFactory.create(CUSTOM_UPLOAD_WRITER, BaseDistributedConversionStepProcessor.class.getName());
            final AgencyConnectConversionStepData responseStepData = converterProcessor.process(new UploadRequestWrapper(getRequest(),getRequest().getInputStream()), getResponse(), new ArrayList<SecureFileAttachmentInfo>());

            return generateResponse(responseStepData);

        } catch (final Exception exception) {
            // Any failure, including creating the processor or building the reply, is turned into
            // a 500 XML reply instead of propagating.
            return generateErrroResponse(exception);

        } finally {
            // Timing stops on both the success path and the error path.
            perfObject.stop();
        }
    }

	/**
	 * The main process.
	 *
	 * @param multiPart
	 *            the MultiPart with the attachments.
	 * @return the Response.
	 */
	@POST
	@Consumes({ "multipart/*" })
	public Response processMultipart(final MultiPart multiPart) {
		final String functionName = "processMultipart";
		final PerfObject perfObject = startPerfObject(functionName);

		try {
			BaseDistributedConversionStepProcessor converterProcessor = (BaseDistributedConversionStepProcessor) GenericFactory.create(CUSTOM_UPLOAD_WRITER,
					BaseDistributedConversionStepProcessor.class.getName());
			final List<SecureFileAttachmentInfo> inboundAttachments = new ArrayList<SecureFileAttachmentInfo>();
			
			InputStream inlineStream = null;

			for (BodyPart part : multiPart.getBodyParts()) {
				final ContentDisposition contentDisposition = part.getContentDisposition();

				// Both checks ignore case. If several parts match, the last one's stream is used;
				// if none matches, the processor receives a null stream.
				if ("inline".equalsIgnoreCase(contentDisposition.getType()) &&
						ROOT_MESSAGE_ELEMENT.equalsIgnoreCase(contentDisposition.getFileName())) {
					inlineStream = ((BodyPartEntity) part.getEntity()).getInputStream();
				} else {
					final InputStream attachmentinputStream = ((BodyPartEntity) part.getEntity()).getInputStream();
					final String fileName = getFileName(contentDisposition);
					// A random GUID prefix keeps cache names distinct when several uploads share a
					// file name.
					final File cacheFile = new File(CACHE_DIRECTORY.getDirectory(), RandomGUID.generateGUID() + fileName);
					final FileOutputStream fileOutstream = new FileOutputStream(cacheFile);
					// Copies the whole part to disk, closes the file stream and keeps the byte
					// count for the attachment record.
					final long size = Streams.copy(attachmentinputStream, fileOutstream, true);

					// The record holds the disposition type, absolute cache path, cleaned name,
					// size and the media type's primary type, for example text for text/plain.
					final SecureFileAttachmentInfo secureFileAttachmentInfo = new SecureFileAttachmentInfo(contentDisposition.getType(),
							cacheFile.getAbsolutePath(), fileName, size, part.getMediaType().getType());
					inboundAttachments.add(secureFileAttachmentInfo);
				}
			}

			final AgencyConnectConversionStepData responseStepData = converterProcessor.process(
					new UploadRequestWrapper(getRequest(), inlineStream), 
					getResponse(), inboundAttachments);

			return generateResponse(responseStepData);

		} catch (final Exception exception) {
			return generateErrroResponse(exception);

		} finally {
			perfObject.stop();
		}

	}

    /**
     * Generate the response.
     *
     * @param responseStepData the <code>AgencyConnectConversionStepData</code>.
     * @return the Response.
     */
	public Response generateResponse(
			final AgencyConnectConversionStepData responseStepData)
			throws IOException {
		final Document responseXML = responseStepData.buildDOM();
		XMLOutputter xmlOutputter = new XMLOutputter();
		final String responseXMLAlaString = xmlOutputter.outputString(responseXML);
		// Without outbound attachments, the XML alone is returned as text/xml.
		if (!responseStepData.getOutBoundFileAttachments().isEmpty()) {
			MultiPart multiPart = new MultiPart();
			BodyPart bp = new BodyPart(responseXMLAlaString,
					MediaType.TEXT_XML_TYPE);
			// The XML goes first as an inline part named ROOT_MESSAGE_ELEMENT, the same layout
			// processMultipart looks for in requests.
			bp.contentDisposition(ContentDisposition.type("inline")
					.fileName(ROOT_MESSAGE_ELEMENT).build());
			multiPart.bodyPart(bp);

			for (SecureFileAttachmentInfo secureFileAttachmentInfo : responseStepData
					.getOutBoundFileAttachments()) {
				// Each attachment is streamed from its own input stream with its declared content
				// type; MediaType.valueOf throws on a malformed type.
				bp = new BodyPart(secureFileAttachmentInfo.getInputStream(),
						MediaType.valueOf(secureFileAttachmentInfo
								.getContentType()));
				bp.contentDisposition(ContentDisposition.type("attachment")
						.fileName(secureFileAttachmentInfo.getFileName())
						.build());
				multiPart.bodyPart(bp);
			}
			return Response.ok(multiPart, new MediaType("multipart", "mixed"))
					.build();
		} else {
			return Response.ok(responseXMLAlaString, MediaType.TEXT_XML_TYPE)
					.build();
		}
	}

	/**
	 * Generate the error response.
	 * 
	 * @param exception
	 *            the exception.
	 * @return the Response.
	 */
	public Response generateErrroResponse(final Exception exception) {
		final AgencyConnectConversionStepData responseStepData = new AgencyConnectConversionStepData();
		final String unknown = "Unknown";
		responseStepData.setStepName(unknown);
		responseStepData.setConversionGUID(unknown);
		responseStepData.setConversionProcessDescriptor(unknown);

		final AgencyConnectStatusMessageCollection msgs = responseStepData
				.getStatusMessageCollections();
		// A system error tagged with the step name is added only when the collection is empty and
		// an exception was given, so a null exception yields XML with no message.
		if ((0 == msgs.getCount()) && (null != exception)) {
			msgs.addSystemError(exception.getMessage(),
					responseStepData.getStepName());
		}

		final Document responseXML = responseStepData.buildDOM();
		XMLOutputter xmlOutputter = new XMLOutputter();
		final String responseXMLAlaString = xmlOutputter
				.outputString(responseXML);

		// The reply is always HTTP 500 with a text/xml body.
		Response.ResponseBuilder builder = Response.serverError();
		builder.type(MediaType.TEXT_XML_TYPE);

		return builder.entity(responseXMLAlaString).build();
	}

	private String getFileName(ContentDisposition contentDisposition) {
		String fileName = contentDisposition.getFileName();
		// Keeps only the text after the last backslash or slash, so "C:\docs\a.pdf" becomes
		// "a.pdf"; a null file name throws here.
		final int separatorIndex = Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/'));
		if (separatorIndex >= 0) {
			fileName = fileName.substring(separatorIndex + 1);
		}

		// A name that is blank after stripping, as from "dir/", becomes "NO_NAME".
		if (StringUtilities.isEmptyOnTrim(fileName)) {
			fileName = "NO_NAME";
		}
		return fileName;
	}

}
