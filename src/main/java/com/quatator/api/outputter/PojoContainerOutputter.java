package com.quatator.api.outputter;

import com.quatator.api.outputter.pojo.PojoContainer;
import com.quatator.rest.Serializer;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.forwardwriter.IForwardWriter;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

/**
 * Writes the POJO of a container as the results of a standard response, under the container's
 * name: one object, or an array whose items are named after their class in XML.
 */
public class PojoContainerOutputter extends StandardOutputter {

	private final PojoContainer pojoContainer;

	/**
	 * @param mediaType the media type the client accepts
	 * @param pojoContainer the POJO to write
	 */
	public PojoContainerOutputter(MediaType mediaType, PojoContainer pojoContainer) {
		super(mediaType);
		this.pojoContainer = pojoContainer;
	}

	@Override
	protected void renderResults(IForwardWriter fw, StandardResponseEntity entity) throws IOException {
		fw.writeObjectFieldStart("results");
		if (pojoContainer.isIterable()) {
			fw.writeArrayFieldStart(pojoContainer.getName());
			for (Object pojo : pojoContainer.getIterable()) {
				fw.writeObjectField(pojo == null ? "item" : Serializer.rootName(pojo.getClass()), pojo);
			}
			fw.writeEndArray();
		} else {
			fw.writeObjectField(pojoContainer.getName(), pojoContainer.getObject());
		}
		fw.writeEndObject();
	}
}
