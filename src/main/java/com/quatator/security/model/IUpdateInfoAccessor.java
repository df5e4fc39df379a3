package com.quatator.security.model;

/**
 * An object that carries update information.
 */
public interface IUpdateInfoAccessor {

	/** @return the update information, or null */
	IUpdateInfo getUpdateInfo();

	/** @param updateInfo the update information */
	void setUpdateInfo(IUpdateInfo updateInfo);
}
