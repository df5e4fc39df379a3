package com.quatator.rest;

/**
 * Constants of the REST resources.
 */
public interface IResourceConstants {

	/** The servlet path under which the REST resources are served. */
	String API_PATH = "/api";
}
