package com.quatator.html.elements;

/**
 * The MultiSelectElement displays a list of options enclosed within <select multiple> tags.
 * 
 */
public class MultiSelectElement extends SelectListElement {

	public MultiSelectElement() {
		// Sets the raw name rather than calling getTemplateName; it matches TN_MULTISELECT.
		templateName = "MULTISELECT";
	}

}
