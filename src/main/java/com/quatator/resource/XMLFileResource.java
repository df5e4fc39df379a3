package com.quatator.resource;

/**
 * A file resource whose content is always read as an XML document.
 */
public class XMLFileResource extends FileResource {

	private static final long serialVersionUID = 4006316569818843114L;

	/**
	 * @param resourceId a file path, or "(asResource)" followed by a class path resource name
	 */
	public XMLFileResource(String resourceId) {
		super(resourceId);
	}

	/**
	 * @return the content as a JDOM {@link org.jdom2.Document}
	 */
	@Override
	public Object read() throws ResourceException {
		return parse(readBytes(), toString());
	}
}
