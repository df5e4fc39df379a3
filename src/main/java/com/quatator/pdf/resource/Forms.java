package com.quatator.pdf.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object created from the PDF template metadata.  
 * Contains the form artifacts and form groups of a line of business.
 */
public class Forms implements Serializable {

	private static final long serialVersionUID = 8381507034950171499L;
	
	/** Line of Business code. */
    private String lobCd;
    
    /** Form Artifact created based on metadata. */
    private final List<Form> forms = new ArrayList<Form>();
    
    /**
     * Groups are held separately from forms. Both lists are final and returned live, so callers
     * can change them directly.
     */
    private final List<FormGroup> formGroups = new ArrayList<FormGroup>();

    public Forms (String lobCd) {
        this.lobCd = lobCd;
    }

    public String getLobCd() {
        return lobCd;
    }

    /**
     * CompiledFormEntity builds its cache key from this code when it is constructed, so a later
     * change does not change an existing key.
     */
    public void setLobCd(String lobCd) {
        this.lobCd = lobCd;
    }

    public List<Form> getForms() {
        return forms;
    }
    
    public void add (Form formArtifact) {
        this.forms.add(formArtifact);       
    }

	public List<FormGroup> getFormGroups() {
		return formGroups;
	}

	public void add (FormGroup formGroup) {
        this.formGroups.add(formGroup);       
    }
}
