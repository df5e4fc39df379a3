package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IPrincipal;

/**
 * Base of the principals: equal when of the same kind with the same id (or, without ids, the
 * same name).
 */
public abstract class Principal implements IPrincipal {

	private static final long serialVersionUID = -1496215318186733004L;

	private Id id;

	private final String name;

	/**
	 * @param id the id, may be null
	 * @param name the name
	 */
	protected Principal(Id id, String name) {
		this.id = id;
		this.name = name;
	}

	/** {@inheritDoc} */
	public Id getId() {
		return id;
	}

	/** {@inheritDoc} */
	public void setId(Id id) {
		this.id = id;
	}

	/** {@inheritDoc} */
	public String getName() {
		return name;
	}

	/** @return "user" or "group", the kind compared by equals */
	protected abstract String kind();

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Principal) || !kind().equals(((Principal) obj).kind())) {
			return false;
		}
		Principal other = (Principal) obj;
		if (id != null || other.id != null) {
			return id != null && id.equals(other.id);
		}
		return name != null && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return kind().hashCode() * 31 + (id != null ? id.hashCode() : (name != null ? name.hashCode() : 0));
	}

	@Override
	public String toString() {
		return kind() + ":" + name + "(" + id + ")";
	}
}
