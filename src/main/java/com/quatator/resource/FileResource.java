package com.quatator.resource;

import com.quatator.version.VersionNumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * A resource whose content is a file: a path of the file system, or a class path resource when the
 * path starts with "(asResource)". Its content is read as an XML document, as text or as bytes,
 * depending on its resource type (bytes when it has none).
 */
public class FileResource extends Resource {

	private static final long serialVersionUID = -3264755466624609520L;

	/** The prefix of ids that name class path resources. */
	static final String AS_RESOURCE_PREFIX = "(asResource)";

	private final ResourceType resourceType;

	/** The modification time of the content when it was last read (0 when unknown). */
	private long lastModified;

	/**
	 * @param resourceId a file path, or "(asResource)" followed by a class path resource name
	 */
	public FileResource(String resourceId) {
		this(resourceId, null, null, null);
	}

	/**
	 * @param resourceId a file path, or "(asResource)" followed by a class path resource name
	 * @param resourceType the type of the content (decides how it is read), or null for bytes
	 * @param versionNumber the version of the product the file belongs to; null for the default version
	 * @param artifactId the id of the product artifact the file belongs to, or null
	 */
	public FileResource(String resourceId, ResourceType resourceType, VersionNumber versionNumber, String artifactId) {
		super(stripPrefix(resourceId), resourceId.startsWith(AS_RESOURCE_PREFIX) ? LoadMethod.AS_RESOURCE : LoadMethod.AS_FILE,
				versionNumber, artifactId);
		this.resourceType = resourceType;
		this.lastModified = currentModificationTime();
	}

	/**
	 * @param resourceIds file paths (or "(asResource)" class path names)
	 * @param baseDirectory the folder relative file paths are resolved against; null for the working directory
	 * @return a resource (of no type, in the default version) for each id, in order
	 */
	public static FileResource[] getFileResources(String[] resourceIds, String baseDirectory) {
		FileResource[] resources = new FileResource[resourceIds.length];
		for (int ix = 0; ix < resourceIds.length; ix++) {
			String id = resourceIds[ix].trim();
			if (baseDirectory != null && !id.startsWith(AS_RESOURCE_PREFIX) && !new File(id).isAbsolute()) {
				id = new File(baseDirectory, id).getPath();
			}
			resources[ix] = new FileResource(id);
		}
		return resources;
	}

	private static String stripPrefix(String resourceId) {
		return resourceId.startsWith(AS_RESOURCE_PREFIX) ? resourceId.substring(AS_RESOURCE_PREFIX.length()) : resourceId;
	}

	/**
	 * @return the file of the content, or null when it is not a file (a class path resource in a jar)
	 */
	private File getFile() {
		if (getLoadMethod() == LoadMethod.AS_FILE) {
			return new File(getResourceId());
		}
		URL url = getURL();
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				return null;
			}
		}
		return null;
	}

	private URL getURL() {
		String name = getResourceId().startsWith("/") ? getResourceId().substring(1) : getResourceId();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return (loader != null ? loader : FileResource.class.getClassLoader()).getResource(name);
	}

	private long currentModificationTime() {
		File file = getFile();
		return file != null && file.isFile() ? file.lastModified() : 0L;
	}

	@Override
	public boolean isAvailable() {
		return getLoadMethod() == LoadMethod.AS_FILE ? new File(getResourceId()).isFile() : getURL() != null;
	}

	@Override
	public boolean isStale() {
		return currentModificationTime() != this.lastModified;
	}

	@Override
	public InputStream open() throws IOException {
		this.lastModified = currentModificationTime();
		if (getLoadMethod() == LoadMethod.AS_FILE) {
			return new FileInputStream(getResourceId());
		}
		URL url = getURL();
		if (url == null) {
			throw new FileNotFoundException("Class path resource not found: " + getResourceId());
		}
		return url.openStream();
	}

	/**
	 * @return the whole content as bytes
	 * @throws ResourceException when the content cannot be read
	 */
	protected byte[] readBytes() throws ResourceException {
		try {
			InputStream in = open();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					out.write(buffer, 0, count);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ResourceException("Resource " + this + " cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the content: an XML {@link Document} for XML types, the trimmed text for text types,
	 * the bytes otherwise.
	 */
	@Override
	public Object read() throws ResourceException {
		byte[] bytes = readBytes();
		if (this.resourceType == null || this.resourceType.getFormat() == ResourceType.Format.BINARY) {
			return bytes;
		}
		if (this.resourceType.getFormat() == ResourceType.Format.TEXT) {
			return new String(bytes, StandardCharsets.UTF_8).trim();
		}
		return parse(bytes, toString());
	}

	/**
	 * Parses XML content; external DTDs and entities are not loaded.
	 *
	 * @param bytes the content
	 * @param source the name of the content, for messages
	 * @return the document
	 * @throws ResourceException when the content is not well-formed XML
	 */
	static Document parse(byte[] bytes, String source) throws ResourceException {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(new ByteArrayInputStream(bytes));
		} catch (JDOMException | IOException e) {
			throw new ResourceException("Resource " + source + " is not valid XML: " + e.getMessage(), e);
		}
	}
}
