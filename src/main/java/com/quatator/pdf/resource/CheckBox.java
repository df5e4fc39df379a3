/*
 * Plain serializable holder for one checkbox of a CheckBoxGroup: its label, the value that marks
 * it as on, and optional extra settings.
 */
package com.quatator.pdf.resource;

import java.io.Serializable;

public class CheckBox implements Serializable {
   
	private static final long serialVersionUID = 2397598165494050566L;
    private String eLabel;
    private String trueValue;
    
    /**
     * Stays null until setDetail is called, because no initializer is given.
     */
    private CheckBoxDetail detail;

    public String geteLabel() {
        return eLabel;
    }
    
    public void seteLabel(String eLabel) {
        this.eLabel = eLabel;
    }

    public String getTrueValue() {
        return trueValue;
    }
    
    public void setTrueValue(String trueValue) {
        this.trueValue = trueValue;
    }

	public CheckBoxDetail getDetail() {
		return detail;
	}

	public void setDetail(CheckBoxDetail detail) {
		this.detail = detail;
	}

   
    
    
}
