package com.quatator.security.model;

import com.quatator.utils.APDate;

import java.io.Serializable;

/**
 * When and by whom a security record was last changed.
 */
public interface IUpdateInfo extends Serializable {

	/** @return the time of the last change, or null */
	APDate getUpdateTime();

	/** @return the login id of who made the last change, or null */
	String getUpdatedBy();
}
