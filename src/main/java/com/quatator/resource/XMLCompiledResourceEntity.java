package com.quatator.resource;

import org.jdom2.Document;

/**
 * A compiled entity whose compiled object is an XML document.
 */
public class XMLCompiledResourceEntity extends CompiledResourceEntity {

	private static final long serialVersionUID = 8511283386047689130L;

	private Document document;

	/**
	 * @param resource the resource the document was read from
	 * @param document the document
	 */
	public XMLCompiledResourceEntity(Resource resource, Document document) {
		super(resource);
		this.document = document;
	}

	/**
	 * @return the document
	 */
	public Document getDocument() {
		return this.document;
	}

	@Override
	public Object getCompiledObject() {
		return getDocument();
	}

	@Override
	public void setCompiledObject(Object compiledObject) {
		this.document = (Document) compiledObject;
	}
}
