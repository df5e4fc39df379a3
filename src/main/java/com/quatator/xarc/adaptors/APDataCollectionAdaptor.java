package com.quatator.xarc.adaptors;

import com.quatator.domXML.APDataCollection;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * A data adaptor that gives rules the work item's data collection.
 */
public class APDataCollectionAdaptor implements DataAdaptor {

	private String name;

	private APDataCollection apData;

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param data the {@link APDataCollection} the rules read
	 */
	@Override
	public void setData(Object data) {
		this.apData = (APDataCollection) data;
	}

	/**
	 * @return the {@link APDataCollection}
	 */
	@Override
	public Object getNativeDataObject() {
		return apData;
	}

	/**
	 * The whole document is written, since the data of one rule cannot be told apart.
	 */
	@Override
	public String dump(String ruleId) {
		if (apData == null) {
			return "\nNo data collection\n";
		}
		return "\n" + new XMLOutputter(Format.getPrettyFormat()).outputString(apData.getDocument()) + "\n";
	}
}
