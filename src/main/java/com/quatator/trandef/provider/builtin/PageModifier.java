package com.quatator.trandef.provider.builtin;

import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.ITransactionEntity;

/**
 * Responsible for altering aspects of a page's properties
 * as specified by the page level properties block within a 
 * transaction definition file.  
 */
public class PageModifier extends PageEntityModifier {

	private static final long serialVersionUID = -8166701587896092689L;
	
	/**
	 * "title" is the only page property this modifier alters.
	 */
	private static final String[] SUPPORTED_PAGE_ALTERATION_TYPES = {"title"};//$NON-NLS-1$

	/**
	 * @param propertyName 
	 * @return boolean
	 */
	public static boolean isSupportedPropertyName (String propertyName){
		
		return isPropertyInList(SUPPORTED_PAGE_ALTERATION_TYPES, propertyName);
	}
	
	/**
	 * Creates an instance. 
	 * @param propertyNameToAlter
	 * @param modificationValue
	 */
	public PageModifier(String propertyNameToAlter, String modificationValue){
		
		super(propertyNameToAlter, modificationValue);
	}
	
	/**
	 * @see IModifier#alter(ITransactionEntity, PreConditions)
	 */
	@Override
	public void alter(ITransactionEntity pageEntity, PreConditions preconditions) {
		// Entities other than Page are left untouched without error.
		if (pageEntity instanceof Page == false){
			return;
		}
		// Localized and substituted on each call, so the title reflects the current preconditions.
		String normalizedModificationValue = getNormalizedModificationValue(preconditions);
		Page page = (Page) pageEntity;
		if (propertyNameToAlter.equals("title")){//$NON-NLS-1$
			page.setTitle(normalizedModificationValue);
		}
	}
	
	/**
	 * Determines whether the Page Title will be altered.
	 * @return true if yes, otherwise return false.
	 */
	public boolean altersPageTitle(){
		return( propertyNameToAlter.equals("title")); //$NON-NLS-1$
	}

	/**
	 * Returns the page title as dictated by this modifier, normalized against
	 * the given preconditions.
	 * @param preconditions - PreConditions
	 * @return the altered Page Title
	 */
	public String getAlteredPageTitle(PreConditions preconditions){
		
		return getNormalizedModificationValue(preconditions);
	}

	/**
	 * @see PageEntityModifier#isLocalizable()
	 */
	@Override
	public boolean isLocalizable() {
		// Page titles are localizable, so initializeResourceBundleInfo registers a bundle entry
		// for them.
		return true;
	}
}
