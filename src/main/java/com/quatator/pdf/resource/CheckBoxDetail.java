/*
 * Serializable settings for a checkbox: label, default value, xpath, class name and TDF field ids
 * per transaction id. addTdfFieldId and getTdfId share one map in which the
 * FormField.DEFAULT_TRAN_ID ("*") key serves as the fallback entry.
 */
package com.quatator.pdf.resource;

import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CheckBoxDetail implements Serializable {
    
	private static final long serialVersionUID = 7098951659633760148L;
	private String eLabel;
    private String defaultValue;
    private String xpath;
    //TDF IDs keyed by transaction id, "*" being the default.
    private Map<String, String> tdfFieldIds = new HashMap<String, String>();
    private String className;

    public String geteLabel() {
		return eLabel;
	}

	public void seteLabel(String eLabel) {
		this.eLabel = eLabel;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	/**
	 * Looks up the id for transactionId and, if StringUtilities.isEmpty judges that entry empty,
	 * returns the "*" entry instead. For example, with only "*"→"F1" stored, getTdfId("NB") yields
	 * "F1".
	 */
	public String getTdfId(String transactionId) {
        String tdfFieldId = tdfFieldIds.get(transactionId);

        if (StringUtilities.isEmpty(tdfFieldId))
            tdfFieldId = tdfFieldIds.get(FormField.DEFAULT_TRAN_ID);

        return tdfFieldId;
    }

    /**
     * A blank or whitespace-only transaction id is stored under "*". A repeated key overwrites the
     * earlier id.
     */
    public void addTdfFieldId(String transactionId, String tdfFieldId) {
        if(StringUtilities.isEmptyOnTrim(transactionId))
            tdfFieldIds.put(FormField.DEFAULT_TRAN_ID, tdfFieldId);
        else
            tdfFieldIds.put(transactionId, tdfFieldId);
    }
    
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
