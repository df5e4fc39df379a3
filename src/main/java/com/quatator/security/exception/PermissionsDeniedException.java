package com.quatator.security.exception;

import com.quatator.security.model.IPermission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Raised when the subject lacks permissions a request needs.
 */
public class PermissionsDeniedException extends SecurityException {

	private static final long serialVersionUID = -4012646183830771587L;

	/** The permissions the subject does not hold. */
	private final Set<IPermission> deniedPermissions;

	/**
	 * @param message the message
	 * @param deniedPermissions the permissions not held
	 */
	public PermissionsDeniedException(String message, Set<IPermission> deniedPermissions) {
		super(message);
		this.deniedPermissions = new HashSet<IPermission>(deniedPermissions);
	}

	/** @return the permissions not held */
	public Set<IPermission> getDeniedPermissions() {
		return Collections.unmodifiableSet(deniedPermissions);
	}

	@Override
	public boolean isSecurityRisk() {
		return true;
	}
}
