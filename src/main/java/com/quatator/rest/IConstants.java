package com.quatator.rest;

import javax.ws.rs.core.MediaType;

/**
 * Constants of the REST API.
 */
public interface IConstants {

	/** The media type of zip archives, in which products are exported. */
	MediaType ZIP_MEDIA_TYPE = new MediaType("application", "zip");
}
