package com.quatator.domXML.view;

import com.quatator.resource.ResourceEntityKey;
import com.quatator.version.VersionNumber;

/**
 * The key of a view: <code>fileId:viewId</code>, optionally followed by <code>:version</code>.
 */
public class ViewKey extends ResourceEntityKey {

	private static final long serialVersionUID = -4470526611213932011L;

	/**
	 * @param viewId the key text, <code>fileId:viewId[:version]</code>
	 */
	public ViewKey(String viewId) {
		super(viewId, null);
		if (getPartCount() > 2) {
			setPart(new VersionNumber(getPart(2)), 2);
		}
	}

	/**
	 * @param fileId the key of the resource defining the view
	 * @param viewId the view id
	 * @param version the version of the resource
	 */
	public ViewKey(String fileId, String viewId, VersionNumber version) {
		addPart(fileId);
		addPart(viewId);
		addPart(version);
	}

	/**
	 * @param text a text
	 * @return true when it has the form <code>fileId:viewId[:version]</code>
	 */
	public static boolean isViewIdFormat(String text) {
		if (text == null) {
			return false;
		}
		String[] parts = text.split(DEFAULT_DELIMITER, -1);
		if (parts.length < 2 || parts.length > 3) {
			return false;
		}
		for (String part : parts) {
			if (part.trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the key of the resource defining the view
	 */
	public String getFileId() {
		return getPart(0);
	}
}
