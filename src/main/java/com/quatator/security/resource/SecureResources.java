package com.quatator.security.resource;

import com.quatator.id.Id;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The secure resources of a profile, by id, in the order they were added.
 */
public class SecureResources implements ISecureResources {

	private static final long serialVersionUID = 4826342904217880045L;

	private final Map<Id, ISecureResource> resources = new LinkedHashMap<Id, ISecureResource>();

	/** @param resource a resource; replaces one with the same id */
	public void add(ISecureResource resource) {
		resources.put(resource.getId(), resource);
	}

	/** {@inheritDoc} */
	public ISecureResource get(Id id) {
		return resources.get(id);
	}

	/** {@inheritDoc} */
	public Iterator<ISecureResource> iterator() {
		return resources.values().iterator();
	}
}
