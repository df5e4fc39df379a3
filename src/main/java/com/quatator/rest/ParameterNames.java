package com.quatator.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The names of the query parameters a client adds to a link before following it.
 */
public class ParameterNames {

	/** A link that needs the work item. */
	public static final ParameterNames WORK_ITEM_PARAMETER = fixed("work_item_id");
	/** A link that needs the work item and the entry of a repeating entity. */
	public static final ParameterNames STANDARD_WORK_ITEM_PARAMETERS = fixed("work_item_id", "entity_id");
	/** A link to a product or artifact, which may return the artifacts' content. */
	public static final ParameterNames RAW_PRODUCT_ARTIFACT_PARAMETERS = fixed("return_artifact_meta_data");

	private final List<String> names;

	/**
	 * Creates an empty list of names.
	 */
	public ParameterNames() {
		this.names = new ArrayList<String>();
	}

	private ParameterNames(List<String> names) {
		this.names = names;
	}

	private static ParameterNames fixed(String... names) {
		return new ParameterNames(Collections.unmodifiableList(Arrays.asList(names)));
	}

	/**
	 * @param name a parameter name to add
	 * @throws UnsupportedOperationException for the shared constants
	 */
	public void add(String name) {
		names.add(name);
	}

	/**
	 * @return the parameter names, in order
	 */
	public List<String> getNames() {
		return Collections.unmodifiableList(names);
	}

}
