package com.quatator.security.model;

import java.io.Serializable;

/**
 * A security principal: a user or a group of principals.
 */
public interface IPrincipal extends IStandardIdentity, Serializable {
}
